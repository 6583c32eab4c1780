/*
 * Runs one banner-list request off the calling thread, with the banner type put where "{1}" sits
 * in the configured URL (type 12 puts "12" there) plus the common params; AdRequestCallback
 * receives the reply.
 */
package com.jalvedex.cross.promotion;

import com.jalvedex.cross.internal.Config;
import com.jalvedex.cross.net.Request;
import com.jalvedex.cross.utils.HttpUtils;

final class AdRequestThread extends Thread {
    final BannerAdView view;
    private int type;

    AdRequestThread(BannerAdView bannerAdView, int i) {
        super();
        view = bannerAdView;
        type = i;
    }

    @Override
    public final void run() {
        String url = Config.bannerUrl.replace("{1}", ("" + type)) + HttpUtils.getCommonParams();
        Request request = new Request(HttpUtils.toUrl(url));
        request.callback = new AdRequestCallback(this);
        request.run();
    }
}
