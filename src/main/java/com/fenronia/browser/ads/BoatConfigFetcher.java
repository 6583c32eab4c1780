package com.fenronia.browser.ads;

import org.json.JSONObject;

/**
 * The app's own online configuration (ad switches such as "interstitial_exit"), as last fetched
 * from its server. That server can't be had here, so no configuration has been fetched and
 * getOnlineConfig answers null: callers use their defaults.
 */
public class BoatConfigFetcher {

    private static final BoatConfigFetcher INSTANCE = new BoatConfigFetcher();

    private OnlineConfigure onlineConfig;

    public static BoatConfigFetcher getInstance() {
        return INSTANCE;
    }

    /** The configuration last fetched, or null when none has been. */
    public OnlineConfigure getOnlineConfig() {
        return onlineConfig;
    }

    public static class OnlineConfigure {

        private final JSONObject values;

        public OnlineConfigure(JSONObject values) {
            this.values = values;
        }

        public int getInt(String key, int def) {
            return values.optInt(key, def);
        }
    }
}
