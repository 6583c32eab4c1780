package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Facebook Audience Network's interstitial, which can't be had here. loadAd
 * asks no server: it reports no fill to the listener set, on the main thread, so the ad is never
 * loaded and show shows nothing.
 */
public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        NativeAd.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onError(InterstitialAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    /** Returns whether an ad was shown: never, as none loads. */
    public boolean show() {
        return false;
    }

    public void destroy() {
        destroyed = true;
    }
}
