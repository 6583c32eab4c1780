package com.facebook.ads;

import android.graphics.Color;

/**
 * Stand-in for the Facebook Audience Network's native ad view colours.
 */
public class NativeAdViewAttributes {

    private int backgroundColor = Color.WHITE;
    private int titleTextColor = Color.BLACK;

    public NativeAdViewAttributes setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public NativeAdViewAttributes setTitleTextColor(int color) {
        titleTextColor = color;
        return this;
    }

    /** The stand-in's view shows no description. */
    public NativeAdViewAttributes setDescriptionTextColor(int color) {
        return this;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTitleTextColor() {
        return titleTextColor;
    }
}
