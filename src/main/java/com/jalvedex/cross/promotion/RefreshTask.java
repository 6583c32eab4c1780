/*
 * Timer job that shows the next banner on each tick, but only while autoRefresh is set; otherwise
 * clicks advance it.
 */
package com.jalvedex.cross.promotion;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
    private BannerAdView view;

    RefreshTask(BannerAdView bannerAdView) {
        view = bannerAdView;
    }

    @Override
    public final void run() {
        String f = "running is index = " + view.index;
        if (view.autoRefresh) {
            view.refreshView();
        }
    }
}
