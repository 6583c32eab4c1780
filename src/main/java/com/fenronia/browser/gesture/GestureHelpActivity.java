/*
 * Shows the bundled gesture help page from the app assets in a full-screen WebView, and closes the
 * screen when the page navigates to a special back URL.
 */
package com.fenronia.browser.gesture;

import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenronia.browser.BaseActivity;

public class GestureHelpActivity extends BaseActivity {
    private WebView webView;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(GestureHelpActivity.this);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        setContentView(webView);

        // Returning true for the back URL stops the WebView from trying to load it; all other URLs
        // get the default handling.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.equals("boat://gesture.help/back")) {
                    closeHelp();
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // The asset page is loaded 200 ms after onCreate through a main-thread Handler, not loaded
        // straight away.
        handler.postDelayed(new Runnable() {
            public void run() {
                webView.loadUrl("file:///android_asset/gesture_help/index.html");
            }
        }, 200);
    }

    private void closeHelp() {
        finish();
    }
}
