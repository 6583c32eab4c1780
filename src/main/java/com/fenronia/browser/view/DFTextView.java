/*
 * Shows a text view whose right-hand icon reflects whether the host BrowserActivity's page is
 * loading, and turns a release on that icon into stop or reload. init casts the context to the
 * activity, reads the icon hit width from resources, then loads both drawables. The caller feeds
 * handleTouch an action and x coordinate, and handleTouch uses isInsideIcon to test the hit zone.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.stats.StatsLogger;

public class DFTextView extends TextView {
    private Drawable drawableOn = null;
    private Drawable drawableOff = null;
    private BrowserActivity activity;
    /**
     * Fallback width, replaced in init by a dimension read from resources.
     */
    private int iconWidth = 30;

    public DFTextView(Context context) {
        super(context);
        init(context);
    }
    public DFTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public DFTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        // The context must be a BrowserActivity, or this cast throws ClassCastException.
        activity = (BrowserActivity)context;
        iconWidth = activity.getResources().
                        getDimensionPixelSize(2131230726);
        loadDrawables();
    }

    public void loadDrawables() {
        final BrowserSettings settings = BrowserSettings.getInstance();
        drawableOn = settings.getDrawable(2130837788);
        // setCompoundDrawables draws using the bounds already set on the drawable, so both bounds
        // are set to intrinsic size first.
        drawableOn.setBounds(0, 0, drawableOn.getIntrinsicWidth(),
                                  drawableOn.getIntrinsicHeight());
        drawableOff = settings.getDrawable(2130837787);
        drawableOff.setBounds(0, 0, drawableOff.getIntrinsicWidth(),
                                  drawableOff.getIntrinsicHeight());
        // Shows the icon for the page's current loading state; calling this again re-reads both
        // drawables from settings.
        setDrawableRight(activity.isPageLoading());
    }

    /**
     * Clears the left, top and bottom compound drawables, since only the right slot is passed.
     */
    public void setDrawableRight(boolean isOn) {
        if (isOn) {
            this.setCompoundDrawables(null, null, drawableOn, null);
        }else {
            this.setCompoundDrawables(null, null, drawableOff, null);
        }
    }

    /*
    * Stops a loading page or reloads an idle one when the right-hand icon is released; returns
    * true if handled.
    */
    public boolean handleTouch(final int action, final float x) {
        boolean handled = false;
        // Only ACTION_UP inside the icon is handled. Other actions return false and are left to
        // the caller.
        if(isInsideIcon(x) && action == MotionEvent.ACTION_UP) {
            setPressed(false);
            if (activity.isPageLoading()) {
                activity.stopLoading();
                StatsLogger.logEvent(
                        activity, "a_s_");
            } else {
                activity.reload();
                StatsLogger.logEvent(
                        activity, "a_r_");
            }
            handled = true;
        }
        return handled;
    }

    private boolean isInsideIcon(float x) {
        Drawable[] drawables = getCompoundDrawables();
        // Index 2 is the right drawable in the left, top, right, bottom array.
        if (drawables != null && drawables[2] != null) {
            int right = getRight();
            // For example, with right 500, right padding 40 and iconWidth 30, x from 430 through
            // 500 counts as a hit.
            if (right - getCompoundPaddingRight() - iconWidth <= x
                    && x <= right) {
                return true;
            }
            return false;
        }

        return false;
    }
}
