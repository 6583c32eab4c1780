package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Stand-in for the Google Mobile Ads banner size, which can't be had here. A width or height of
 * -1 follows the screen.
 */
public class AdSize {

    /** Screen-wide banner whose height follows the screen's height. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -1);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int dp = height;
        if (dp == -1) {
            float screenDp = dm.heightPixels / dm.density;
            dp = screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
        }
        return (int) (dp * dm.density + 0.5f);
    }
}
