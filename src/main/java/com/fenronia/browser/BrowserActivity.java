/*
 * Runs the browser's main screen and routes page actions through the current Tab held by the
 * BrowserConfig tab controller. Most actions resolve the current tab, change its state (URL, home
 * flag, loading, progress, title), then call showTabContent or updateTitleBar so the main view,
 * title bar, toolbar and menu match it. Per-tab WebViewClient and WebChromeClient subclasses feed
 * page events back into the same tab state and redraw only when that tab is current. Intents,
 * bookmark and settings results, context menus and keys end in loadUrl or openTab. onCreate must
 * build the tab controller and views before the first tab opens, and onDestroy removes tabs until
 * none remain and detaches the controller from BrowserSettings.
 */
package com.fenronia.browser;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.fenronia.browser.ads.AdsManager2;
import com.fenronia.browser.d.DeviceUtils;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.browser.BrowserConfig;
import com.fenronia.browser.browser.BrowserHelper;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.browser.Tab;
import com.fenronia.browser.util.UrlUtils;
import com.fenronia.browser.browser.WebStorageQuotaManager;
import com.fenronia.browser.floating.FloatingService;
import com.fenronia.browser.gesture.BoatGesture;
import com.fenronia.browser.gesture.BoatGestureOverlayView;
import com.fenronia.browser.gesture.GestureManager;
import com.fenronia.browser.screenshot.CropImageActivity;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.view.ActionChoiceDialog;
import com.fenronia.browser.view.BoatWebView;
import com.fenronia.browser.view.BrightnessDialog;
import com.fenronia.browser.view.BrowserTitlebar;
import com.fenronia.browser.view.CurrentPageDialog;
import com.fenronia.browser.view.FakeTitlebar;
import com.fenronia.browser.view.FindDialog;
import com.fenronia.browser.view.FloatingMenu;
import com.fenronia.browser.view.HomeView;
import com.fenronia.browser.view.IconPopup;
import com.fenronia.browser.view.MenuView;
import com.fenronia.browser.view.SpeedialItem;
import com.fenronia.browser.view.SubWindows;
import com.fenronia.browser.view.TitleBarDialog;
import com.fenronia.browser.view.Toolbar;
import com.fenronia.browser.view.WhatsNewDialog;
import com.fenronia.browser.widget.DialogParams;
import com.fenronia.browser.widget.PopupDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The launcher and main screen: title bar, home page or the current tab's page, tab list, main
 * menu and toolbar. The views and dialogs of package view cast their context to it.
 */
public class BrowserActivity extends BaseActivity {

    /**
     * One shared MATCH_PARENT params object, reused by showTabContent each time a tab's web view
     * is added to the container, so no new params are allocated per switch.
     */
    public static final ViewGroup.LayoutParams fillParentLayoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /** Message that loads the home page's speed dials (HomeView). */
    public static final int MSG_LOAD_SPEEDIALS = 118;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to decide how
     * the returned Intent's action and extras are read.
     */
    static final int REQUEST_SPEEDIAL = 8;
    static final int REQUEST_BOOKMARKS = 10;
    static final int REQUEST_SETTINGS = 11;

    /** While set, the main menu does not open (MenuView.show). */
    public boolean menuBlocked = false;

    /**
     * Owns the tab list and the current index; almost every method reaches the current Tab through
     * it, and it is also handed to BrowserSettings in onCreate.
     */
    private BrowserConfig tabControl;
    private FrameLayout titleSlot;
    private FakeTitlebar fakeTitlebar;
    private BrowserTitlebar titleBar;
    private View mainView;
    private FrameLayout webViewContainer;
    private HomeView homeView;
    private MenuView menuView;
    private Toolbar toolbar;
    private BoatGestureOverlayView gestureOverlay;
    private TabList tabList;
    private TitleBarDialog titleBarDialog;
    private PopupDialog popupDialog;
    private FloatingMenu selectionMenu;
    private IconPopup startHandle;
    private IconPopup endHandle;
    private AdsManager2 adsManager;
    private WebStorageQuotaManager quotaManager;

    /**
     * True between onPause and onResume, so other code can ask whether the screen is in the
     * background.
     */
    private boolean inBackground = false;
    /**
     * Set at the start of exit() and never cleared, so code running while the activity finishes
     * can tell a user exit from other teardown.
     */
    private boolean exiting = false;

    /**
     * Only MSG_LOAD_SPEEDIALS is acted on; messages arrive through sendMessageDelayed and a
     * pending one is removed in onDestroy so it cannot touch the home view afterwards.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The null check covers a message delivered before setContentView has bound homeView.
            if (msg.what == MSG_LOAD_SPEEDIALS && homeView != null) {
                homeView.loadSpeedials();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cookie sync, settings and theme are initialised before super.onCreate so they are ready
        // when the base class's creation runs; onPageFinished later syncs through this same
        // CookieSyncManager instance.
        CookieSyncManager.createInstance(this);
        BrowserSettings settings = BrowserSettings.getInstance();
        settings.init(this);
        ThemeManager.getInstance().init(this);
        super.onCreate(savedInstanceState);

        // The tab controller is created before any view so that openTab, which needs it, can run
        // later in this method.
        tabControl = new BrowserConfig(this);
        settings.setTabManager(tabControl);
        ExitHelper.startBrowser();

        setContentView(R.layout.browser_main);
        titleSlot = (FrameLayout) findViewById(R.id.title_slot);
        fakeTitlebar = (FakeTitlebar) findViewById(R.id.fake_titlebar);
        titleBar = (BrowserTitlebar) fakeTitlebar.findViewById(R.id.title_view);
        mainView = findViewById(R.id.main_view);
        webViewContainer = (FrameLayout) findViewById(R.id.webview_container);
        homeView = (HomeView) findViewById(R.id.home_view);
        menuView = (MenuView) findViewById(R.id.menu_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        gestureOverlay = (BoatGestureOverlayView) findViewById(R.id.gesture_overlay);
        // TabList wraps the tab-list view from the layout; it must exist before openTab, because
        // switchToTab asks it whether it is showing.
        tabList = new TabList(this, findViewById(R.id.tab_list));
        menuView.initViews();
        homeView.setColumnCount(0);
        // The gesture library is loaded at start only when gestures are on; onGesture loads it
        // again on demand, so turning gestures on later still works.
        if (settings.isGestureEnabled()) {
            GestureManager.loadLibrary(this);
        }
        // Recognised strokes on the overlay go to onGesture, which rechecks the setting before
        // acting.
        gestureOverlay.addOnGesturePerformedListener(new android.gesture.GestureOverlayView.OnGesturePerformedListener() {
            @Override
            public void onGesturePerformed(android.gesture.GestureOverlayView overlay, android.gesture.Gesture gesture) {
                onGesture(gesture);
            }
        });

        // The quota manager gets the free space of the files directory and the size of the app
        // cache directory, which it uses when pages hit their database or app cache quota.
        quotaManager = new WebStorageQuotaManager(this,
                new WebStorageQuotaManager.StatFsStorageStats(getFilesDir().getPath()),
                new WebStorageQuotaManager.FileCacheSize(getDir("appcache", 0).getPath()));
        adsManager = new AdsManager2(this);
        // the push service: bind, and give it this device's tags when they are not the ones it took
        // last (PushMessageReceiver retries a failed call once and saves the tags it took)
        PushManager.startWork(getApplicationContext(), "YOUR_BAIDU_API_KEY");
        // Tags are sent only when they differ from the saved ones; on the first run the saved
        // value is null, so the equals test fails and the tags are sent.
        String pushTags = DeviceUtils.getTags(this);
        if (!pushTags.equals(PreferenceManager.getDefaultSharedPreferences(this).getString("saved_push_tag", null))) {
            PushManager.setTags(getApplicationContext(), Collections.singletonList(pushTags));
        }

        // A first, home tab is opened before the intent is read, so handleIntent always has a
        // current tab to load into or to compare against the tab limit.
        openTab((String) null);
        handleIntent(getIntent());
        // with no page to open, the start shows the home page that the settings name
        if (getCurrentTab().isHomePage()) {
            // loadHomepage goes through loadUrl, so a home URL here only sets the home flag while
            // any other configured page starts loading.
            loadHomepage();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * ACTION_VIEW opens its URL (in a new tab with "create_new_tab"); ACTION_WEB_SEARCH and
     * ACTION_SEARCH open their "query": a URL as it stands, other text through the search engine.
     */
    public void handleIntent(Intent intent) {
        // A null intent (or one without a usable URL) leaves the current tab as it is.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        String url = null;
        // Search queries are trimmed and a blank query yields no URL; for example "  cats "
        // becomes "cats", which toUrl turns into a search URL.
        if (Intent.ACTION_VIEW.equals(action)) {
            url = intent.getDataString();
        } else if (Intent.ACTION_WEB_SEARCH.equals(action) || Intent.ACTION_SEARCH.equals(action)) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (query != null && query.trim().length() > 0) {
                url = toUrl(query.trim());
            }
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // If the tab limit is already reached, a request for a new tab falls back to loading into
        // the current tab instead of failing.
        if (intent.getBooleanExtra("create_new_tab", false) && tabControl.canAddTab()) {
            openTab(url);
        } else {
            loadUrl(getCurrentTab(), url);
        }
    }

    /** Text that is no web address becomes the current search engine's URL for it. */
    String toUrl(String input) {
        // Text that matches either the scheme pattern or the URL pattern is treated as an address
        // and only formatted; everything else counts as a search, is saved to the search history
        // and recorded in analytics.
        if (UrlUtils.SCHEME_PATTERN.matcher(input).matches()
                || AppUtils.URL_PATTERN.matcher(input).matches()) {
            return UrlUtils.formatUrl(input, false);
        }
        BookmarkContract.addSearchUrl(getContentResolver(), input);
        BrowserSettings settings = BrowserSettings.getInstance();
        recordSearch(this, settings.getSearchPortalId());
        return URLUtil.composeSearchUrl(input, settings.getSearchUrlTemplate(), "%s");
    }

    /**
     * Sends the "search" analytics event with the engine's portal id as its only parameter; static
     * so callers without this activity can record searches too.
     */
    public static void recordSearch(Context context, int portalId) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("engine", String.valueOf(portalId));
        Analytics.onEventWithParams(context, "search", map);
    }

    // ---------------------------------------------------------------- tabs

    public BrowserConfig getTabControl() {
        return tabControl;
    }

    public Tab getCurrentTab() {
        return tabControl.getCurrentTab();
    }

    public int getCurrentTabIndex() {
        return tabControl.getCurrentIndex();
    }

    public BoatWebView getCurrentWebView() {
        Tab tab = getCurrentTab();
        // With no current tab this yields null; callers that use the result check for it before
        // touching the view.
        return tab == null ? null : tab.getTopWebView();
    }

    public BoatWebView getActiveWebView() {
        return getCurrentWebView();
    }

    /** Makes a tab's web view with the browser's clients and settings (Tab.ensureWebView). */
    public BoatWebView createWebView(final Tab tab) {
        // The web view is created for the current private mode, then wired to a client and chrome
        // client bound to this tab, so page events update the right tab even when another tab is
        // current.
        BoatWebView webView = BoatWebView.create(this, isPrivateBrowsing());
        webView.setWebViewClient(new TabWebViewClient(tab));
        webView.setWebChromeClient(new TabChromeClient(tab));
        // Downloads started by the page are passed to a new DownloadHandler with no extra referer.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                new DownloadHandler(BrowserActivity.this).startDownload(url, userAgent,
                        contentDisposition, mimetype, contentLength, null);
            }
        });
        // Registering the settings lets BrowserSettings apply later preference changes to this web
        // view as well.
        BrowserSettings.getInstance().registerWebSettings(webView.getSettings(), webView);
        return webView;
    }

    /** Opens a tab on the URL, or on the home page for null; null when the tab limit is reached. */
    public Tab openTab(String url) {
        // At the limit the user gets the long "too many windows" toast and the caller gets null,
        // so openTab's callers must allow for a null return.
        if (!tabControl.canAddTab()) {
            showMessage(R.string.too_many_windows_dialog_message, 1);
            return null;
        }
        Tab tab = tabControl.addTab(new Tab(this));
        // The tab is made current before loading so that loadUrl sees it as current and redraws
        // the main view.
        switchToTab(tab, false);
        if (url != null) {
            loadUrl(tab, url);
        }
        return tab;
    }

    public void openNewTab(String source) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("from", source);
        Analytics.onEventWithParams(this, "new_tab", map);
        openTab((String) null);
    }

    public void switchToTab(Tab tab, boolean animate) {
        if (tab == null) {
            return;
        }
        // While the tab list is open, switching is handed to the list's hide, which ends on the
        // chosen tab; the tab controller is not changed directly here.
        if (tabList.isShowing()) {
            tabList.hide(tab, animate);
            return;
        }
        tabControl.setCurrentTab(tab);
        showTabContent();
    }

    /** Moves to the tab before (previous) or after the current one. */
    public void switchTab(boolean previous) {
        // Index arithmetic: from tab 2, previous asks for 1 and next for 3; when no tab comes back
        // for that index nothing happens.
        int index = getCurrentTabIndex() + (previous ? -1 : 1);
        Tab tab = tabControl.getTab(index);
        if (tab != null) {
            switchToTab(tab, false);
        }
    }

    public void closeCurrentTab() {
        closeTab(getCurrentTab());
    }

    /** Closes the tab; closing the last one leaves a new home tab. */
    public void closeTab(Tab tab) {
        if (tab == null) {
            return;
        }
        // After removal one of three follows: none left opens a fresh home tab; with the tab list
        // open only the toolbar's tab count is refreshed; otherwise the new current tab's content
        // is shown.
        tabControl.removeTab(tab);
        if (tabControl.getTabCount() == 0) {
            openTab((String) null);
        } else if (tabList.isShowing()) {
            // The toolbar level is the tab count minus one, so with three tabs left the level is
            // 2.
            toolbar.setTabLevel(tabControl.getTabCount() - 1);
        } else {
            showTabContent();
        }
    }

    /** Removes the tab's page from the tab list, then closes the tab. */
    public void removeTabFromList(Tab tab) {
        // TabList.remove takes care of the rest of the close, so callers from the list should use
        // this rather than closeTab.
        tabList.remove(tab);
    }

    public boolean isTabListShowing() {
        return tabList.isShowing();
    }

    public boolean isTabAnimating() {
        return tabList.isAnimating();
    }

    public void showTabList() {
        hideMenu(false);
        tabList.show();
    }

    public void showActiveTabs() {
        showTabList();
    }

    public void hideTabList() {
        // Hiding the list animates back to the current tab.
        tabList.hide(getCurrentTab(), true);
    }

    public void onTabPictureLoaded(Tab tab) {
        tabList.onTabPictureLoaded(tab);
    }

    /** The tab-limit prompt (edition 8): the message, with Pro on offer. */
    public void showTabLimitPrompt() {
        // Left button offers the purchase with "tab_limit" as its analytics source; the right
        // button only closes the dialog.
        DialogParams params = new DialogParams();
        params.title = getText(R.string.too_many_windows_dialog_title);
        params.message = getText(R.string.too_many_windows_dialog_message);
        params.leftEnabled = true;
        params.leftText = getText(R.string.buy);
        params.leftListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Browser.startBuyProActivity(BrowserActivity.this, "tab_limit");
            }
        };
        params.rightEnabled = true;
        params.rightText = getText(R.string.cancel);
        showPopupDialog(params);
    }

    /** Shows the tab's page or the home page in the main view and updates the bars. */
    void showTabContent() {
        Tab tab = getCurrentTab();
        // The container is emptied first so that at most one web view sits in it after a switch.
        webViewContainer.removeAllViews();
        BoatWebView webView = tab == null ? null : tab.getTopWebView();
        // These three conditions are the same as isHomeShowing's; they must stay in step, or the
        // bars and the content would disagree about whether the home page is showing.
        if (tab == null || tab.isHomePage() || webView == null) {
            webViewContainer.setVisibility(View.GONE);
            homeView.setVisibility(View.VISIBLE);
            homeView.ensureTitleBar();
            homeView.onShow();
        } else {
            // A web view may still be attached to an earlier parent; Android throws
            // IllegalStateException if a view that has a parent is added again, so it is detached
            // first.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webViewContainer.addView(webView, fillParentLayoutParams);
            webViewContainer.setVisibility(View.VISIBLE);
            homeView.setVisibility(View.GONE);
            // The web view gets the title bar so it can manage the bar together with the page.
            webView.setTitleBar(titleBar);
        }
        updateTitleBar();
        // On the home page the toolbar gets no web view, so back and forward reflect no page
        // history.
        toolbar.updateNavigation(isHomeShowing() ? null : webView);
        toolbar.setTabLevel(tabControl.getTabCount() - 1);
        menuView.updateMenuItems();
    }

    // ---------------------------------------------------------------- loading

    /** Loads the URL in the tab: boat:// links run their screen, the home URL shows the home page. */
    public void loadUrl(Tab tab, String url) {
        // Checks run in this order: empty URL does nothing; boat links are handled even with no
        // tab; a null tab gets a new tab; the home URL only sets the home flag; any other URL
        // loads in the tab.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (BookmarkContract.openBoatLink(this, url)) {
            return;
        }
        if (tab == null) {
            openTab(url);
            return;
        }
        if (UrlUtils.isHomeViewUrl(url)) {
            tab.setHomePage(true);
        } else {
            tab.loadUrl(url);
        }
        // Only the current tab redraws the screen; loading into a background tab changes just that
        // tab's state.
        if (tab == getCurrentTab()) {
            showTabContent();
        }
    }

    /** GestureManager loads into the active web view: the current tab's (none on the home page). */
    public void loadUrl(BoatWebView webView, String url) {
        // The web view argument is not used; the load goes to the current tab like the Tab
        // version.
        loadUrl(getCurrentTab(), url);
    }

    public void loadUrlInTab(Tab tab, String url) {
        loadUrl(tab, url);
    }

    public void loadHomepage() {
        loadUrl(getCurrentTab(), BrowserSettings.getInstance().getHomepage());
    }

    public void goHome() {
        loadHomepage();
    }

    public boolean isLoading() {
        Tab tab = getCurrentTab();
        // The home page never counts as loading, even if the tab's own flag is still set.
        return tab != null && !tab.isHomePage() && tab.isLoading();
    }

    public boolean isPageLoading() {
        return isLoading();
    }

    public void stopLoading() {
        BoatWebView webView = getCurrentWebView();
        Tab tab = getCurrentTab();
        // The tab's loading flag is cleared directly as well, since stopping the web view may not
        // reach onPageFinished.
        if (webView != null) {
            webView.stopLoading();
        }
        if (tab != null) {
            tab.setLoading(false);
        }
        updateTitleBar();
    }

    public void stopLoading(boolean updateUi) {
        stopLoading();
    }

    public void reload() {
        BoatWebView webView = getCurrentWebView();
        // On the home page reload means re-reading the speed dials instead of reloading a web
        // view.
        if (webView != null && !isHomeShowing()) {
            webView.reload();
        } else if (isHomeShowing()) {
            homeView.refreshSpeedials();
        }
    }

    public void reloadPage() {
        reload();
    }

    public String getCurrentUrl() {
        Tab tab = getCurrentTab();
        // The home page has no URL here; callers such as openUrlInput and the title bar get null.
        if (tab == null || tab.isHomePage()) {
            return null;
        }
        BoatWebView webView = tab.getTopWebView();
        String url = webView == null ? null : webView.getUrl();
        // The web view's live URL is preferred; the tab's stored URL (set in onPageStarted) covers
        // a missing web view or one with no URL yet.
        return url != null ? url : tab.getUrl();
    }

    public String getCurrentTitle() {
        Tab tab = getCurrentTab();
        if (tab == null || tab.isHomePage()) {
            return getString(R.string.gallery_default_title);
        }
        String title = tab.getTitle();
        // A page without a title falls back to its URL, which may itself be null.
        return TextUtils.isEmpty(title) ? getCurrentUrl() : title;
    }

    public boolean isPrivateBrowsing() {
        return BrowserSettings.getInstance().isPrivateMode();
    }

    /** Title bar text, progress and reload button, bookmark star and toolbar for the current tab. */
    void updateTitleBar() {
        Tab tab = getCurrentTab();
        // When home is false, isHomeShowing has already ruled out a null tab, so the else branch
        // can use tab directly.
        boolean home = isHomeShowing();
        if (home) {
            fakeTitlebar.setUrlAndTitle(getString(R.string.gallery_default_title), null);
            fakeTitlebar.setProgress(100);
        } else {
            // A null title shows the loading text while the page loads.
            String title = tab.getTitle();
            // While loading, an empty title stays empty so the title bar shows its loading text;
            // after loading, the URL stands in for a missing title.
            if (TextUtils.isEmpty(title) && !tab.isLoading()) {
                title = getCurrentUrl();
            }
            fakeTitlebar.setUrlAndTitle(title, getCurrentUrl());
            // The bar shows the tab's stored progress only while loading, else it is full at 100.
            fakeTitlebar.setProgress(tab.isLoading() ? tab.getProgress() : 100);
        }
        // The right-hand drawable follows the loading state, switching between stop and reload.
        fakeTitlebar.setDrawableRight(isLoading());
        fakeTitlebar.setBg(home);
        // The title bar's new-tab button reflects the tab limit at each update.
        fakeTitlebar.setCanCreateNew(tabControl.canAddTab());
        fakeTitlebar.refreshBookmark();
        toolbar.refreshNavigation(home ? null : getCurrentWebView());
    }

    // ---------------------------------------------------------------- page callbacks

    private class TabWebViewClient extends WebViewClient {
        private final Tab tab;

        TabWebViewClient(Tab tab) {
            this.tab = tab;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("boat://")) {
                BookmarkContract.openBoatLink(BrowserActivity.this, url);
                return true;
            }
            int choice = -1;
            // Choice 0 is used for store links, 1 for YouTube watch pages and 2 for geo: or Google
            // Maps links; any match opens the choice dialog instead of loading the page.
            if (url.startsWith("market://") || url.contains("play.google.com/store/apps")) {
                choice = 0;
            } else if (url.contains("youtube.com/watch")) {
                choice = 1;
            } else if (url.startsWith("geo:") || url.contains("maps.google.")) {
                choice = 2;
            }
            if (choice >= 0) {
                ActionChoiceDialog dialog = new ActionChoiceDialog(BrowserActivity.this, url);
                // The dialog is shown before setChoice, so the choice is applied to a dialog whose
                // views already exist.
                dialog.show();
                dialog.setChoice(choice, url);
                return true;
            }
            if (url.startsWith("mailto:")) {
                try {
                    // mailto: links are turned into an intent, limited to browsable handlers, with
                    // any explicit component cleared so the link cannot name a specific app.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.warn("browser", "no activity for " + url);
                }
                // The link is consumed even when no app handles it, so the web view never tries to
                // load a mailto: URL.
                return true;
            }
            // False lets the WebView load every other URL itself.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A small starting progress of 10 makes the bar visible at once; the chrome client
            // raises it as the page arrives.
            tab.setLoading(true);
            tab.setProgress(10);
            tab.setUrl(url);
            // The title is cleared so the previous page's title does not stay shown;
            // updateTitleBar then shows the loading text until onReceivedTitle fills it.
            tab.setTitle(null);
            if (tab == getCurrentTab()) {
                updateTitleBar();
                menuView.onPageStarted(view);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            tab.setLoading(false);
            tab.setProgress(100);
            if (tab == getCurrentTab()) {
                updateTitleBar();
                menuView.onPageFinished(view);
            }
            // Cookies set by the finished page are flushed to storage through the sync manager
            // created in onCreate.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // The internal home page is kept out of history.
            if (UrlUtils.isHomeViewUrl(url)) {
                return;
            }
            BookmarkContract.updateVisitedHistory(getContentResolver(), url, true);
            String originalUrl = view.getOriginalUrl();
            // When the web view's original URL differs from the final one (ignoring case), the
            // redirect from original to final is also recorded in history.
            if (originalUrl != null && !originalUrl.equalsIgnoreCase(url)) {
                BookmarkContract.updateHistoryJumpUrl(getContentResolver(), originalUrl, url, true);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            if (!BrowserSettings.getInstance().isShowSecurityWarnings()) {
                handler.proceed();
                return;
            }
            DialogParams params = new DialogParams();
            params.title = getText(R.string.security_warning);
            params.message = getText(R.string.ssl_untrusted);
            params.leftEnabled = true;
            params.leftText = getText(R.string.ssl_continue);
            params.leftListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.proceed();
                }
            };
            params.rightEnabled = true;
            params.rightText = getText(R.string.cancel);
            params.rightListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.cancel();
                }
            };
            // If the dialog cannot be shown because the activity is finishing, the request is
            // cancelled so the handler is not left waiting.
            if (!showPopupDialog(params)) {
                handler.cancel();
            }
        }
    }

    private class TabChromeClient extends WebChromeClient {
        private final Tab tab;

        TabChromeClient(Tab tab) {
            this.tab = tab;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress is stored on the tab even for background tabs, so switching to one shows
            // its real progress; the bar changes only for the current, visible page.
            tab.setProgress(newProgress);
            if (tab == getCurrentTab() && !isHomeShowing()) {
                fakeTitlebar.setProgress(newProgress);
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                Message resultMsg) {
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(tab.openSubWebView());
            // The new sub web view is handed back through the transport and the message is sent so
            // the page that asked receives it; returning true tells the WebView that a window was
            // created.
            resultMsg.sendToTarget();
            if (tab == getCurrentTab()) {
                showTabContent();
            }
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Only this tab's own sub web view is closed; a close request for any other window is
            // ignored.
            if (window == tab.getSubWebView()) {
                tab.closeSubWebView();
                if (tab == getCurrentTab()) {
                    showTabContent();
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            tab.setTitle(title);
            if (tab == getCurrentTab() && !isHomeShowing()) {
                fakeTitlebar.setUrlAndTitle(title, tab.getUrl());
            }
            // the page's history row (not a bookmark's) takes the title, as in a floating window
            Cursor c = TextUtils.isEmpty(view.getUrl()) ? null
                    : BookmarkContract.queryHistory(getContentResolver(), view.getUrl());
            // Column 0 is the row's _id used for the update and column 3 is compared against 1;
            // rows where it is 1 keep their own title.
            if (c != null && c.moveToFirst() && c.getInt(3) != 1) {
                ContentValues values = new ContentValues();
                values.put("title", title);
                getContentResolver().update(BookmarkContract.CONTENT_URI, values, "_id = ?",
                        new String[] { String.valueOf(c.getLong(0)) });
            }
            // The cursor is closed on every path where one was opened, including when it has no
            // rows.
            if (c != null) {
                c.close();
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Alerts and confirms share one dialog; confirm adds the Cancel button.
            return showJsDialog(message, result, false);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            return showJsDialog(message, result, true);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            // The prompt is a view in the main layout, found by id each time it is needed; it
            // holds the callback until the user answers.
            GeolocationPermissionsPrompt prompt = (GeolocationPermissionsPrompt) findViewById(
                    R.id.geolocation_permissions_prompt);
            prompt.show(origin, callback);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            ((GeolocationPermissionsPrompt) findViewById(R.id.geolocation_permissions_prompt)).hide();
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Quota decisions are handed to WebStorageQuotaManager, which answers through
            // quotaUpdater.
            quotaManager.onExceededDatabaseQuota(url,
                    databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        }

        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
                WebStorage.QuotaUpdater quotaUpdater) {
            quotaManager.onReachedMaxAppCacheSize(
                    requiredStorage, quota, quotaUpdater);
        }
    }

    private boolean showJsDialog(String message, final JsResult result, boolean confirm) {
        DialogParams params = new DialogParams();
        // The title differs by kind: a confirm uses the form resubmit label, an alert the warning
        // text.
        params.title = getText(confirm ? R.string.browserFrameFormResubmitLabel : R.string.warning);
        params.message = message;
        params.leftEnabled = true;
        params.leftText = getText(R.string.ok);
        params.leftListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result.confirm();
            }
        };
        // For an alert the right button is disabled, leaving OK as the only button.
        params.rightEnabled = confirm;
        params.rightText = getText(R.string.cancel);
        // Dismissing the dialog without a button cancels the result, so the page's script is not
        // left waiting.
        params.cancelListener = new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface dialog) {
                result.cancel();
            }
        };
        params.rightListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result.cancel();
            }
        };
        // False is returned when the activity is finishing, and the WebView then handles the
        // dialog itself.
        return showPopupDialog(params);
    }

    // ---------------------------------------------------------------- home view

    public HomeView getHomeView() {
        return homeView;
    }

    /** SpeedialGridView reports its column count to the home page. */
    public HomeView getSpeedialAdapter() {
        return homeView;
    }

    public boolean isHomeShowing() {
        Tab tab = getCurrentTab();
        // True with no current tab, a tab flagged as home, or a tab without a web view.
        return tab == null || tab.isHomePage() || tab.getTopWebView() == null;
    }

    public boolean isInHomeView() {
        return isHomeShowing();
    }

    public boolean isWebPageShown() {
        return !isHomeShowing();
    }

    public void sendMessageDelayed(int what, int arg1, int arg2, Object obj, long delayMillis) {
        // Used with MSG_LOAD_SPEEDIALS to load speed dials after a delay; removeMessages drops a
        // pending request of that kind.
        handler.sendMessageDelayed(handler.obtainMessage(what, arg1, arg2, obj), delayMillis);
    }

    public void removeMessages(int what) {
        handler.removeMessages(what);
    }

    public View getMainView() {
        return mainView;
    }

    public int getSidePadding() {
        return getHorizontalPadding();
    }

    @Override
    public boolean isLandscape() {
        return super.isLandscape();
    }

    public void onHomeViewTouchMoved() {
        hideMenu(true);
    }

    public void onSpeedialTouchMoved() {
        hideMenu(true);
    }

    public void setTouchActive(boolean active) {
        gestureOverlay.setViewTouched(active);
    }

    public void setTouchHandled(boolean handled) {
        gestureOverlay.setViewTouched(handled);
    }

    public void onSpeedialTouchEvent(MotionEvent ev) {
        handleWebViewTouch(ev);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        SpeedialItem item = homeView.getContextMenuItem(menuInfo);
        if (item == null || item.isAddItem()) {
            return;
        }
        getMenuInflater().inflate(R.menu.speedial_context, menu);
        menu.setHeaderTitle(item.getTitle());
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        SpeedialItem item = homeView.getContextMenuItem(menuItem.getMenuInfo());
        if (item == null) {
            return false;
        }
        switch (menuItem.getItemId()) {
        case R.id.sd_open:
            loadUrl(getCurrentTab(), AppUtils.fixUrl(this, item.getUrl()));
            return true;
        case R.id.sd_edit:
            homeView.editSpeedial(item);
            return true;
        case R.id.sd_delete:
            homeView.removeSpeedialItem(item);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    // ---------------------------------------------------------------- title bar

    public View getTitleBar() {
        return fakeTitlebar;
    }

    /** The title bar sits above the page (API 16 and up embed none in the web view). */
    public void onTitleBarNotEmbedded() {
        // The bar is moved into the slot above the page only once; after that the parent test is
        // false and nothing changes.
        if (fakeTitlebar.getParent() != titleSlot) {
            if (fakeTitlebar.getParent() != null) {
                ((ViewGroup) fakeTitlebar.getParent()).removeView(fakeTitlebar);
            }
            titleSlot.addView(fakeTitlebar, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public int getTopBarHeight() {
        // The top bar counts in the layout only once it sits in titleSlot; before that it reports
        // 0 height.
        return fakeTitlebar.getParent() == titleSlot ? fakeTitlebar.getHeight() : 0;
    }

    public int getBottomBarHeight() {
        return toolbar.getToolbarHeight();
    }

    public int getTitleBarHeight() {
        return fakeTitlebar.getHeight();
    }

    /** 0: the title bar shows above the page. */
    public int getTitleBarState(WebView view) {
        // 1 is returned when the bar is hidden.
        return fakeTitlebar.isTitlebarShown() ? 0 : 1;
    }

    public boolean isTitleBarFloating() {
        return false;
    }

    public boolean isTitleBarFixed() {
        return false;
    }

    public void setPageUrlShown(boolean shown) {
    }

    public void openUrlInput() {
        showTitleBarDialog(true, getCurrentUrl());
    }

    public void openSearch() {
        showTitleBarDialog(false, "");
    }

    private void showTitleBarDialog(boolean urlMode, String text) {
        hideMenu(false);
        if (titleBarDialog == null) {
            titleBarDialog = new TitleBarDialog(this);
        }
        // The dialog is created on first use and reused; it is refreshed on each show for whether
        // the home page is current.
        titleBarDialog.show();
        titleBarDialog.updatePanel(isHomeShowing());
        // URL mode is given the page URL, search mode an empty text; a null URL from the home page
        // becomes empty text.
        titleBarDialog.setInputText(urlMode, text == null ? "" : text);
    }

    /** While the title bar dialog edits, the title bar under it is hidden. */
    public void setTitleBarEditing(boolean editing, boolean animate) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the page under it
        // does not shift while editing.
        fakeTitlebar.setVisibility(editing ? View.INVISIBLE : View.VISIBLE);
    }

    public void onTitleBarEditDone() {
        if (titleBarDialog != null && titleBarDialog.isShowing()) {
            titleBarDialog.dismiss();
        }
    }

    /** A long press on the title bar copies the page's URL. */
    public void handleTitlebarLongClick(int which) {
        String url = getCurrentUrl();
        // The home page has no URL, so a long press there copies nothing and shows no toast.
        if (!TextUtils.isEmpty(url)) {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(url);
            showToast(R.string.url_copied, Toast.LENGTH_SHORT);
        }
    }

    public void onSearchEngineChanged() {
        titleBar.refreshTheme();
    }

    public void onDropDownShown() {
    }

    public void setRootLayoutHeight(int height) {
    }

    public int getPageIndicatorWidth() {
        return getScreenWidth();
    }

    // ---------------------------------------------------------------- web view touch and selection

    public void handleWebViewTouch(MotionEvent ev) {
        // With gestures off, touches from the page and the speed dials are not forwarded to the
        // gesture overlay.
        if (BrowserSettings.getInstance().isGestureEnabled()) {
            gestureOverlay.forwardTouchEvent(ev);
        }
    }

    private void onGesture(android.gesture.Gesture gesture) {
        if (!BrowserSettings.getInstance().isGestureEnabled()) {
            return;
        }
        // The stroke is matched against the library, the predictions are filtered, and only the
        // first remaining gesture's action runs.
        ArrayList<BoatGesture> found = GestureManager.filterPredictions(
                GestureManager.loadLibrary(this).recognize(gesture));
        if (!found.isEmpty()) {
            GestureManager.executeAction(this, found.get(0));
        }
    }

    public void setWebViewTouched(boolean touched) {
        gestureOverlay.setViewTouched(touched);
    }

    public void onWebViewDragged() {
        hideMenu(true);
    }

    public void onHistoryNavigation() {
        // Posting defers the toolbar refresh to a later pass of the main loop, after the current
        // event has been handled.
        handler.post(new Runnable() {
            @Override
            public void run() {
                toolbar.refreshNavigation(getCurrentWebView());
            }
        });
    }

    public void onFlingEdgeChanged(boolean atEdge) {
    }

    public boolean canResetFling() {
        return true;
    }

    public int getViewportWidth() {
        return webViewContainer.getWidth();
    }

    public int getViewportHeight() {
        return webViewContainer.getHeight();
    }

    public void showSelectionMenu() {
        BoatWebView webView = getCurrentWebView();
        if (webView == null) {
            return;
        }
        // The menu is created once, with the web view current at that time; setWebView rebinds it
        // to the current view on each show, so it follows tab switches.
        if (selectionMenu == null) {
            selectionMenu = new FloatingMenu(webView);
        }
        selectionMenu.setWebView(webView);
        selectionMenu.showAt(webView.getLastTouchX(), webView.getLastTouchY());
    }

    public void hideSelectionMenu() {
        if (selectionMenu != null) {
            selectionMenu.hide();
        }
    }

    public IconPopup getStartHandle() {
        // The selection handles are likewise created once; showStartHandle and showEndHandle
        // rebind them to the current web view before each show.
        if (startHandle == null) {
            startHandle = new IconPopup(getCurrentWebView(), R.drawable.ic_browser_select_handle_start);
        }
        return startHandle;
    }

    public IconPopup getEndHandle() {
        if (endHandle == null) {
            endHandle = new IconPopup(getCurrentWebView(), R.drawable.ic_browser_select_handle_end);
        }
        return endHandle;
    }

    public void showStartHandle(int x, int y) {
        // Rebinding before showAt keeps the handle attached to the page now shown, not the one it
        // was created with.
        getStartHandle().setWebView(getCurrentWebView());
        getStartHandle().showAt(x, y);
    }

    public void showEndHandle(int x, int y) {
        getEndHandle().setWebView(getCurrentWebView());
        getEndHandle().showAt(x, y);
    }

    public void moveStartHandle(int x, int y) {
        getStartHandle().updatePosition(x, y);
    }

    public void moveEndHandle(int x, int y) {
        getEndHandle().updatePosition(x, y);
    }

    public void hideStartHandle() {
        if (startHandle != null) {
            startHandle.dismiss();
        }
    }

    public void hideEndHandle() {
        if (endHandle != null) {
            endHandle.dismiss();
        }
    }

    public boolean shouldDisableCopy() {
        return isHomeShowing();
    }

    /** Starts text selection on the page; the selection menu copies it. */
    public void copyText(boolean fromMenu) {
        hideMenu(false);
        BoatWebView webView = getCurrentWebView();
        // Selection starts only on a web page; on the home page the call only closes the menu.
        if (webView != null && !isHomeShowing()) {
            webView.startTextSelection();
        }
    }

    // ---------------------------------------------------------------- menu, toolbar, screens

    public boolean isMenuShowing() {
        return menuView.isShowing();
    }

    public void showMenu(boolean animate) {
        // The menu stays closed while the tab list is open; its items are refreshed before each
        // show so they match the current page.
        if (!tabList.isShowing()) {
            menuView.updateMenuItems();
            menuView.show();
        }
    }

    public void hideMenu(boolean animate) {
        // The null check covers calls made before onCreate has bound the views.
        if (menuView != null && menuView.isShowing()) {
            menuView.hide();
        }
    }

    public boolean isToolbarAutoShow() {
        return false;
    }

    public void sharePage() {
        CurrentPageDialog dialog = new CurrentPageDialog(this);
        // On the home page the share dialog gets no web view.
        dialog.setWebView(isHomeShowing() ? null : getCurrentWebView());
        dialog.show();
    }

    public void showBookmarks() {
        openBookmarksPage(true);
    }

    public void showHistory() {
        openBookmarksPage(false);
    }

    public void openHistory() {
        showHistory();
    }

    private void openBookmarksPage(boolean bookmarks) {
        Intent intent = new Intent(this, DFBookmarksPage.class);
        // The bookmarks page is told which list to open, whether it may offer a new tab, and the
        // current page's URL and title; its result arrives in onActivityResult under
        // REQUEST_BOOKMARKS.
        intent.putExtra("show_bookmark", bookmarks);
        intent.putExtra("can_create_new_tab", tabControl.canAddTab());
        intent.putExtra("url", getCurrentUrl());
        intent.putExtra("title", getCurrentTitle());
        startActivityForResult(intent, REQUEST_BOOKMARKS);
    }

    public void openDownloads(Uri uri) {
        Intent intent = new Intent(this, DFDownloadPage.class);
        intent.setData(uri);
        startActivity(intent);
    }

    public void showDownloads(Uri uri) {
        openDownloads(uri);
    }

    public void openSettings(String key, String extra) {
        Intent intent = new Intent(this, DFPreferencesPage.class);
        // Null key or extra are left out of the intent, so the preferences page opens at its
        // default.
        if (key != null) {
            intent.putExtra("key", key);
        }
        if (extra != null) {
            intent.putExtra("url", extra);
        }
        startActivityForResult(intent, REQUEST_SETTINGS);
    }

    public void openPreferences(String key, String extra) {
        openSettings(key, extra);
    }

    public void openThemes() {
        startActivity(new Intent(this, ThemeActivity.class));
    }

    public void showThemes() {
        openThemes();
    }

    public void showFindDialog() {
        BoatWebView webView = getCurrentWebView();
        if (webView == null || isHomeShowing()) {
            return;
        }
        FindDialog dialog = new FindDialog(this);
        dialog.setWebView(webView);
        dialog.show();
    }

    public void showFind() {
        showFindDialog();
    }

    public void showHelp(int page) {
        new WhatsNewDialog(this).show();
    }

    /** The page (or the home page) drawn to a PNG file, opened in CropImageActivity. */
    public void takeScreenshot() {
        hideMenu(false);
        // The home view is captured on the home page, otherwise the current web view.
        View view = isHomeShowing() ? homeView : getCurrentWebView();
        // A view not yet laid out has width or height 0, so the screen size is used instead.
        int width = view.getWidth() > 0 ? view.getWidth() : getScreenWidth();
        int height = view.getHeight() > 0 ? view.getHeight() : getScreenHeight();
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // The file name is fixed, so each screenshot overwrites the previous one in the cache
            // directory.
            File file = new File(getCacheDir(), "screenshot.png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            bitmap.recycle();
            Intent intent = new Intent(this, CropImageActivity.class);
            intent.setData(Uri.fromFile(file));
            intent.putExtra("orientation", isLandscape());
            intent.putExtra("fullscreen", isFullScreen());
            startActivity(intent);
        } catch (Exception e) {
            Logger.error("browser", "screenshot failed", e);
        } catch (OutOfMemoryError e) {
            Logger.error("browser", "screenshot failed", e);
        }
    }

    public boolean isFullScreen() {
        return BrowserSettings.getInstance().isFullscreen();
    }

    public boolean isFullScreenEnabled() {
        return isFullScreen();
    }

    public boolean isFullScreenShowing() {
        return isFullScreen();
    }

    public void enterFullScreen(boolean animate) {
        setFullScreen(true, animate);
    }

    public void exitFullScreen(boolean animate) {
        setFullScreen(false, animate);
    }

    public void setFullScreen(boolean fullScreen, boolean animate) {
        // The setting is saved first, then the window flags are re-applied from it and the menu is
        // refreshed to show the new state.
        BrowserSettings.getInstance().setFullscreen(this, fullScreen);
        // applyWindowFlags reads the saved setting, so it must run after setFullscreen.
        applyWindowFlags(this);
        menuView.updateMenuItems();
    }

    /** Switches day and night brightness; entering night shows the night level's slider unless quiet. */
    public void toggleNightMode(boolean quiet) {
        BrowserSettings settings = BrowserSettings.getInstance();
        // Flips day and night, then applies the brightness stored for the new mode.
        settings.setDayMode(this, !settings.isDayMode());
        BrowserSettings.applyBrightness(this);
        menuView.updateMenuItems();
        // The brightness dialog shows only on entering night mode and only when not quiet.
        if (!quiet && !settings.isDayMode()) {
            new BrightnessDialog(this).show();
        }
    }

    public void setBrightness(float brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window takes 0 to 1 here, or a negative value to follow the system brightness.
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

    public void savePreference(String key, String value) {
        // The homepage key goes through BrowserSettings so its state is updated; every other key
        // is written straight to the default preferences.
        if ("homepage".equals(key)) {
            BrowserSettings.getInstance().setHomepage(this, value, false);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // commit writes synchronously on the calling thread.
            prefs.edit().putString(key, value).commit();
        }
    }

    public void openFloatingTab() {
        String url = getCurrentUrl();
        // The home page has no URL, so the floating tab then opens with a null Uri.
        FloatingService.openFloatingTab(this, url == null ? null : Uri.parse(url), null);
    }

    /** Saves the page as a web archive in the download folder. */
    public void savePageToSd(String title, String url) {
        BoatWebView webView = getCurrentWebView();
        if (webView == null) {
            return;
        }
        // Characters that file names cannot contain are replaced by underscores; for example "a/b:
        // c" becomes "a_b_ c", and an empty title gives "page".
        String name = TextUtils.isEmpty(title) ? "page" : title.replaceAll("[\\\\/:*?\"<>|]", "_");
        File dir = new File(BrowserSettings.getInstance().getDownloadDir());
        dir.mkdirs();
        // The archive goes to the configured download folder with an .mht extension; a page of the
        // same name overwrites the earlier file.
        final String path = new File(dir, name + ".mht").getAbsolutePath();
        webView.saveWebArchive(path, false, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // saveWebArchive reports the saved file name or null on failure; the toast adds
                // the name only on success.
                showToast(getString(value != null ? R.string.page_saved : R.string.page_save_failed)
                        + (value != null ? ": " + value : ""), Toast.LENGTH_LONG);
            }
        });
    }

    public void showMessage(int resId, int kind) {
        // Kind 1 gives a long toast, any other kind a short one.
        showToast(resId, kind == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public void showToast(int resId, int duration) {
        Toast.makeText(this, resId, duration).show();
    }

    public void showToast(String text, int duration) {
        Toast.makeText(this, text, duration).show();
    }

    public boolean showPopupDialog(DialogParams params) {
        // Nothing is shown while the activity is finishing; callers such as the SSL and script
        // handlers use the false result to cancel.
        if (isFinishing()) {
            return false;
        }
        // Only one popup dialog exists at a time; a new one first dismisses the previous.
        dismissPopupDialog();
        popupDialog = new PopupDialog(this, params);
        popupDialog.show();
        return true;
    }

    public void dismissPopupDialog() {
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }
        // Cleared even when the dialog was already closed, so the field never keeps a stale
        // dialog.
        popupDialog = null;
    }

    public void onPopupDialogClosed() {
        // Called when a dialog closes by itself, so dismissPopupDialog later does not act on it.
        popupDialog = null;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public boolean isExiting() {
        return exiting;
    }

    public void showExitDialog() {
        DialogParams params = new DialogParams();
        params.title = getText(R.string.exit);
        params.message = getText(R.string.exit_confirm);
        params.leftEnabled = true;
        params.leftText = getText(R.string.ok);
        params.leftListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        };
        params.rightEnabled = true;
        params.rightText = getText(R.string.cancel);
        showPopupDialog(params);
    }

    public void showExitConfirm() {
        showExitDialog();
    }

    /** Leaves the browser: the exit ad when due, then the browser's part of the process stops. */
    public void exit() {
        // The exiting flag is set before anything else so code run during finish sees it.
        exiting = true;
        hideMenu(false);
        if (adsManager != null) {
            // The ad manager decides whether an exit interstitial is shown; finish and the browser
            // stop follow right after.
            adsManager.showInterstitial("exit");
        }
        // finish runs before ExitHelper.stopBrowser, pairing with ExitHelper.startBrowser in
        // onCreate.
        finish();
        ExitHelper.stopBrowser(this);
    }

    public void exitBrowser() {
        exit();
    }

    // ---------------------------------------------------------------- activity

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the main menu and is consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isMenuShowing()) {
                hideMenu(true);
            } else {
                showMenu(true);
            }
            return true;
        }
        // Volume keys scroll the page when the setting (choice 1) says so.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && BrowserSettings.getInstance().getVolSettings() == 1 && !isHomeShowing()) {
            // The volume keys page up or down on a web page only when the volume setting is 1; on
            // the home page they keep their normal role.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                getCurrentWebView().pageUp(false);
            } else {
                getCurrentWebView().pageDown(false);
            }
            // Returning true consumes the key, so the volume does not change as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back works through these steps in order, stopping at the first that applies: close the
        // menu, close the tab list, go back in page history, close a sub window, return to the
        // home page, and finally prompt or exit.
        if (isMenuShowing()) {
            hideMenu(true);
            return;
        }
        if (tabList.isShowing()) {
            hideTabList();
            return;
        }
        BoatWebView webView = getCurrentWebView();
        // Page history is tried before closing a sub window, so a sub window first walks back its
        // own pages.
        if (!isHomeShowing() && webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        if (!isHomeShowing() && getCurrentTab().getSubWebView() != null) {
            getCurrentTab().closeSubWebView();
            showTabContent();
            return;
        }
        // With no history left, the tab returns to the home page instead of closing.
        if (!isHomeShowing()) {
            getCurrentTab().setHomePage(true);
            showTabContent();
            return;
        }
        // Only on the home page does back leave the app, with a confirmation when the setting asks
        // for it.
        if (BrowserSettings.getInstance().isPromptWhenExit()) {
            showExitDialog();
        } else {
            exit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_SPEEDIAL:
            homeView.refreshSpeedials();
            break;
        case REQUEST_BOOKMARKS:
            if (resultCode == RESULT_OK && data != null) {
                // The bookmarks page returns the chosen URL as the intent's action; "new_window"
                // opens it in a new tab, otherwise it loads in the current one.
                String url = data.getAction();
                if (!TextUtils.isEmpty(url)) {
                    if (data.getBooleanExtra("new_window", false)) {
                        openTab(url);
                    } else {
                        loadUrl(getCurrentTab(), url);
                    }
                }
            }
            // Cleared history means the home page may show removed entries, so it is redrawn; this
            // is checked whatever the result code.
            if (data != null && data.getBooleanExtra("history_cleared", false)) {
                homeView.onShow();
            }
            updateTitleBar();
            break;
        case REQUEST_SETTINGS:
            if (data != null && data.getBooleanExtra("history_cleared", false)) {
                homeView.onShow();
            }
            // A settings change that needs a refresh reloads only a real page, never the home
            // page.
            if (resultCode == RESULT_OK && data != null
                    && data.getBooleanExtra("need_refresh", false) && !isHomeShowing()) {
                reload();
            }
            // Window flags are re-applied after settings because full screen may have changed
            // there.
            applyWindowFlags(this);
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The home layout and toolbar are rebuilt for the new size or orientation.
        homeView.updateLayout();
        toolbar.refreshLayout();
    }

    @Override
    public void onTabChanged(Theme theme) {
        // A theme change is pushed to each themed part: title bar, toolbar icons, home page and
        // menu.
        fakeTitlebar.applyTheme();
        toolbar.updateIcons();
        homeView.updateTheme();
        menuView.applyTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The background flag is cleared first, then the gesture trail, home page and current web
        // view are resumed.
        inBackground = false;
        gestureOverlay.setGestureVisible(BrowserSettings.getInstance().isGestureTrail());
        homeView.onResume();
        BoatWebView webView = getCurrentWebView();
        if (webView != null) {
            webView.onResume();
        }
        // The current web view, or null on a tab without one, is passed to BrowserHelper on resume
        // as on pause.
        BrowserHelper.activateBrowser(webView);
    }

    @Override
    protected void onPause() {
        // The flag is set before pausing the views and super.onPause runs last, mirroring
        // onResume.
        inBackground = true;
        homeView.onPause();
        BoatWebView webView = getCurrentWebView();
        if (webView != null) {
            webView.onPause();
        }
        BrowserHelper.deactivateBrowser(webView);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The pending speed dial load is dropped first so it cannot run against a destroyed home
        // view.
        handler.removeMessages(MSG_LOAD_SPEEDIALS);
        dismissPopupDialog();
        homeView.onDestroy();
        // Tab 0 is removed until the controller reports no tabs.
        while (tabControl.getTabCount() > 0) {
            tabControl.removeTab(tabControl.getTab(0));
        }
        // BrowserSettings is detached from the tab controller so it holds no reference to this
        // activity's tabs once it is destroyed.
        BrowserSettings.getInstance().setTabManager(null);
        if (adsManager != null) {
            adsManager.cleanUp();
        }
        super.onDestroy();
    }
}
