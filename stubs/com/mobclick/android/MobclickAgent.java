package com.mobclick.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

/**
 * Stand-in for the usage-statistics service with its online config and its upgrade server,
 * none of which can be had here. Events and session marks are only logged. The online config
 * is what has been stored in the "mobclick_online_config" preferences (nothing on a new
 * install, so callers get their defaults). The upgrade server's answer comes from this
 * machine's stand-in (stubs/localserver).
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

    /**
     * The newest version code that the upgrade server offers for the package: the "versioncode" of
     * the JSON object at the "upgrade_server" setting (this machine's stand-in by default), or -1
     * when it can't be read. It blocks: call it off the main thread.
     */
    public static int getLatestVersionCode(Context context, String packageName) {
        String server = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("upgrade_server", "http://localhost:8089/upgrade");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(server + "?package=" + packageName).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
                return new JSONObject(in.hasNext() ? in.next() : "").getInt("versioncode");
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.d(TAG, "upgrade server: " + e);
            return -1;
        }
    }
}
