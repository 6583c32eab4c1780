package com.fenronia.browser.ads;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.ExitHelper;
import com.fenronia.browser.browser.BrowserHelper;
import com.fenronia.browser.browser.BrowserSettings;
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
    private boolean ready;

    protected BaseInterstitialAds(BrowserActivity activity, String platformName) {
        this.browserActivity = activity;
        this.platformName = platformName;
    }

    public void requestAd() {
        Logger.debug("ads", platformName + " interstitial request");
        load();
    }

    public boolean isAdReady() {
        return ready;
    }

    /** Shows the ready ad; AdsManager2 calls it only when isAdReady. */
    public void showInterstitial(String location) {
        ready = false;
        if ("exit".equals(location)) {
            // the time AdsManager2 measures the exit ad's interval types from
            BrowserSettings.getInstance().setExitInterstitial(browserActivity, System.currentTimeMillis());
        }
        ExitHelper.startAds();
        BrowserHelper.setExitAdsActive();
        show();
    }

    public void clearInterstitial() {
        ready = false;
        destroy();
    }

    protected void onLoaded() {
        ready = true;
    }

    protected void onFailed(String error) {
        Logger.warn("ads", platformName + " interstitial failed: " + error);
    }

    protected void onDismissed() {
        BrowserHelper.clearExitAdsActive();
        ExitHelper.stopAds(browserActivity);
    }

    protected abstract void load();

    protected abstract void show();

    protected abstract void destroy();
}
