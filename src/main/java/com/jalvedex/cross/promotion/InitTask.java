/*
 * Shows the first banner at once, then replaces any running timer with one that fires RefreshTask
 * after Config.refreshInterval milliseconds and every interval after.
 */
package com.jalvedex.cross.promotion;

import com.jalvedex.cross.internal.Config;

import java.util.Timer;

final class InitTask implements Runnable {
    private BannerAdView view;

    InitTask(BannerAdView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.refreshView();
        view.stop();
        view.timer = new Timer();
        view.timer.schedule(new RefreshTask(view), Config.refreshInterval, Config.refreshInterval);
    }
}
