package com.fenronia.browser.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenronia.browser.BackgroundExecutor;
import com.fenronia.browser.R;
import com.mobclick.android.MobclickAgent;

import java.util.Map;

/**
 * Usage events, session marks, online config values and the upgrade check, through the
 * statistics service. Event names from older versions (logEvent, track, trackEvent) are the
 * same events.
 */
public class Analytics {

    public static void onEvent(Context context, String event) {
        MobclickAgent.onEvent(context, event, null);
    }

    public static void onEventWithParams(Context context, String event, Map<String, String> params) {
        MobclickAgent.onEvent(context, event, params);
    }

    public static void logEvent(Context context, String event) {
        onEvent(context, event);
    }

    public static void logEvent(Context context, String event, Map<String, String> params) {
        onEventWithParams(context, event, params);
    }

    public static void track(Context context, String event) {
        onEvent(context, event);
    }

    public static void trackEvent(Context context, String event) {
        onEvent(context, event);
    }

    public static void trackEvent(Context context, String event, Map<String, String> params) {
        onEventWithParams(context, event, params);
    }

    public static void onRepeatInterstitial(Context context) {
        onEvent(context, "repeat_interstitial");
    }

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
    }

    public static void resume(Context context) {
        onResume(context);
    }

    public static void pause(Context context) {
        onPause(context);
    }

    public static void onAppExit(Context context) {
        MobclickAgent.onKillProcess(context);
    }

    /** The online config value for the key; "" when the service has none. */
    public static String getConfigParam(Context context, String key) {
        return MobclickAgent.getConfigParams(context, key);
    }

    public static int getConfigInt(Context context, String key, int defValue) {
        String value = getConfigParam(context, key);
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /** The settings page's "Check for upgrade": the same check as the menu's. */
    public static void launch(Context context) {
        checkUpgrade(context);
    }

    /**
     * Asks the upgrade server, off the main thread, for the newest version: when it is newer than
     * this one the store page opens, otherwise the user is told this is the latest, or that the
     * server could not be asked.
     */
    public static void checkUpgrade(final Context context) {
        final Handler handler = new Handler(Looper.getMainLooper());
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final int latest = MobclickAgent.getLatestVersionCode(context, context.getPackageName());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (latest < 0) {
                            Toast.makeText(context, R.string.upgrade_failed, Toast.LENGTH_SHORT).show();
                        } else if (latest > AppUtils.getVersionCode(context)) {
                            Toast.makeText(context, R.string.upgrade_available, Toast.LENGTH_SHORT).show();
                            AppUtils.openMarket(context, "market://details?id=" + context.getPackageName());
                        } else {
                            Toast.makeText(context, R.string.upgrade_latest, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
