/*
 * A speed dial grid. It picks its spacing and top padding from dimension resources according to
 * screen density and size. It measures itself at the full height of its content and passes its
 * column count to the activity's speed dial adapter on each measure. Touches are relayed to the
 * activity: moves of more than 3 pixels are reported, and every dispatched event is forwarded
 * after the grid has handled it. Where the platform lacks getters for the column count or
 * horizontal spacing, the code reads GridView's private field by reflection, or returns the
 * spacing it set itself.
 */
package com.fenronia.browser.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.widget.GridView;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.util.AppUtils;

import java.lang.reflect.Field;

public class SpeedialGridView extends GridView {
    /**
     * Shared by all instances and looked up at most once. It stays null if the field does not
     * exist.
     */
    private static Field numColumnsField = null;
    private int portPaddingTop = 0;
    private int landPaddingTop = 0;
    
    private int lastTouchX;
    private int lastTouchY;
    
    /**
     * Kept so that getHorizontalSpacing can answer on platforms without the built-in getter.
     */
    private int horizontalSpacing;
    
    public SpeedialGridView(Context context) {
        this(context, null);
    }
    
    public SpeedialGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int verticalSpacing = 0;
        
        BrowserActivity ia = (BrowserActivity) getContext();
        Resources res = ia.getResources();
        // The first match wins, in the order 1024, large, 960, then the hdpi default. Any screen
        // that is not high density always gets the mdpi values.
        if (AppUtils.isHighDensity(ia)) {
            if (AppUtils.is1024Screen(ia)) {
                verticalSpacing = res.getDimensionPixelSize(R.dimen.sd_vertical_spacing_1024);
                horizontalSpacing = res.getDimensionPixelSize(R.dimen.sd_horizontal_spacing_1024);
                this.portPaddingTop = res.getDimensionPixelSize(R.dimen.sd_margin_top_1024);
                this.landPaddingTop = res.getDimensionPixelSize(R.dimen.sd_margin_top_1024_land);
            } else if (AppUtils.isLargeScreen(ia)) {
                verticalSpacing = res.getDimensionPixelSize(R.dimen.sd_vertical_spacing_large);
                horizontalSpacing = res.getDimensionPixelSize(R.dimen.sd_horizontal_spacing_large);
                this.portPaddingTop = res.getDimensionPixelSize(R.dimen.sd_margin_top_large);
                this.landPaddingTop = res.getDimensionPixelSize(R.dimen.sd_margin_top_large_land);
            } else if (AppUtils.is960Screen(ia)) {
                verticalSpacing = res.getDimensionPixelSize(R.dimen.sd_vertical_spacing_960);
                horizontalSpacing = res.getDimensionPixelSize(R.dimen.sd_horizontal_spacing_960);
                this.portPaddingTop = res.getDimensionPixelSize(R.dimen.sd_margin_top_960);
                this.landPaddingTop = res.getDimensionPixelSize(R.dimen.sd_margin_top_960_land);
            } else {
                verticalSpacing = res.getDimensionPixelSize(R.dimen.sd_vertical_spacing_hdpi);
                horizontalSpacing = res.getDimensionPixelSize(R.dimen.sd_horizontal_spacing_hdpi);
                this.portPaddingTop = res.getDimensionPixelSize(R.dimen.sd_margin_top_hdpi);
                this.landPaddingTop = res.getDimensionPixelSize(R.dimen.sd_margin_top_hdpi_land);
            }
        } else {
            verticalSpacing = res.getDimensionPixelSize(R.dimen.sd_vertical_spacing_mdpi);
            horizontalSpacing = res.getDimensionPixelSize(R.dimen.sd_horizontal_spacing_mdpi);
            this.portPaddingTop = res.getDimensionPixelSize(R.dimen.sd_margin_top_mdpi);
            this.landPaddingTop = res.getDimensionPixelSize(R.dimen.sd_margin_top_mdpi_land);
        }
        setVerticalSpacing(verticalSpacing);
        setHorizontalSpacing(horizontalSpacing);
        // The context must also be an Activity, because it receives the grid's context-menu
        // callbacks.
        setOnCreateContextMenuListener((Activity)context);
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A very large AT_MOST height bound lets GridView size itself to all of its rows instead
        // of the space it was offered. That height is then written into the layout params, which
        // must already be set.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
                0xFFFFFF, View.MeasureSpec.AT_MOST));
        getLayoutParams().height = getMeasuredHeight();

        ((BrowserActivity)getContext()).getSpeedialAdapter().setColumnCount(getNumColumns());
    }
    
    @Override
    @ViewDebug.ExportedProperty
    public int getNumColumns() {
        // This value, -1, is returned when the reflected field cannot be found or read.
        int columns = -1;
        
        if (AppUtils.supportsGetNumColumns()) {
            columns = super.getNumColumns();
        } else {
            if (numColumnsField == null) {
                try {
                    numColumnsField = GridView.class.getDeclaredField("mNumColumns");
                    numColumnsField.setAccessible(true);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
            
            if (numColumnsField != null) {
                try {
                    return (Integer) numColumnsField.get(this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return columns;
    }
    
    @Override
    public int getHorizontalSpacing() {
        if (AppUtils.supportsGetHorizontalSpacing()) {
            return super.getHorizontalSpacing();
        } else {
            return horizontalSpacing;
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        
        // Compares against the previous event of any kind. For example, going from (10,10) to
        // (12,14) moves 4 on y, which is more than 3, so a move is reported.
        if (Math.abs(x - lastTouchX) > 3 || Math.abs(y - lastTouchY) > 3) {
            ((BrowserActivity) getContext()).onSpeedialTouchMoved();
        }
        
        lastTouchX = x;
        lastTouchY = y;

        return super.onTouchEvent(ev);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;
        BrowserActivity ia = (BrowserActivity) getContext();
        
        try {
            // An exception from normal dispatch is printed and swallowed. The result then stays
            // false and touch-handled is not set, but the activity still receives the event below.
            result = super.dispatchTouchEvent(ev);
            ia.setTouchHandled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
            
        ia.onSpeedialTouchEvent(ev);
        return result;
    }
    
    public int getPortPaddingTop() {
        return portPaddingTop;
    }
    
    public int getLandPaddingTop() {
        return landPaddingTop;
    }
}
