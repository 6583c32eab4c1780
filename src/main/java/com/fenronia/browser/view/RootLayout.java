/*
 * Reports its own laid-out height to the hosting BrowserActivity on every layout pass, whether or
 * not the size changed, and then lays out its children as a plain LinearLayout. The context must
 * be a BrowserActivity.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.fenronia.browser.BrowserActivity;

public class RootLayout extends LinearLayout {
    private BrowserActivity activity;

    public RootLayout(Context context) {
        super(context);
        init(context);
    }

    public RootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public RootLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {        
        activity = (BrowserActivity) context;
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The height is bottom minus top, in pixels, and it is passed on before the children are
        // positioned.
        activity.setRootLayoutHeight(bottom - top);
        super.onLayout(changed, left, top, right, bottom);
    }

}
