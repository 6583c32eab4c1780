/*
 * Adapts BoatWebView to the WebViewClassic engine of API 16: overrides reach the engine either
 * through WebViewClassic.fromWebView(this) or by reflection on its private members, read from the
 * object getWebViewProvider() returns. Reflection handles are looked up once and kept in fields;
 * the zoom handles come from initZoomFields and are read back by getZoomManager. When a lookup
 * fails, the related getter falls back to false or null instead of throwing, and settings objects
 * that are not WebSettingsClassic are left untouched.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettingsClassic;
import android.webkit.WebViewClassic;
import android.widget.OverScroller;

import java.lang.reflect.Field;

/**
 * API 16适配用WebView
 */
public class BoatWebView16 extends BoatWebView implements
        WebViewClassic.TitleBarDelegate {
    /**
     * Cached handle to WebViewClassic.mSelectingText; it stays null after a failed lookup, so
     * getSelectingText retries the lookup on the next call.
     */
    private Field selectingTextField2;

    public BoatWebView16(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoatWebView16(Context context) {
        super(context);
    }

    public void onSetEmbeddedTitleBar(View title) {
    }

    @Override
    public void setJsFlags2(String flags) {
        WebViewClassic w = WebViewClassic.fromWebView(this);
        w.setJsFlags(flags);
    }

    @Override
    public WebChromeClient chromeClient() {
        WebViewClassic w = WebViewClassic.fromWebView(this);
        return w.getWebChromeClient();
    }

    @Override
    public int contentWidth() {
        WebViewClassic w = WebViewClassic.fromWebView(this);
        return w.getContentWidth();
    }

    @Override
    public boolean trySelectText() {
        WebViewClassic w = WebViewClassic.fromWebView(this);
        return w.selectText();
    }

    @Override
    public boolean getSelectingText() {
        // 通过反射读取 mSelectingText
        if (selectingTextField2 == null) {
            try {
                selectingTextField2 = WebViewClassic.class
                        .getDeclaredField("mSelectingText");
                selectingTextField2.setAccessible(true);
            } catch (NoSuchFieldException e) {
            }
        }
        // Read from the provider object; any access error falls through to false, so callers
        // cannot tell not selecting from unknown.
        if (selectingTextField2 != null) {
            try {
                return (Boolean) selectingTextField2
                        .get(getWebViewProvider());
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        }
        return false;
    }

    @Override
    public void applyPageCacheCapacity(WebSettings s, int capacity) {
        // Only WebSettingsClassic has setPageCacheCapacity; any other settings object is ignored
        // without error.
        if ((Object) s instanceof WebSettingsClassic) {
            WebSettingsClassic settings = (WebSettingsClassic) (Object) s;
            settings.setPageCacheCapacity(capacity);
        }
    }

    @Override
    public void applyWorkersEnabled(WebSettings s, boolean enabled) {
        if ((Object) s instanceof WebSettingsClassic) {
            WebSettingsClassic settings = (WebSettingsClassic) (Object) s;
            settings.setWorkersEnabled(enabled);
        }
    }

    @Override
    protected void initZoomFields() {
        try {
            // If the field lookup throws, the method lookup after it never runs and
            // sendViewSizeZoomMethod keeps whatever value it had.
            zoomManagerField = WebViewClassic.class
                    .getDeclaredField("mZoomManager");
            zoomManagerField.setAccessible(true);
            sendViewSizeZoomMethod = WebViewClassic.class.getDeclaredMethod(
                    "sendViewSizeZoom", Boolean.TYPE);
            sendViewSizeZoomMethod.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Object getZoomManager() {
        // Returns null when initZoomFields failed to find the field or the read throws.
        if (zoomManagerField != null) {
            try {
                return zoomManagerField.get(getWebViewProvider());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected Object getWebViewObj() {
        return getWebViewProvider();
    }

    @Override
    protected void initScroller() {
        try {
            // mOverScroller must be set before super.initScroller() runs; if the lookup or cast
            // fails, the error is printed and super still runs with the value mOverScroller
            // already had.
            Field f = WebViewClassic.class.getDeclaredField("mScroller");
            f.setAccessible(true);
            mOverScroller = (OverScroller) f.get(WebViewClassic
                    .fromWebView(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.initScroller();
    }

}
