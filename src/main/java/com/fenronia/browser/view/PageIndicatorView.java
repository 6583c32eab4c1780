/*
 * Draws a row of page dots into a bitmap and shows it through this ImageView: the dot at the
 * current index uses the selected image and every other dot uses the unselected one. Both dot
 * images come from the current theme and are kept in static fields, so all instances share the
 * pair that was loaded last. The constructors load them, and drawIndicators depends on their size.
 * Each drawIndicators call builds a new bitmap at the width the activity reports, shows it, and
 * then recycles the bitmap it replaces. The hosting context must be a BrowserActivity.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.Logger;

public class PageIndicatorView extends ImageView {
    private Paint paint;
    private Paint shadowPaint;
    
    private Bitmap indicatorBitmap;
    /**
     * Static, so a reload from any instance (for example after a theme change) also changes the
     * dots that every other instance draws next.
     */
    private static Bitmap selectedBitmap;
    private static Bitmap unselectedBitmap;
    /**
     * Gap in pixels between neighbouring dots.
     */
    private int spacing = 5;
    private int indicatorWidth;
    private int indicatorHeight;
    private BrowserActivity activity;
    
    public PageIndicatorView(Context context) {
        super(context);
        init(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public static void clearState() {
        
    }
    
    public static void releaseMemory() {
    }
    
    private void init(Context context) {        
        shadowPaint = new Paint();
        shadowPaint.setColor(Color.WHITE);
        shadowPaint.setAlpha(60);
        
        paint = new Paint();
        paint.setColor(Color.WHITE);

        // Throws ClassCastException if the view is inflated in any context that is not a
        // BrowserActivity.
        activity = (BrowserActivity) context;
        loadIndicators();
    }

    public void loadIndicators() {
        Resources res = activity.getResources();
        
        ThemeManager tm = ThemeManager.getInstance();
        Drawable sDrawable = tm.getDrawable2(R.drawable.ic_browser_subwindow_indicator_selected);
        Drawable uDrawable = tm.getDrawable2(R.drawable.ic_browser_subwindow_indicator_unselected);
        
        // A themed drawable may not be bitmap-backed, so the code falls back to decoding the
        // bundled resource directly.
        if (sDrawable instanceof BitmapDrawable) {
            selectedBitmap = ((BitmapDrawable)sDrawable).getBitmap();
        } else {
            selectedBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_browser_subwindow_indicator_selected);
        }
        
        if (uDrawable instanceof BitmapDrawable) {
            unselectedBitmap = ((BitmapDrawable)uDrawable).getBitmap();
        } else {
            unselectedBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_browser_subwindow_indicator_unselected);
        }
        
        // The strip height comes only from the selected image, plus one pixel. Both kinds of dot
        // are drawn at y = 0.
        indicatorHeight = selectedBitmap.getHeight() + 1;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        
        // Skips drawing when no strip has been built yet or the current one was recycled, so the
        // canvas never touches a recycled bitmap.
        if(indicatorBitmap == null || indicatorBitmap.isRecycled()){
            return;
        }
        super.onDraw(canvas);
    }
    
    public void drawIndicators(int index, int total){
        // With one page or none, the view is made fully transparent instead of hidden, and the
        // strip is still rebuilt.
        if (total <= 1) {
            setAlpha(0);
        } else {
            setAlpha(255);
        }
        
        /* 之前的indicator bitmap */
        Bitmap tmpIndicatorBitmap = indicatorBitmap;

        indicatorWidth = activity.getPageIndicatorWidth();
        
        // If allocation fails, the method returns before anything changes, so the previous strip
        // stays on screen.
        try {
            indicatorBitmap = Bitmap.createBitmap(indicatorWidth, indicatorHeight, Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            Logger.log("devuser", "OutOfMemoryError catched----------------------");
            e.printStackTrace();
            releaseMemory();
            System.gc();
            return;
        }
        if(selectedBitmap == null || selectedBitmap.isRecycled() || unselectedBitmap == null || unselectedBitmap.isRecycled()){
            return;
        }
        
        int pointWidth = selectedBitmap.getWidth();
        Canvas canvas = new Canvas(indicatorBitmap);
    
        // Centres the row. For example, a width of 100, 3 dots 10 wide and spacing 5 give (100 -
        // 30 - 10) / 2 = 20, so the dots start at 20, 35 and 50. Too many dots make this negative
        // and clip the left end.
        int left = (indicatorWidth - total * pointWidth - ((total-1)*spacing)) / 2;
        for (int i = 0; i < total; i++){
            if(index == i){
                canvas.drawBitmap(selectedBitmap, left, 0, null);
            } else {
                canvas.drawBitmap(unselectedBitmap, left, 0, null);
            }
            left += pointWidth + spacing;
        }
        // The new strip is installed before the old one is recycled, so the view never shows a
        // recycled bitmap.
        this.setImageBitmap(indicatorBitmap);
        
        if (tmpIndicatorBitmap != null) {
            tmpIndicatorBitmap.recycle();
        }
    }

}
