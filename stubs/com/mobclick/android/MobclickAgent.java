package com.mobclick.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the usage-statistics service with its online config and its upgrade server,
 * none of which can be had here. Events and session marks are only logged. The online config
 * is what has been stored in the "mobclick_online_config" preferences (nothing on a new
 * install, so callers get their defaults). The upgrade server knows no release but the
 * installed one, so it answers with the installed version code.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String event, Map<String, String> params) {
        Log.d(TAG, "event " + event + (params == null ? "" : " " + params));
    }

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onKillProcess(Context context) {
        Log.d(TAG, "session end");
    }

    /** The stored online value for the key, or "" when there is none. */
    public static String getConfigParams(Context context, String key) {
        SharedPreferences p = context.getSharedPreferences("mobclick_online_config", Context.MODE_PRIVATE);
        return p.getString(key, "");
    }

    /** The newest version code that the upgrade server offers for the package. */
    public static int getLatestVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
