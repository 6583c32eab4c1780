package com.fenronia.browser.browser;

import android.view.ViewGroup;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.view.BoatWebView;

/**
 * One tab of the main screen: its main web view (made on the first page load), an optional sub
 * web view (a page's popup window), whether it shows the home page, and its loading state.
 */
public class Tab {

    private final BrowserActivity activity;
    private BoatWebView mainWebView;
    private BoatWebView subWebView;
    private boolean homePage = true;
    private boolean loading;
    private int progress;
    private String title;
    private String url;

    public Tab(BrowserActivity activity) {
        this.activity = activity;
    }

    /** The main web view, made and set up by the activity when first needed. */
    public BoatWebView ensureWebView() {
        if (mainWebView == null) {
            mainWebView = activity.createWebView(this);
        }
        return mainWebView;
    }

    public void loadUrl(String newUrl) {
        closeSubWebView();
        homePage = false;
        url = newUrl;
        title = null;
        ensureWebView().loadUrl(newUrl);
    }

    /** A window that the page opens (target _blank, window.open) shows over it in this tab. */
    public BoatWebView openSubWebView() {
        closeSubWebView();
        subWebView = activity.createWebView(this);
        return subWebView;
    }

    public void closeSubWebView() {
        destroyWebView(subWebView);
        subWebView = null;
    }

    public BoatWebView getWebView() {
        return mainWebView;
    }

    public BoatWebView getMainWebView() {
        return mainWebView;
    }

    public BoatWebView getSubWebView() {
        return subWebView;
    }

    /** The sub window when one is open, else the main web view. */
    public BoatWebView getTopWebView() {
        return subWebView != null ? subWebView : mainWebView;
    }

    public boolean isHomePage() {
        return homePage;
    }

    public void setHomePage(boolean home) {
        homePage = home;
        if (home) {
            loading = false;
            title = null;
            url = null;
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void destroy() {
        destroyWebView(subWebView);
        destroyWebView(mainWebView);
        subWebView = null;
        mainWebView = null;
    }

    private static void destroyWebView(BoatWebView view) {
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            BrowserSettings.getInstance().unregisterWebSettings(view.getSettings());
            view.destroy();
        }
    }
}
