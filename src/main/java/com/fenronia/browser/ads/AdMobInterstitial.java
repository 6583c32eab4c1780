/*
 * Requests and shows a full-screen ad through the Google Mobile Ads SDK for the base class. load
 * builds a new InterstitialAd on each call and routes its callbacks into onLoaded, onFailed and
 * onDismissed. Those set the ready flag, log the failure, or end the ads state. show acts on the
 * ad made by the latest load.
 */
package com.fenronia.browser.ads;

import com.fenronia.browser.BrowserActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The Google Mobile Ads interstitial.
 */
public class AdMobInterstitial extends BaseInterstitialAds {

    private InterstitialAd ad;

    public AdMobInterstitial(BrowserActivity activity) {
        super(activity, "admob");
    }

    @Override
    protected void load() {
        ad = new InterstitialAd(browserActivity);
        ad.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                onLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The numeric code is appended as is, so code 3 is logged as "error 3".
                onFailed("error " + errorCode);
            }

            @Override
            public void onAdClosed() {
                onDismissed();
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void show() {
        ad.show();
    }

    @Override
    protected void destroy() {
        // Only the reference is dropped, so the next load builds a new ad.
        ad = null;
    }
}
