package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network's interstitial listener.
 */
public interface InterstitialAdListener extends AdListener {

    void onInterstitialDismissed(Ad ad);
}
