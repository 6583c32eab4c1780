/*
 * Adapts BoatWebView for API 19 without engine-specific calls: the chrome and view clients are
 * recorded as they are set so chromeClient() and getWebViewClient() can return them, setJsFlags2
 * does nothing and the title height is reported as zero.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

/**
 * API 19适配用WebView
 */
public class BoatWebView19 extends BoatWebView {

    /**
     * Set only through the setters below; both are null until a client is set.
     */
    private WebChromeClient webChromeClient;
    private WebViewClient webViewClient;

    public BoatWebView19(Context context) {
        super(context);
    }

    public BoatWebView19(Context context, boolean privateBrowsing) {
        super(context, null, android.R.attr.webViewStyle, false);
    }

    public BoatWebView19(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoatWebView19(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public int getTitleHeight() {
        return 0;
    }

    @Override
    public void setJsFlags2(String flags) {
    }

    /**
     * Stored before being passed to the WebView so chromeClient() returns the same client.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        webChromeClient = client;
        super.setWebChromeClient(client);
    }

    @Override
    public WebChromeClient chromeClient() {
        return webChromeClient;
    }

    /**
     * Recorded like the chrome client; getWebViewClient returns this stored reference, not one
     * queried from the WebView.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        webViewClient = client;
        super.setWebViewClient(client);
    }

    @Override
    public WebViewClient getWebViewClient() {
        return webViewClient;
    }

    @Override
    public int contentWidth() {
        return super.getContentWidth();
    }
}
