/*
 * Requests and shows a full-screen ad through the Facebook Audience Network for the base class.
 * The class is its own listener: load registers it on each new InterstitialAd, and the callbacks
 * report back through onLoaded, onFailed and onDismissed. show and destroy act on the ad made by
 * the latest load.
 */
package com.fenronia.browser.ads;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.fenronia.browser.BrowserActivity;

/**
 * The Facebook Audience Network's interstitial.
 */
public class FacebookInterstitial extends BaseInterstitialAds implements InterstitialAdListener {

    private InterstitialAd ad;

    public FacebookInterstitial(BrowserActivity activity) {
        super(activity, "fb");
    }

    @Override
    protected void load() {
        ad = new InterstitialAd(browserActivity, "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID");
        ad.setAdListener(this);
        ad.loadAd();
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
    public void onAdLoaded(Ad a) {
        onLoaded();
    }

    @Override
    public void onError(Ad a, AdError error) {
        // The SDK's error message becomes the text that onFailed logs.
        onFailed(error.getErrorMessage());
    }

    @Override
    public void onAdClicked(Ad a) {
    }

    @Override
    public void onInterstitialDismissed(Ad a) {
        onDismissed();
    }
}
