/*
 * Runs through the view's handler to put the new bitmap on screen; the first image after a
 * delegate is set makes its activity's button visible, then drops the delegate.
 */
package com.jalvedex.cross.promotion;

import android.view.View;

import com.jalvedex.cross.internal.FullADActivity;

final class UpdateViewTask implements Runnable {
    private BannerAdView view;

    UpdateViewTask(BannerAdView bannerAdView) {
        view = bannerAdView;
    }

    @Override
    public final void run() {
        view.setImageBitmap(view.bitmap);

        if (view.delegate != null) {
            FullADActivity.getButton(view.delegate.activity).setVisibility(View.VISIBLE);
            view.delegate = null;
        }
    }
}
