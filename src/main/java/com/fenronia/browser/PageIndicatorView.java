/*
 * Renders a page indicator as a single bitmap as wide as the screen, holding a centred row of dots
 * where the current page uses the selected dot, and shows it as the view's image. The dot bitmaps
 * and the indicator bitmap are static, so every instance shares them: loadDots replaces the dots
 * for all views, and recycleDots frees everything. The dot pair comes from the dot style in
 * AppSettings. drawDots relies on loadDots having run since the last recycleDots, or it leaves no
 * dots drawn.
 */
package com.fenronia.browser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * View class that shows the current page and number of pages
 * in the Gallery view.
 */
public class PageIndicatorView extends ImageView {
    
    /**
     * Shared by every instance. loadDots recycles these before decoding new ones.
     */
    private static Bitmap selectedDot;
    private static Bitmap normalDot;
    private static Bitmap indicatorBitmap;
    
    private Paint dotPaint;
    private Paint fillPaint;
    private int viewWidth;
    private BrowserActivity activity;
    private int dotSpacing = 5;
    private int indicatorHeight;
    
    public PageIndicatorView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); 
        init(context);
    }
    
    /**
     * The context must be a BrowserActivity; its screen width sets the indicator's width.
     */
    private void init(Context context) {
        dotPaint = new Paint();
        dotPaint.setColor(0xFFFFFFFF);
        dotPaint.setAlpha(60);
        
        fillPaint = new Paint();
        fillPaint.setColor(0xFFFFFFFF);
        activity = (BrowserActivity) context;
        
        loadDots();
    }
    
    public final void loadDots() {
        if (selectedDot != null && !selectedDot.isRecycled()) {
            selectedDot.recycle();
        }
        if (normalDot != null && !normalDot.isRecycled()) {
            normalDot.recycle();
        }
        Resources res = activity.getResources();
        // Style 0 selects the white-edged green selected dot over black dots; any other value
        // selects white over green.
        if (AppSettings.getInstance().getDotStyle() == 0) {            
            selectedDot = BitmapFactory.decodeResource(res, R.drawable.dot_green_w);
            normalDot = BitmapFactory.decodeResource(res, R.drawable.dot_black);
        } else {
            selectedDot = BitmapFactory.decodeResource(res, R.drawable.dot_white);
            normalDot = BitmapFactory.decodeResource(res, R.drawable.dot_green);
        }
        
        // One pixel taller than the selected dot.
        indicatorHeight = selectedDot.getHeight() + 1;
    }
    
    public final void drawDots(int currentIndex, int pageCount) {
        // The indicator is hidden when there is one page or none, but the bitmap is still rebuilt.
        if (pageCount <= 1) {
            this.setAlpha(0);
        } else {
            this.setAlpha(0xFF);
        }        
        // The old bitmap stays alive until its replacement is allocated.
        Bitmap old = indicatorBitmap;
        viewWidth = activity.getScreenWidth();
        
        // Make sure to create a new bitmap before recycling
        // the old one.
        try {
            // Out of memory abandons the draw, clears the view and frees every shared bitmap; the
            // old indicator is then recycled already and not reused.
            indicatorBitmap = 
                Bitmap.createBitmap(
                    viewWidth, 
                    indicatorHeight, 
                    Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            this.setImageBitmap(null);
            PageIndicatorView.recycleDots();
            System.gc();
            return;
        }
        if (old != null) {
            old.recycle();
        }
        
        // After recycleDots the dots are gone, so the method stops here, and the new blank bitmap
        // is never set as the image.
        if (selectedDot == null || selectedDot.isRecycled() ||
            normalDot == null || normalDot.isRecycled()) {
            return;
        }
        
        int dotSize = selectedDot.getWidth();
        Canvas canvas = new Canvas(indicatorBitmap);
        // The margin counts the dot widths only: a width of 480 with 5 dots of 10 px gives 215,
        // and each dot then advances by dotSize + dotSpacing.
        int extraLeft = (viewWidth - pageCount * dotSize) / 2;
        int left = extraLeft;
        for (int i = 0; i < pageCount; i++) {
            if (currentIndex == i) {
                canvas.drawBitmap(selectedDot, left, 0, null);
            } else {
                canvas.drawBitmap(normalDot, left, 0, null);
            }
            left += dotSize + dotSpacing;
        }
        this.setImageBitmap(indicatorBitmap);
    }
    
    public static void recycleIndicator() {
        if (indicatorBitmap != null) {
            indicatorBitmap.recycle();
            indicatorBitmap = null;
        }
    }
    
    /**
     * Frees the indicator and both dots; loadDots must run again before dots can be drawn.
     */
    public static void recycleDots() {
        recycleIndicator();
        if (selectedDot != null) {
            selectedDot.recycle();
            selectedDot = null;
        }
        if (normalDot != null) {
            normalDot.recycle();
            normalDot = null;
        }
    }

}
