/*
 * Handles the reply to a banner-list request from AdRequestThread: reads the body as JSON and,
 * when "ret" is 0, hands the "data" array to the view through setArray, which starts image
 * loading. Both success and failure clear the view's loading flag, which BannerAdView.banner
 * checks before starting another request; without it no later fetch would run.
 */
package com.jalvedex.cross.promotion;

import com.jalvedex.cross.net.Request;
import com.jalvedex.cross.utils.HttpUtils;
import com.jalvedex.cross.utils.Utils;

import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdRequestCallback implements Request.Callback {
    private AdRequestThread loader;

    AdRequestCallback(AdRequestThread adRequestThread) {
        loader = adRequestThread;
    }

    @Override
    public final void onFailure(int i) {
        Utils.log("banner url connection failed statuscode = " + i);
        loader.view.loading = false;
    }

    @Override
    public final void onSuccess(URLConnection conn) {
        String s = HttpUtils.readString(conn);
        JSONObject obj = Utils.parseJSONObject(s);
        int ret = Utils.optInt(obj, "ret", -1);
        JSONArray data = Utils.parseJSONArray(Utils.optString(obj, "data", null));
        if (ret == 0) {
            // Entries that fail to parse stay null in this array.
            JSONObject[] temp = new JSONObject[data.length()];
            for (int i = 0; i < data.length(); i++) {
                try {
                    temp[i] = data.getJSONObject(i);
                } catch (JSONException e) {
                    Utils.logError(e, "Failed to get a jsonobject from JsonArray");
                }
            }
            loader.view.setArray(temp);
        }
        loader.view.loading = false;
    }
}
