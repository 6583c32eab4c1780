/*
 * Shows the next banner image: the ad after the current index is read from cache when present,
 * otherwise downloaded and handed to ImageCallback.
 */
package com.jalvedex.cross.promotion;

import android.graphics.BitmapFactory;

import com.jalvedex.cross.net.Request;
import com.jalvedex.cross.utils.HttpUtils;
import com.jalvedex.cross.utils.Utils;

final class ImageLoadThread extends Thread {
    final BannerAdView view;

    ImageLoadThread(BannerAdView bannerAdView) {
        super();
        view = bannerAdView;
    }

    @Override
    public final void run() {
        // getIndex gives (index + 1) % length, the same step generateView then applies, so
        // currentAd matches the image shown; from the starting index -1 with three ads it picks 0,
        // and after 2 it wraps to 0.
        String url = Utils.optString(view.ads[view.getIndex(view.index)], "url", null);

        String surl = url + HttpUtils.getCommonParams();
        String f;
        try {
            // The cache key is the bare URL while the request carries the common params, so
            // entries saved by PrepareThread are found here.
            if (!BannerAdView.cache.contains(url)) {

                f = "Banner AdView file in cache is not exist,start a request key = " + url;
                Request request = new Request(HttpUtils.toUrl(surl));
                request.callback = new ImageCallback(this, url);
                request.run();
            } else {
                f = "BannerAdView file in cache is  exist key = " + url;

                byte[] data = BannerAdView.cache.get(url);
                this.view.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                this.view.generateView(this.view.roundRadius);
            }
        } catch (Exception e) {
            Utils.logError(e, e.toString());
        }
    }
}
