package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the Facebook Audience Network's ready-made native ad view: a text view holding
 * the ad's title in the attributes' colours.
 */
public class NativeAdView {

    public enum Type {
        HEIGHT_100(100);

        private final int height;

        Type(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }

    public static View render(Context context, NativeAd ad, Type type, NativeAdViewAttributes attributes) {
        TextView view = new TextView(context);
        view.setText(ad.getAdTitle());
        view.setMinHeight((int) (type.getHeight() * context.getResources().getDisplayMetrics().density));
        view.setBackgroundColor(attributes.getBackgroundColor());
        view.setTextColor(attributes.getTitleTextColor());
        return view;
    }
}
