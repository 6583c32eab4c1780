/*
 * Requests and shows a full-screen ad through MoPub for the base class. The class is its own
 * listener: load registers it on each new MoPubInterstitial, and the callbacks report back through
 * onLoaded, onFailed and onDismissed. show and destroy act on the ad made by the latest load.
 */
package com.fenronia.browser.ads;

import com.fenronia.browser.BrowserActivity;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

/**
 * The MoPub interstitial.
 */
public class MoPubInterstitialAds extends BaseInterstitialAds
        implements MoPubInterstitial.InterstitialAdListener {

    private MoPubInterstitial ad;

    public MoPubInterstitialAds(BrowserActivity activity) {
        super(activity, "mopub");
    }

    @Override
    protected void load() {
        ad = new MoPubInterstitial(browserActivity, "YOUR_MOPUB_INTERSTITIAL_UNIT_ID");
        ad.setInterstitialAdListener(this);
        ad.load();
    }

    @Override
    protected void show() {
        ad.show();
    }

    @Override
    protected void destroy() {
        ad.destroy();
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        onLoaded();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // String.valueOf turns a null error code into "null" instead of throwing.
        onFailed(String.valueOf(errorCode));
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // Ends the ads state that showInterstitial started.
        onDismissed();
    }
}
