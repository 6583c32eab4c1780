package com.fenronia.browser.browser;

import android.app.Activity;
import android.webkit.WebView;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.view.BoatWebView;

import java.util.ArrayList;

/**
 * The tab manager of the main screen: the open tabs, the current one and the tab limit.
 * BrowserSettings reaches the tabs' web views through it (setTabManager).
 */
public class BrowserConfig {

    /** Build edition; 8 is the edition that offers the tab-limit prompt (Toolbar). */
    public static int edition = 0;

    /** Most tabs open at once. */
    public static final int MAX_TABS = 8;

    private final BrowserActivity activity;
    private final ArrayList<Tab> tabs = new ArrayList<Tab>();
    private int currentIndex = -1;

    public BrowserConfig(BrowserActivity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public int getTabCount() {
        return tabs.size();
    }

    public Tab getTab(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public int getTabIndex(Tab tab) {
        return tabs.indexOf(tab);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public Tab getCurrentTab() {
        return getTab(currentIndex);
    }

    public boolean canAddTab() {
        return tabs.size() < MAX_TABS;
    }

    public Tab addTab(Tab tab) {
        tabs.add(tab);
        return tab;
    }

    public void setCurrentTab(Tab tab) {
        currentIndex = tabs.indexOf(tab);
    }

    /**
     * Removes the tab and destroys its web views. The tab that follows takes its place as the current
     * one; after the last one the tab before it does.
     */
    public void removeTab(Tab tab) {
        int index = tabs.indexOf(tab);
        if (index < 0) {
            return;
        }
        Tab current = getCurrentTab();
        tabs.remove(index);
        tab.destroy();
        if (current == tab) {
            currentIndex = Math.min(index, tabs.size() - 1);
        } else {
            currentIndex = tabs.indexOf(current);
        }
    }

    public BoatWebView getCurrentWebView() {
        Tab tab = getCurrentTab();
        return tab == null ? null : tab.getMainWebView();
    }

    public WebView getCurrentTopWebView() {
        Tab tab = getCurrentTab();
        return tab == null ? null : tab.getTopWebView();
    }
}
