/*
 * Downloads one ad's image into the cache ahead of display when the view's prepare mode is on;
 * refreshView starts one of these per ad.
 */
package com.jalvedex.cross.promotion;

import com.jalvedex.cross.net.Request;
import com.jalvedex.cross.utils.HttpUtils;
import com.jalvedex.cross.utils.Utils;

final class PrepareThread extends Thread {
    private BannerAdView view;
    private int index;

    PrepareThread(BannerAdView bannerAdView, int i) {
        super();
        view = bannerAdView;
        index = i;
    }

    @Override
    public final void run() {
        String url = Utils.optString(view.ads[index], "url", null);
        String surl = url + HttpUtils.getCommonParams();
        String f;
        try {
            // Requests only when the bare URL is not cached yet; the fetched bytes go to
            // PrepareCallback and nothing is shown here.
            if (!BannerAdView.cache.contains(url)) {

                f = "Banner Adview prepare  file in cache is not exist,start a request key = " + url;
                Request request = new Request(HttpUtils.toUrl(surl));
                request.callback = new PrepareCallback(url);
                request.run();

            }
        } catch (Exception e) {
            Utils.logError(e, e.toString());
        }
        f = "finished prepare to downloadFullAD view index = " + index;
    }
}
