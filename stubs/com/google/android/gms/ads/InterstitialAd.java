package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads interstitial, which can't be had here. loadAd asks no
 * server: it reports no fill (error code 3) to the listener set, on the main thread, so the ad
 * is never loaded and show shows nothing.
 */
public class InterstitialAd {

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdView.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void show() {
    }
}
