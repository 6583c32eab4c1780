package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for the Facebook Audience Network's native ad, which can't be had here. loadAd asks
 * no server: it reports no fill to the listener set, on the main thread, so an ad never loads
 * and its content stays empty.
 */
public class NativeAd implements Ad {

    public enum MediaCacheFlag {
        ALL
    }

    /** An ad image: its size in pixels. */
    public static class Image {
        private final int width;
        private final int height;

        public Image(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AdListener listener;
    private boolean destroyed;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void destroy() {
        destroyed = true;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public void registerViewForInteraction(View view) {
    }

    /** Shows the image in the view; an image this stand-in never has leaves the view empty. */
    public static void downloadAndDisplayImage(Image image, ImageView view) {
        view.setImageDrawable(null);
    }
}
