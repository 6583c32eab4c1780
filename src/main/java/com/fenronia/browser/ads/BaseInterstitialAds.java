package com.fenronia.browser.ads;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.ExitHelper;
import com.fenronia.browser.browser.BrowserHelper;
import com.fenronia.browser.util.Logger;

/**
 * One full-screen ad of one network: request, ready check, show, clear. A form for each network
 * sets platformName, loads and shows through that network's SDK and reports back through
 * onLoaded, onFailed and onDismissed. While an ad is on screen the ads part of the process runs,
 * so an exit does not kill the process under it.
 */
public abstract class BaseInterstitialAds {

    protected final BrowserActivity browserActivity;
    public String platformName;
    private boolean loading;
    private boolean ready;

    protected BaseInterstitialAds(BrowserActivity activity, String platformName) {
        this.browserActivity = activity;
        this.platformName = platformName;
    }

    /** Starts a load unless one is under way or an ad is ready. */
    public void requestAd() {
        if (loading || ready) {
            return;
        }
        Logger.debug("ads", platformName + " interstitial request");
        loading = true;
        load();
    }

    public boolean isAdReady() {
        return ready;
    }

    public void showInterstitial(String location) {
        if (!ready) {
            Logger.warn("ads", platformName + " interstitial not ready at " + location);
            return;
        }
        ready = false;
        ExitHelper.startAds();
        BrowserHelper.setExitAdsActive();
        show();
    }

    public void clearInterstitial() {
        loading = false;
        ready = false;
        destroy();
    }

    protected void onLoaded() {
        loading = false;
        ready = true;
    }

    protected void onFailed(String error) {
        Logger.warn("ads", platformName + " interstitial failed: " + error);
        loading = false;
    }

    protected void onDismissed() {
        BrowserHelper.clearExitAdsActive();
        ExitHelper.stopAds(browserActivity);
    }

    protected abstract void load();

    protected abstract void show();

    protected abstract void destroy();
}
