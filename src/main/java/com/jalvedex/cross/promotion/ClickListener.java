package com.jalvedex.cross.promotion;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.jalvedex.cross.utils.HttpUtils;
import com.jalvedex.cross.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

final class ClickListener implements View.OnClickListener {
    private BannerAdView view;

    ClickListener(BannerAdView bannerAdView) {
        view = bannerAdView;
    }

    @Override
    public final void onClick(View v) {
        // notify the click delegate with the banner type
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", view.type);
        } catch (JSONException e) {
            Utils.logError(e, "failed to add type into json");
        }
        if (CrossPromotion.getClickDelegate() != null) {
            CrossPromotion.getClickDelegate().click(obj);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the click URL of the ad currently shown, with the common params appended; no click
        // URL opens nothing.
        String clickUrl = Utils.optString(view.currentAd, "click_url", "");
        Uri resultUrl = Uri.parse(clickUrl + HttpUtils.getCommonParams());
        intent.setData(resultUrl);

        // Without auto refresh, each click advances to the next ad instead.
        if (!view.autoRefresh) {
            view.refreshView();
        }
        if (!clickUrl.isEmpty()) {
            view.getContext().startActivity(intent);
        }
    }
}
