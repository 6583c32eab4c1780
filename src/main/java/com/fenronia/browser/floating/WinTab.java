/*
 * Runs one floating browser tab. It builds a WebView, a title bar, a drop-down menu, list and
 * settings panels and a home view, and swaps them in and out of the window's body container. One
 * windowMode integer is shared by the listeners and key handlers, which read and rewrite it before
 * calling titleBarView.switchMode. Title bar touches go through a Handler whose delayed messages
 * tell taps, double taps and window drags apart. Actions that need focus wait in pendingMessage
 * until flushPendingMessage sends them. init must follow the constructor before other calls, and
 * destroyWebView turns the web-dependent methods into no-ops.
 */
package com.fenronia.browser.floating;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenronia.browser.Browser;
import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.browser.BrowserHelper;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.util.UrlUtils;
import com.fenronia.browser.util.WebPatterns;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WinTab {

    /**
     * Owner of the floating window. It is the Context for views, dialogs, intents and resources,
     * and it moves focus between windows.
     */
    private StandOutWindow window;
    /**
     * View of the floating window. It supplies the id, the layout params, the drag and resize
     * touch state, and the R.id.body container that the tab fills.
     */
    private FloatingHost windowView;
    
    /**
     * Null before init and after destroyWebView, so nearly every method checks it before using it.
     */
    private WebView webView;
    /**
     * Kept as a field so the refresh menu item can call onPageFinished directly after it stops a
     * load.
     */
    private WinWebViewClient webViewClient;
    private TitleBar titleBarView;
    /**
     * Drop-down menu whose back, forward and refresh icons are refreshed on page events even when
     * it is not open.
     */
    private DropDownMenu navigationBar;
    /**
     * Shared list panel, used for bookmarks (mode 2), history (mode 3) and speed dial (mode 4).
     */
    private ListPanel favoritesList;
    /**
     * Settings panel shown in mode 5.
     */
    private SettingsPanel homeHelper;
    /**
     * Created by the first guide that is shown and reused after that.
     */
    private GuideOverlay guideView;
    /**
     * Built once in init and swapped with webView inside the body container whenever the home page
     * is current.
     */
    private ScrollView homeView;
    
    /**
     * Message held while the window is being focused. flushPendingMessage sends it, and a later
     * icon tap that needs focus replaces it.
     */
    private Message pendingMessage;
    /**
     * True from a page start or loadInput until onPageFinished. It decides whether the refresh
     * item stops the load or reloads the page.
     */
    private boolean loading = false;
    /**
     * Current screen of the tab: 0 page or home, 1 URL entry in the title bar, 2 bookmarks, 3
     * history, 4 speed dial, 5 settings panel, 6 initial guide, 7 auto-hide guide, 8 corner guide.
     */
    private int windowMode = 0;
    /**
     * Tracks whether webView.onPause was the last call made, so pause and resume act only when the
     * state really changes.
     */
    private boolean paused;
    
    /**
     * Padding of the padded window background. It is static, so the first tab reads it and every
     * tab shares it.
     */
    static int paddingTop;
    static int paddingBottom;
    static int paddingLeft;
    static int paddingRight;
    
    /**
     * Smallest vertical drag, in pixels, that counts as an auto-hide gesture. It is 20 dp, so 30
     * px at density 1.5.
     */
    static int dragThreshold;
    
    /**
     * Title reported by onReceivedTitle for the current page. It is cleared when a load starts, so
     * getTabTitle then falls back to the WebView title or the URL.
     */
    private String pageTitle;
    
    /**
     * Only stores the two owners; init must run before the tab is used.
     */
    public WinTab(StandOutWindow window, FloatingHost windowView) {
        this.window = window;
        this.windowView = windowView;
    }
    
    /**
     * Builds the views in the order they depend on each other. The title bar must exist before
     * applyPreferences calls forceShow on it, and webView must exist before its clients are set.
     * The guide checks come last and post their work through the handler, so a guide appears on a
     * later pass of the main loop, not inside init.
     */
    public void init(View rootView) {
        initDefaults();
        
        titleBarView = new TitleBar(rootView,
                new TitleBarTouchListener(), new TitleBarIconTouchListener(),
                new EditorActionListener(), new FocusChangeListener(),
                new UrlInputListener());
        
        navigationBar = new DropDownMenu(windowView);
        favoritesList = new ListPanel(windowView);
        homeHelper = new SettingsPanel(windowView);
        homeView = createHomeView();
        
        webView = createWebView();
        webViewClient = new WinWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WinWebChromeClient());
        webView.setDownloadListener(new DownloadHandler());
        
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(window);
        applyPreferences(preferences);
        
        BrowserSettings settings = BrowserSettings.getInstance();
        // On the first tab ever, the trial start time is recorded and the corner guide is turned
        // off, so only the swipe guide appears. Otherwise the corner guide appears at most once,
        // because its flag is cleared before the message is posted.
        if (settings.isFloatingTrialNotStarted()) {
            settings.setFloatingTrialStart(window, System.currentTimeMillis());
            
            settings.setFloatingCornerGuide(window, false);
            handler.sendEmptyMessageDelayed(MSG_SHOW_SWIPE_GUIDE, 50);
        } else if (settings.isFloatingCornerGuide()) {
            settings.setFloatingCornerGuide(window, false);
            handler.sendEmptyMessageDelayed(MSG_SHOW_CORNER_GUIDE, 50);
        }
    }
    
    /**
     * Fills the static values on first use, treating 0 as not yet set. If the drawable's left
     * padding is itself 0, the lookup runs again on every init.
     */
    private void initDefaults() {
        if (dragThreshold == 0) {
            // At density 2.0 this gives 40 px.
            dragThreshold = (int) (StandOutWindow.density * 20);
        }
        
        if (paddingLeft == 0) {
            Drawable bgDrawable = window.getResources().getDrawable(
                    R.drawable.bg_floatingtab_window_withpadding_nor);
            Rect rect = new Rect();
            bgDrawable.getPadding(rect);
            paddingTop = rect.top;
            paddingLeft = rect.left;
            paddingRight = rect.right;
            paddingBottom = rect.bottom;
        }
    }
    
    /**
     * Reads the auto-hide flag from BrowserSettings; the passed preferences object is not
     * consulted. With auto-hide on, the WebView gets AutoHideTouchListener, so vertical drags hide
     * or show the title bar. With it off, the listener is removed and the bar is forced visible so
     * it cannot stay hidden from an earlier setting.
     */
    public void applyPreferences(SharedPreferences preferences) {
        BrowserSettings settings = BrowserSettings.getInstance();
        if (settings.isFloatingAutoHideTitlebar()) {
            if (webView != null) {
                ((FloatingWebView) webView).setCustomizedTouchListener(new AutoHideTouchListener());
            }
        } else {
            if (webView != null) {
                ((FloatingWebView) webView).setCustomizedTouchListener(null);
            }
            titleBarView.forceShow();
        }
    }
    
    /**
     * Pauses the WebView, detaches it from its parent and clears every callback, so no listener of
     * this tab fires on a destroyed view. It then destroys the WebView and nulls the field. A
     * second call does nothing.
     */
    public void destroyWebView() {
        if (webView != null) {
            pauseWebView();
            FrameLayout parentView = (FrameLayout) webView.getParent();
            if (parentView != null) {
                parentView.removeView(webView);
            }
            
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.setDownloadListener(null);
            ((FloatingWebView) webView).setCustomizedTouchListener(null);
            webView.destroy();
            webView = null;
        }
    }
    
    /**
     * Message codes for the handler below; they only need to differ from one another.
     * CHECK_FOR_TAP and REQUEST_FOCUS do nothing but log when handled. They serve as timers whose
     * presence is tested with hasMessages.
     */
    private static final int MSG_REQUEST_FOCUS = 3202, MSG_TITLEBAR_CHECK_FOR_TAP = 3201, MSG_TITLEBAR_DOUBLE_TAP = 3203;
    private static final int MSG_TITLEBAR_ICON_CHECK_FOR_TAP = 3204, MSG_MAXIMIZE = 3207, MSG_MENU = 3205;
    private static final int MSG_SEARCH = 3206, MSG_SHOW_SWIPE_GUIDE = 3208, MSG_SHOW_CORNER_GUIDE = 3209;
    /**
     * Built with the no-argument constructor, so its messages run on the looper of the thread that
     * creates WinTab. Its delayed messages carry the tap detection and the actions deferred until
     * focus is gained.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REQUEST_FOCUS:
            case MSG_TITLEBAR_CHECK_FOR_TAP:
                Logger.debug("wintab", "consume MSG_TITLEBAR_CHECK_FOR_TAP");
                break;
            case MSG_TITLEBAR_ICON_CHECK_FOR_TAP:
                Logger.debug("wintab", "consume MSG_TITLEBAR_ICON_CHECK_FOR_TAP");
                break;
            // Fires only when no second tap came within 250 ms of the first tap-up, so it is
            // handled as a single tap.
            case MSG_TITLEBAR_DOUBLE_TAP:
                onTitleBarClick(false);
                break;
            case MSG_MAXIMIZE:
                toggleMaximize();
                break;
            case MSG_MENU:
                onMenuButton();
                break;
            case MSG_SEARCH:
                onTitleBarClick(true);
                break;
            case MSG_SHOW_SWIPE_GUIDE:
                showSwipeGuide();
                break;
            case MSG_SHOW_CORNER_GUIDE:
                showCornerGuide();
                break;
            default:
                super.handleMessage(msg);
            }
        }
    };
    
    /**
     * Detects taps on the title bar. ACTION_DOWN posts a 200 ms timer, and a tap-up counts as a
     * tap only while that timer is still queued. Dragging the window or a cancel removes the
     * timer, so neither a drag nor a press longer than 200 ms counts. When the window is visible
     * but unfocused, REQUEST_FOCUS is posted instead, so that first touch never counts as a tap.
     */
    private void handleTitleBarTouch(MotionEvent event) {
        // Touches are ignored entirely while the bar is animating or hidden.
        if (titleBarView.isAnimating()) {
            Logger.debug("wintab", "on handle titlebar touch event, " +
                    "title bar is in animation, skip");
            return;
        }
        
        if (!titleBarView.isShown()) {
            Logger.debug("wintab", "on handle titlebar touch event, " +
                    "title is hidden, skip");
            return;
        }
        
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A timer still queued from an earlier DOWN means a stray second DOWN. It is logged,
            // and the old timer is kept.
            if (!handler.hasMessages(MSG_TITLEBAR_CHECK_FOR_TAP)
                    && !handler.hasMessages(MSG_REQUEST_FOCUS)) {
                boolean needRequestFocus = false;
                if (!StandOutWindow.isFocused(windowView.id)
                        && StandOutWindow.isShowing(windowView.id)) {
                    needRequestFocus = true;
                }
                
                if (needRequestFocus) {
                    handler.sendEmptyMessageDelayed(MSG_REQUEST_FOCUS, 200);
                } else {
                    handler.sendEmptyMessageDelayed(MSG_TITLEBAR_CHECK_FOR_TAP, 200);
                }
            } else {
                Logger.warn("wintab", "wired, has message " +
                        "MSG_TITLEBAR_CHECK_FOR_TAP/JUMPING, skip");
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (windowView.touchInfo.moving) { // on window drag, cancel pending msg
                handler.removeMessages(MSG_TITLEBAR_CHECK_FOR_TAP);
                handler.removeMessages(MSG_REQUEST_FOCUS);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            handler.removeMessages(MSG_TITLEBAR_CHECK_FOR_TAP);
            handler.removeMessages(MSG_REQUEST_FOCUS);
            break;
        // onTitleBarTapUp must run before the timers are removed, because it checks whether
        // CHECK_FOR_TAP is still queued.
        case MotionEvent.ACTION_UP:
            onTitleBarTapUp();
            handler.removeMessages(MSG_TITLEBAR_CHECK_FOR_TAP);
            handler.removeMessages(MSG_REQUEST_FOCUS);
            break;
        }
    }
    
    /**
     * Second half of the tap logic. The first tap-up posts DOUBLE_TAP with a 250 ms delay. A
     * second tap-up inside that time finds it queued, removes it and treats the pair as a double
     * tap. For example, taps at 0 ms and 180 ms make a double tap. Taps at 0 ms and 400 ms make
     * two single taps, since the first message fired at 250 ms.
     */
    private void onTitleBarTapUp() {
        if (handler.hasMessages(MSG_TITLEBAR_CHECK_FOR_TAP)) {
            if (handler.hasMessages(MSG_TITLEBAR_DOUBLE_TAP)) {
                handler.removeMessages(MSG_TITLEBAR_DOUBLE_TAP);
                onTitleBarDoubleClick();
            } else {
                handler.sendEmptyMessageDelayed(MSG_TITLEBAR_DOUBLE_TAP, 250);
            }
        } else {
            Logger.debug("wintab", "no msg " +
                    "MSG_TITLEBAR_CHECK_FOR_TAP");
        }
    }
    
    /**
     * Uses the same 200 ms timer scheme as the title bar, plus a pressed highlight that is cleared
     * on drag, cancel or release. Icons have no double tap.
     */
    private void handleTitleBarIconTouch(View view, MotionEvent event) {
        if (titleBarView.isAnimating()) {
            Logger.debug("wintab", "on handle titlebar icon touch event, " +
                    "title bar is in animation, skip");
            return;
        }
        
        if (!titleBarView.isShown()) {
            Logger.debug("wintab", "on handle titlebar icon touch event, " +
                    "title is hidden, skip");
            return;
        }
        
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!handler.hasMessages(MSG_TITLEBAR_ICON_CHECK_FOR_TAP)) {
                handler.sendEmptyMessageDelayed(MSG_TITLEBAR_ICON_CHECK_FOR_TAP, 200);
                view.setPressed(true);
            } else {
                Logger.warn("wintab", "wired, has message " +
                        "MSG_TITLEBAR_ICON_CHECK_FOR_TAP, skip");
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (windowView.touchInfo.moving) { // on window drag, cancel pending msg
                handler.removeMessages(MSG_TITLEBAR_ICON_CHECK_FOR_TAP);
                view.setPressed(false);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            handler.removeMessages(MSG_TITLEBAR_ICON_CHECK_FOR_TAP);
            view.setPressed(false);
            break;
        case MotionEvent.ACTION_UP:
            // As with the title bar, the tap is checked before the timer is removed.
            onTitleBarIconTap(view.getId());
            handler.removeMessages(MSG_TITLEBAR_ICON_CHECK_FOR_TAP);
            view.setPressed(false);
            break;
        }
    }
    
    private void onTitleBarIconTap(int iconId) {
        Logger.debug("wintab", "on titlebar icon touch up, id=" + iconId);
        
        if (handler.hasMessages(MSG_TITLEBAR_ICON_CHECK_FOR_TAP)) {
            Logger.debug("wintab", "click titlebar icon");
            dispatchIconAction(iconId);
        } else {
            Logger.warn("wintab", "MSG_TITLEBAR_ICON_CHECK_FOR_TAP " +
                    "NOT in the loop");
        }
    }
    
    /**
     * Menu and search need focus first. When the window is visible but unfocused, the action is
     * stored in pendingMessage and focus is requested, so it runs later through
     * flushPendingMessage. Maximize defers whenever the window is unfocused, visible or not.
     * Minimize and close act at once.
     */
    private void dispatchIconAction(int iconId) {
        StandOutWindow sow = window;
        
        switch (iconId) {
        case R.id.menuIV:
            if (!StandOutWindow.isFocused(windowView.id)
                    && StandOutWindow.isShowing(windowView.id)) {
                pendingMessage = handler.obtainMessage(MSG_MENU);
                sow.focus(windowView.id);
            } else {
                onMenuButton();
            }
            break;
        case R.id.searchIV:
            if (!StandOutWindow.isFocused(windowView.id)
                    && StandOutWindow.isShowing(windowView.id)) {
                pendingMessage = handler.obtainMessage(MSG_SEARCH);
                sow.focus(windowView.id);
            } else {
                onTitleBarClick(true);
            }
            break;
        case R.id.minIV:
            windowView.minimize();
            break;
        case R.id.maxIV:
            if (StandOutWindow.isFocused(windowView.id)) {
                toggleMaximize();
            } else {
                pendingMessage = handler.obtainMessage(MSG_MAXIMIZE);
                sow.focus(windowView.id);
            }
            break;
        case R.id.closeIV:
            windowView.close();
            break;
        default:
            break;
        }
    }
    
    /**
     * Runs the window's hide task on a new background thread instead of the caller's thread.
     */
    public void minimizeTab() {
        Logger.debug("wintab", "minimize tab");
        new Thread(window.getHideTask(windowView.id)).start();
    }
    
    /**
     * Asks the owning service to close this window by starting it with the close intent for this
     * window's class and id.
     */
    public void closeTab() {
        Logger.debug("wintab", "close tab");
        if (window != null && windowView != null) {
            Intent intent = StandOutWindow.getCloseIntent(window, windowView.cls, windowView.id);
            window.startService(intent);
        }
    }
    
    /**
     * Enters URL entry mode (1) only from page mode (0) or the initial guide (6); in other modes
     * the click does nothing. The field is filled with the current URL, or left blank on the home
     * page. withInput is true for the search icon and false for a plain title tap, and it is
     * passed to setPinned.
     */
    private void onTitleBarClick(boolean withInput) {
        Logger.debug("wintab", "on title bar clicked");
        
        boolean normal = (windowMode == 0);
        boolean home = (6 == windowMode);
        if (normal || home) {
            String url = "";
            if (webView != null) {
                url = webView.getUrl();
                if (isHomeUrl(webView)) {
                    url = "";
                }
            }
            titleBarView.setUrl(url);
            
            windowMode = 1;
            titleBarView.switchMode(windowMode);
            titleBarView.setPinned(withInput);
        }
    }
    
    /**
     * A double tap maximizes or restores the window. An unfocused window is focused first, and the
     * toggle waits in pendingMessage.
     */
    private void onTitleBarDoubleClick() {
        Logger.debug("wintab", "on title bar double clicked");
        
        boolean inWindow = StandOutWindow.isFocused(windowView.id);
        if (inWindow) {
            toggleMaximize();
        } else {
            pendingMessage = handler.obtainMessage(MSG_MAXIMIZE);
            window.focus(windowView.id);
        }
    }
    
    /**
     * Switches between maximized and the saved size. Maximizing first stores the current width,
     * height, x and y in the restore fields, then fills the display, for example 1080x1920.
     * Restoring reads the stored values back, and a zero width or height falls back to the display
     * size. The title bar and background are updated before the resize, so they match the new
     * state.
     */
    private void toggleMaximize() {
        Logger.debug("wintab", "on max or restore clicked");
        
        StandOutWindow.StandOutLayoutParams params = windowView.getLayoutParams();
        if (params.maximized) {
            params.maximized = false;
            titleBarView.setMaximized(false, windowView.focused);
            updateTabBackground(false, windowView.focused, false);
            
            DisplayMetrics display = windowView.getContext().getResources()
                    .getDisplayMetrics();
            if (params.restoreWidth == 0) {
                Logger.warn("wintab", "wired, last window width is 0");
                params.restoreWidth = display.widthPixels;
            }
            if (params.restoreHeight == 0) {
                Logger.warn("wintab", "wired, last window height is 0");
                params.restoreHeight = display.heightPixels;
            }
            
            windowView.edit(params.maximized)
                    .setSize(params.restoreWidth, params.restoreHeight)
                    .setPosition(params.restoreX, params.restoreY)
                    .commit();
        } else {
            params.maximized = true;
            titleBarView.setMaximized(true, windowView.focused);
            updateTabBackground(true, windowView.focused, false);
            
            params.restoreWidth = params.width;
            params.restoreHeight = params.height;
            params.restoreX = params.x;
            params.restoreY = params.y;
            DisplayMetrics display = windowView.getContext().getResources()
                    .getDisplayMetrics();
            int width = display.widthPixels;
            int height = display.heightPixels;
            windowView.edit(params.maximized)
                .setSize(width, height).commit();
        }
    }
    
    /**
     * Always leaves URL entry mode. Empty input only closes the editor. Other input first closes
     * the initial guide if it is showing, so the page can appear, and is then loaded.
     */
    private void finishInput(String input) {
        Logger.debug("wintab", "finishInput, url=" + input);
        
        windowMode = 0;
        titleBarView.switchMode(windowMode);
        
        if (!TextUtils.isEmpty(input)) {
            if (guideView != null && guideView.isInitialShowing()) {
                showWebFromFavorites();
            }
            
            loadInput(input);
        }
    }
    
    /**
     * Lets outside code undo a maximize; it does nothing when the window is not maximized.
     */
    public void restoreIfMaximized() {
        if (windowView.getLayoutParams().maximized) {
            toggleMaximize();
        }
    }
    
    /**
     * Inside panels the menu icon works like back. In the lists (2 to 4) it climbs to the root and
     * leaves only from there. In settings (5) it returns to the page at once. In every other mode
     * it opens the menu.
     */
    private void onMenuButton() {
        switch (windowMode) {
        case 2:
        case 3:
        case 4:
            if (favoritesList.isAtRoot()) {
                windowMode = 0;
                titleBarView.switchMode(windowMode);
                titleBarView.setTitle(getTabTitle());
                showWebFromFavorites();
            } else {
                favoritesList.loadRoot();
            }
            break;
        case 5:
            windowMode = 0;
            titleBarView.switchMode(windowMode);
            titleBarView.setTitle(getTabTitle());
            showWebFromFavorites();
            break;
        default:
            showMenu();
        }
    }
    
    /**
     * Opens the drop-down in page or guide mode (0, 6). From URL entry (1) it first leaves the
     * editor and then opens it. Other modes show nothing. Back and forward are enabled from the
     * WebView history, both off when there is no WebView, and refresh is enabled when no load is
     * running.
     */
    private void showMenu() {
        switch (windowMode) {
        case 0:
        case 6:
            navigationBar.show(new MenuClickListener());
            navigationBar.updateBackIcon(webView == null ? false : webView.canGoBack());
            navigationBar.updateForwardIcon(webView == null ? false : webView.canGoForward());
            navigationBar.updateRefreshIcon(loading ? false : true);
            break;
        case 1:
            windowMode = 0;
            titleBarView.switchMode(windowMode);
            titleBarView.setTitle(getTabTitle());
            navigationBar.show(new MenuClickListener());
            navigationBar.updateBackIcon(webView == null ? false : webView.canGoBack());
            navigationBar.updateForwardIcon(webView == null ? false : webView.canGoForward());
            navigationBar.updateRefreshIcon(!loading);
            break;
        default:
        }
    }
    
    /**
     * The three guide methods share one pattern: create the overlay or hide what it already shows,
     * set the guide's mode, and let showFavorites put the guide into the body.
     */
    private void showSwipeGuide() {
        if (guideView == null) {
            guideView = new GuideOverlay(windowView);
        } else {
            guideView.hideAllGuides();
        }
        
        windowMode = 6;
        titleBarView.switchMode(windowMode);
        
        showFavorites(windowMode);
    }
    
    private void showAutoHideGuide() {
        Logger.debug("wintab", "show guide auto hide title bar");
        
        if (guideView == null) {
            guideView = new GuideOverlay(windowView);
        } else {
            guideView.hideAllGuides();
        }
        
        windowMode = 7;
        titleBarView.switchMode(windowMode);
        
        showFavorites(windowMode);
    }
    
    private void showCornerGuide() {
        Logger.debug("wintab", "show guide corner");
        
        if (guideView == null) {
            guideView = new GuideOverlay(windowView);
        } else {
            guideView.hideAllGuides();
        }
        
        windowMode = 8;
        titleBarView.switchMode(windowMode);
        
        showFavorites(windowMode);
    }
    
    /**
     * Replaces the page with the panel or guide for winMode. It acts only when a WebView exists
     * and the body holds exactly one child; otherwise it logs and changes nothing. The WebView is
     * paused while hidden, and showWebFromFavorites resumes it. Mode 6 needs guideView, which the
     * guide methods create before calling here.
     */
    private void showFavorites(int winMode) {
        Logger.debug("wintab", "replace webview with favorite, winmode=" + winMode);
        
        if (webView != null) {
            FrameLayout body = (FrameLayout) windowView.findViewById(R.id.body);
            int count = body.getChildCount();
            if (1 != count) {
                Logger.warn("wintab", "body has more than 1 child, skip");
            } else {
                detachViews();
                
                if (guideView != null) {
                    guideView.hideAllGuides();
                }
                
                setResumed(false);
                
                switch (winMode) {
                case 2:
                    favoritesList.showList(2, new BookmarkItemClickListener());
                    break;
                case 3:
                    favoritesList.showList(3, new HistoryItemClickListener());
                    break;
                case 4:
                    favoritesList.showList(4, new SpeedDialItemClickListener());
                    break;
                case 5:
                    homeHelper.show();
                    break;
                case 6:
                    guideView.showInitialGuide(new GuideActionClickListener(),
                            new GuideBlockTouchListener());
                    break;
                case 7:
                    guideView.showAutoHideGuide(new AutoHideGuideClickListener(),
                            new AutoHideGuideTouchListener());
                    break;
                case 8:
                    guideView.showCornerGuide(new GuideDoneClickListener());
                    break;
                default:
                }
            }
        }
    }
    
    /**
     * Reverse of showFavorites, with the same one-child check. It hides every panel and guide,
     * puts back the page or the home view according to the current URL, and then resumes the
     * WebView.
     */
    private void showWebFromFavorites() {
        Logger.debug("wintab", "replace favorite with webview");
        
        if (webView != null) {
            FrameLayout body = (FrameLayout) windowView.findViewById(R.id.body);
            int count = body.getChildCount();
            if (1 != count) {
                Logger.warn("wintab", "body has more than 1 child, skip");
            } else {
                favoritesList.hideList();
                if (guideView != null) {
                    guideView.hideAllGuides();
                }
                homeHelper.hide();
                
                showWebOrHome();
                
                setResumed(true);
            }
        }
    }
    
    /**
     * Where AppUtils allows it, loads the FloatingWebView16 subclass by name through reflection,
     * and any failure falls back to the plain FloatingWebView. The long-click listener returns
     * true, which consumes long presses so the WebView starts no long-press action of its own. On
     * API level 10 and below, a touch down also ends URL entry mode.
     */
    private WebView createWebView() {
        FloatingWebView view = null;
        if (AppUtils.supportsFloatingWebView16()) {
            try {
                Class<?> managerClass = window.getClassLoader()
                        .loadClass("com.fenronia.browser.floating.FloatingWebView16");
                Constructor<?> ctor = managerClass.getConstructor(Context.class);
                ctor.setAccessible(true);
                view = (FloatingWebView) ctor.newInstance(window);
            } catch (Exception e) {
                e.printStackTrace();
                view = null;
            }
            if (view == null) {
                view = new FloatingWebView(window);
            }
        } else {
            view = new FloatingWebView(window);
        }
        
        view.setFocusable(true);
        view.requestFocus(View.FOCUS_DOWN);
        
        view.setScrollbarFadingEnabled(true);
        view.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (1 == windowMode) {
                            windowMode = 0;
                            titleBarView.switchMode(windowMode);
                            titleBarView.setTitle(getTabTitle());
                        }
                    }
                    
                    return false;
                }
            });
        }
        
        configureSettings(view.getSettings());
        // Auto reflow is off where text autosizing is available and on elsewhere.
        if (AppUtils.supportsTextAutosizing()) {
            view.setAutoReflowEnabled(false);
        } else {
            view.setAutoReflowEnabled(true);
        }
        
        BrowserHelper.initWebView(view);
        return view;
    }
    
    /**
     * Copies BrowserSettings into WebSettings. Setters that exist only on some platform versions
     * are called through reflection and fall back or are skipped when the member is missing, so a
     * setting can be silently absent on a device.
     */
    private void configureSettings(WebSettings settings) {
        BrowserSettings bs = BrowserSettings.getInstance();
        
        if (AppUtils.supportsTextZoom()) {
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        } else {
            // enable zoom but hide the zoom buttons through the hidden field
            try {
                Field bzcField =
                    WebSettings.class.getDeclaredField("mBuiltInZoomControls");
                bzcField.setAccessible(true);
                // The public setter runs before the reflective field write, so the write decides
                // the final value of the field.
                settings.setBuiltInZoomControls(true);
                bzcField.set(settings, false);
            } catch (Throwable t) {
                settings.setBuiltInZoomControls(true);
                t.printStackTrace();
            }
        }
        
        // The TEXT_AUTOSIZING constant is looked up by name, so on a platform without it valueOf
        // throws and NORMAL is used.
        if (AppUtils.supportsTextAutosizing()) {
            try {
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.valueOf("TEXT_AUTOSIZING"));
            } catch (Exception e) {
                e.printStackTrace();
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            }
        } else {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        }
        
        // Picks the user agent from the configured type. For ANDROID the WebView default (null) is
        // used, except on one device model matched by Build.MODEL, which gets a fixed string. Each
        // other known type gets its own fixed string. An unknown type leaves the agent unchanged.
        if ("ANDROID".equals(bs.getUserAgentType())) {
            if (AppUtils.supportsTextAutosizing() && !TextUtils.isEmpty(Build.MODEL) && Build.MODEL.equalsIgnoreCase("nexus 4")) {
                settings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 3.1; en-us; Xoom Build/HMJ25) AppleWebKit/534.13 (KHTML, like Gecko) Version/4.0 Safari/534.13");
            } else {
                settings.setUserAgentString(null);
            }
        } else if ("DESKTOP".equals(bs.getUserAgentType())) {
            settings.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.34 Safari/534.24");
        } else if ("IPHONE".equals(bs.getUserAgentType())) {
            settings.setUserAgentString("Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_0 like Mac OS X; en-us) AppleWebKit/532.9 (KHTML, like Gecko) Version/4.0.5 Mobile/8A293 Safari/6531.22.7");
        } else if ("IE".equals(bs.getUserAgentType())) {
            settings.setUserAgentString("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; WOW64; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0)");
        } else if ("FIREFOX".equals(bs.getUserAgentType())) {
            settings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:16.0) Gecko/20100101 Firefox/16.0");
        } else if ("SAFARI".equals(bs.getUserAgentType())) {
            settings.setUserAgentString("Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/533.21.1 (KHTML, like Gecko) Version/5.0.5 Safari/533.21.1");
        } else if ("IPAD".equals(bs.getUserAgentType())) {
            settings.setUserAgentString("Mozilla/5.0 (iPad; U; CPU OS 3_2 like Mac OS X; en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) Version/4.0.4 Mobile/7B367 Safari/531.21.10");
        }
        
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(bs.isJavascriptEnabled());
        
        if (AppUtils.supportsPostponePlugin()) {
            try {
                Method m = WebSettings.class.getDeclaredMethod(
                        "setPostponePlugin", boolean.class);
                m.setAccessible(true);
                m.invoke(settings, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Calls setPluginState through reflection with the third constant of the PluginState enum.
        // If the enum or the method is missing, plugins are turned off through the older boolean
        // setter.
        Method m = null;
        Class<?> pluginStateClass = null;
        try {
            pluginStateClass = Class.forName("android.webkit.WebSettings$PluginState");
            Object[] pluginStates = pluginStateClass.getEnumConstants();
            
            m = settings.getClass().getMethod("setPluginState", pluginStateClass);
            m.invoke(settings, pluginStates[2]);
        } catch (Exception e) {
            settings.setPluginsEnabled(false);
        }
        
        // Scripts may open windows only when popup blocking is off.
        settings.setJavaScriptCanOpenWindowsAutomatically(!bs.isBlockPopupWindows());
        settings.setDefaultTextEncodingName(bs.getDefaultEncoding());
        settings.setMinimumFontSize(BrowserSettings.minFontSize);
        settings.setMinimumLogicalFontSize(BrowserSettings.minLogicalFontSize);
        settings.setDefaultFontSize(BrowserSettings.defaultFontSize);
        settings.setDefaultFixedFontSize(BrowserSettings.defaultFixedFontSize);
        
        settings.setNavDump(false);
        // Newer platforms use a text zoom percentage mapped from the stored index through
        // zoomIndexToPercent. Older ones use the TextSize setting.
        if (AppUtils.supportsTextZoom()) {
            settings.setTextZoom(bs.zoomIndexToPercent(bs.getTextZoom()));
        } else {
            settings.setTextSize(bs.getTextSize());
        }
        
        settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        settings.setLightTouchEnabled(false);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setLoadWithOverviewMode(bs.isLoadPage());
        settings.setNeedInitialFocus(false);
        settings.setSupportMultipleWindows(false);
        
        settings.setAppCacheEnabled(bs.mAppCacheEnabled);
        settings.setDatabaseEnabled(bs.mDatabaseEnabled);
        settings.setDomStorageEnabled(bs.mDomStorageEnabled);
        
        // Page cache capacity and workers are set through private setters found by reflection. Any
        // failure is swallowed, and the WebView keeps its default.
        if (AppUtils.supportsPageCacheCapacity()) {
            try {
                Method pageCache = null;
                pageCache = WebSettings.class.getDeclaredMethod(
                        "setPageCacheCapacity", new Class<?>[]{Integer.TYPE});
                pageCache.setAccessible(true);
                pageCache.invoke(settings, bs.getMemoryLevel());
            } catch (Exception e) {}
        }
        
        try {
            Method worker = null;
            worker = WebSettings.class.getDeclaredMethod(
                    "setWorkersEnabled", new Class<?>[]{Boolean.TYPE});
            worker.setAccessible(true);
            worker.invoke(settings, bs.mWorkersEnabled);
        } catch (Exception e) {}
        
        settings.setGeolocationEnabled(bs.mGeolocationEnabled);
        settings.setAppCacheMaxSize(bs.mAppCacheMaxSize);
        settings.setAppCachePath(bs.mAppCachePath);
        settings.setDatabasePath(bs.mDatabasePath);
        settings.setGeolocationDatabasePath(bs.mGeolocationPath);
        settings.setLoadsImagesAutomatically(bs.shouldLoadImages(window));
    }
    
    /**
     * Restores a saved WebView state, then shows the home view or the page according to the
     * restored URL. Without a WebView the bundle is ignored.
     */
    public void restoreState(Bundle bundle) {
        if (webView != null) {
            webView.restoreState(bundle);
            showWebOrHome();
        }
    }
    
    /**
     * Turns typed text into a load. Empty input opens the local home page and the home view.
     * Search text is saved to search history and made into a search URL: the engine's own URL for
     * portal ids 0 and 1, otherwise, or when that URL is empty, the template with %s replaced by
     * the query. A home alias loads the home URL, and other text is loaded as typed. On every path
     * the title bar then shows loading at 10 percent, and pageTitle is cleared.
     */
    public void loadInput(String input) {
        if (webView != null) {
            String searchUrl, url;
            
            if (TextUtils.isEmpty(input)) {
                url = "file:///data/data/com.fenronia.browser/files/index.html";
                webView.loadUrl(url);
                showHomeView();
            } else {
                if (isSearchInput(input)) {
                    BookmarkContract.addSearch(window.getContentResolver(), input);
                    
                    int searchPortalId = BrowserSettings.getInstance().getSearchPortalId();
                    if (searchPortalId != 0 && searchPortalId != 1) {
                        searchUrl = null;
                    } else {
                        searchUrl = BrowserSettings.getInstance().getSearchEngine().getSearchUrl(input);
                    }
                    if (TextUtils.isEmpty(searchUrl)) {
                        String template = BrowserSettings.getInstance()
                                .getSearchUrlTemplate();
                        searchUrl = URLUtil.composeSearchUrl(input, template, "%s");
                    }
                    BrowserActivity.recordSearch(window, searchPortalId);
                    url = searchUrl;
                } else if (BookmarkContract.isHomeAlias(input)) {
                    url = BookmarkContract.getHomeUrl(window);
                } else {
                    url = input;
                }
                
                // Only non-empty input reaches here, and it passes through formatUrl before
                // loading.
                String formatedUrl = UrlUtils.formatUrl(url, false);
                webView.loadUrl(formatedUrl);
                showWebView();
            }
            
            loading = true;
            titleBarView.setProgressDrawable(loading);
            titleBarView.setProgress(10);
            titleBarView.setTitle(window.getString(R.string.title_bar_loading));
            pageTitle = null;
        }
    }
    
    /**
     * Input counts as a search when, after normalizing and trimming, it matches neither the web
     * address pattern nor the scheme pattern. So two plain words are a search and a bare host name
     * is not. Blank input is never a search.
     */
    boolean isSearchInput(String input) {
        String trimmed = UrlUtils.normalizeInput(input).trim();
        if (TextUtils.isEmpty(trimmed)) {
            return false;
        }
        boolean pass = !WebPatterns.ADDRESS.matcher(trimmed).matches()
                && !UrlUtils.SCHEME_PATTERN.matcher(trimmed).matches();
        
        return pass;
    }
    
    /**
     * Shows the focus state on the bar. Losing focus leaves only URL entry mode (1) and keeps
     * other modes, while FocusChangeListener leaves any non-zero mode.
     */
    public void setTitleBarFocus(boolean hasFocus) {
        titleBarView.setActive(hasFocus);
        
        if (!hasFocus) {
            if (1 == windowMode) {
                windowMode = 0;
                titleBarView.switchMode(windowMode);
                titleBarView.setTitle(getTabTitle());
            }
        }
    }
    
    /**
     * Picks the window background. Maximized windows use the unpadded drawable, normal when
     * focused and disabled when not. Other windows use the padded drawable, where highlighted wins
     * over focus. The drawable's padding is then copied onto the tab view, so the content sits
     * inside the frame.
     */
    public void updateTabBackground(boolean maximized, boolean focused, boolean highlighted) {
        int drawable;
        if (maximized) {
            drawable = focused ? R.drawable.bg_floatingtab_window_nor
                    : R.drawable.bg_floatingtab_window_dis;
        } else {
            drawable = focused ? highlighted ? R.drawable.bg_floatingtab_window_withpadding_hl
                        : R.drawable.bg_floatingtab_window_withpadding_nor
                    : highlighted ? R.drawable.bg_floatingtab_window_withpadding_hl
                        : R.drawable.bg_floatingtab_window_withpadding_dis;
        }
        
        RelativeLayout tab = (RelativeLayout) windowView.findViewById(R.id.tab);
        Drawable bg = windowView.getResources().getDrawable(drawable);
        tab.setBackgroundDrawable(bg);
        
        Rect rect = new Rect();
        bg.getPadding(rect);
        tab.setPadding(rect.left, rect.top, rect.right, rect.bottom);
    }
    
    /**
     * Resumes or pauses the WebView; the paused flag makes repeated calls harmless.
     */
    public void setResumed(boolean resume) {
        if (resume) {
            resumeWebView();
        } else {
            pauseWebView();
        }
    }
    
    private void resumeWebView() {
        if (paused) {
            if (webView != null) {
                webView.onResume();
            }
            paused = false;
        }
    }
    
    private void pauseWebView() {
        if (!paused) {
            if (webView != null) {
                webView.onPause();
            }
            paused = true;
        }
    }
    
    /**
     * Picks the title in order. The local home file gets the fixed tab title. Otherwise it uses
     * pageTitle, then the WebView title, then the URL. If all are empty, or there is no WebView, a
     * default title is returned.
     */
    public String getTabTitle() {
        String title = "";
        
        if (webView != null) {
            String url = webView.getUrl();
            
            if ("file:///data/data/com.fenronia.browser/files/index.html".equals(url)) {
                title = window.getString(R.string.floating_tab_title);
            } else {
                title = pageTitle;
                if (TextUtils.isEmpty(title)) {
                    title = webView.getTitle();
                }
                
                if (TextUtils.isEmpty(title)) {
                    title = url;
                }
            }
        }
        
        return TextUtils.isEmpty(title) ? window.getString(R.string.gallery_default_title) : title;
    }
    
    /**
     * The field is cleared before sending, so a re-entrant call cannot send the same message
     * twice.
     */
    public void flushPendingMessage() {
        if (pendingMessage != null) {
            Message msg = pendingMessage;
            pendingMessage = null;
            msg.sendToTarget();
        }
    }
    
    /**
     * Claims every back and menu key event but acts only on ACTION_UP, so the matching DOWN is
     * consumed as well. Other keys are returned as unhandled.
     */
    public boolean onKeyEvent(KeyEvent event) {
        boolean handled = true;
        
        int keyCode = event.getKeyCode();
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (KeyEvent.ACTION_UP == event.getAction()) {
                onBackKey();
            }
        } else if (KeyEvent.KEYCODE_MENU == keyCode) {
            if (KeyEvent.ACTION_UP == event.getAction()) {
                onMenuKey();
            }
        } else {
            handled = false;
        }
        
        return handled;
    }
    
    /**
     * Back steps out of the current mode. In page mode it goes back in history, or asks whether to
     * close the tab when there is no history. URL entry returns to the page. The lists climb to
     * their root before leaving. Settings and the guides return to the page at once. Nothing
     * happens without a WebView.
     */
    private void onBackKey() {
        if (webView != null) {
            switch (windowMode) {
            case 0:
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(window)
                            .setTitle(R.string.exit)
                            .setMessage(R.string.floating_tab_close_confirm)
                            .setPositiveButton(R.string.close_tab, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    windowView.close();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create();
                    // Every dialog in this class is given the system alert window type so it can
                    // be shown from the floating window's context.
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                }
                break;
            case 1:
                windowMode = 0;
                titleBarView.switchMode(windowMode);
                titleBarView.setTitle(getTabTitle());
                break;
            case 2:
            case 3:
            case 4:
                if (favoritesList.isAtRoot()) {
                    windowMode = 0;
                    titleBarView.switchMode(windowMode);
                    titleBarView.setTitle(getTabTitle());
                    showWebFromFavorites();
                } else {
                    favoritesList.loadRoot();
                }
                break;
            case 5:
                windowMode = 0;
                titleBarView.switchMode(windowMode);
                titleBarView.setTitle(getTabTitle());
                showWebFromFavorites();
                break;
            case 6:
                windowMode = 0;
                titleBarView.switchMode(windowMode);
                titleBarView.setTitle(getTabTitle());
                showWebFromFavorites();
                break;
            case 7:
                windowMode = 0;
                titleBarView.switchMode(windowMode);
                titleBarView.setTitle(getTabTitle());
                showWebFromFavorites();
                break;
            case 8:
                windowMode = 0;
                titleBarView.switchMode(windowMode);
                titleBarView.setTitle(getTabTitle());
                showWebFromFavorites();
                break;
            default:
            }
        }
    }
    
    private void onMenuKey() {
        if (webView != null) {
            showMenu();
        }
    }
    
    /**
     * Builds the home view once and returns the existing one on later calls. A touch down on it
     * leaves URL entry mode. Each link label is underlined and shares one click listener, and the
     * help label is hidden. The pro state is applied last.
     */
    private ScrollView createHomeView() {
        ScrollView base;
        if (homeView != null) {
            base = homeView;
        } else {
            base = new ScrollView(window) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (1 == windowMode) {
                            windowMode = 0;
                            titleBarView.switchMode(windowMode);
                        }
                    }
                    
                    return super.onTouchEvent(event);
                }
            };
            
            LayoutInflater inflater = LayoutInflater.from(window);
            LinearLayout content = (LinearLayout) inflater
                    .inflate(R.layout.floatingtab_home, null);
            base.addView(content, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            
            base.setBackgroundResource(R.drawable.bg_floatingtab_home);
            
            HomeClickListener listener = new HomeClickListener();
            Resources res = window.getResources();
            TextView buyPro = (TextView) content
                    .findViewById(R.id.floatingtab_home_buypro);
            buyPro.setOnClickListener(listener);
            
            TextView bookmarkView = (TextView) content
                    .findViewById(R.id.floatingtab_home_bookmark);
            SpannableString bookmark = new SpannableString(
                    res.getString(R.string.bookmarks));
            bookmark.setSpan(new UnderlineSpan(), 0, bookmark.length(), 0);
            bookmarkView.setText(bookmark);
            bookmarkView.setOnClickListener(listener);
            
            TextView historyView = (TextView) content
                    .findViewById(R.id.floatingtab_home_history);
            SpannableString history = new SpannableString(
                    res.getString(R.string.history));
            history.setSpan(new UnderlineSpan(), 0, history.length(), 0);
            historyView.setText(history);
            historyView.setOnClickListener(listener);
            
            TextView speeddialView = (TextView) content
                    .findViewById(R.id.floatingtab_home_speedial);
            SpannableString speeddial = new SpannableString(
                    res.getString(R.string.speedial_title));
            speeddial.setSpan(new UnderlineSpan(), 0, speeddial.length(), 0);
            speeddialView.setText(speeddial);
            speeddialView.setOnClickListener(listener);
            
            TextView settingsView = (TextView) content
                    .findViewById(R.id.floatingtab_home_settings);
            SpannableString settings = new SpannableString(
                    res.getString(R.string.menu_preferences));
            settings.setSpan(new UnderlineSpan(), 0, settings.length(), 0);
            settingsView.setText(settings);
            settingsView.setOnClickListener(listener);
            
            TextView helpView = (TextView) content
                    .findViewById(R.id.floatingtab_home_help);
            SpannableString help = new SpannableString(
                    res.getString(R.string.help));
            help.setSpan(new UnderlineSpan(), 0, help.length(), 0);
            helpView.setText(help);
            helpView.setOnClickListener(listener);
            helpView.setVisibility(View.GONE);
            
            updateHomeView(base, Browser.isProUnlocked());
        }
        
        return base;
    }
    
    /**
     * Visibility follows Browser.isProUnlocked() at the time of the call; isPro is not read. Pro
     * users see neither the buy link nor the trial line. Others see the buy link and the days left
     * in bold, or an expired message when none remain.
     */
    private void updateHomeView(View homeView, boolean isPro) {
        if (Browser.isProUnlocked()) {
            TextView buyPro = (TextView) homeView.findViewById(R.id.floatingtab_home_buypro);
            buyPro.setVisibility(View.GONE);
            
            TextView expire = (TextView) homeView.findViewById(R.id.floatingtab_home_expire);
            expire.setVisibility(View.GONE);
        } else {
            TextView buyPro = (TextView) homeView.findViewById(R.id.floatingtab_home_buypro);
            buyPro.setVisibility(View.VISIBLE);
            
            Resources r = window.getResources();
            StringBuilder trial = new StringBuilder();
            trial.append(r.getString(R.string.ft_expire_tip)).append(' ');
            TextView expire = (TextView) homeView.findViewById(R.id.floatingtab_home_expire);
            expire.setText(trial);
            
            int days = getTrialDaysLeft();
            SpannableString trialDesc;
            if (days == 0) {
                trialDesc = new SpannableString(r.getString(R.string.floating_tab_trial_expired));
            } else {
                trialDesc = new SpannableString(r.getQuantityString(R.plurals.floating_tab_home_trial_desc, days, days));
            }
            trialDesc.setSpan(new StyleSpan(Typeface.BOLD), 0, trialDesc.length(), 0);
            expire.append(trialDesc);
            expire.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Reports the full 7 days before the trial starts. After that, elapsed time is taken as an
     * absolute value, so a clock moved back also counts, and the result is the whole days left
     * plus one. For example, 1.5 days elapsed leaves 475200000 ms, and 475200000 / 86400000 = 5,
     * plus one gives 6. Past 7 days it returns 0.
     */
    private int getTrialDaysLeft() {
        int days;
        long now = System.currentTimeMillis();
        BrowserSettings settings = BrowserSettings.getInstance();
        if (settings.isFloatingTrialNotStarted()) {
            days = 7;
            Logger.debug("wintab", "create floating tab for the first time, out=" + 7);
        } else {
            long start = settings.getFloatingTrialStart();
            long elapsed = Math.abs(now - start);
            // 7-day trial and one day, in milliseconds
            long left = 604800000L - elapsed;
            days = 0;
            if (left > 0) {
                days = (int) (left / 86400000L) + 1;
            }
            Logger.debug("wintab", "user is in trial, day=" + days);
        }
        return days;
    }
    
    /**
     * Updates the pro and trial rows of the home view in place.
     */
    public void refreshHomeView(boolean isPro) {
        updateHomeView(homeView, isPro);
    }
    
    /**
     * Handles the home links, and any click first leaves URL entry mode. Buy pro starts the
     * purchase screen and closes every floating window of this service class. Bookmarks, history,
     * speed dial and settings each set their mode and show their panel. Help makes sure the window
     * is maximized and loads a fixed URL.
     */
    private class HomeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (1 == windowMode) {
                windowMode = 0;
                titleBarView.switchMode(windowMode);
            }
            
            switch (v.getId()) {
            case R.id.floatingtab_home_buypro:
                Browser.startBuyProActivity(window, "pro_from_ft_home");
                StandOutWindow.closeAll(window, window.getClass());
                break;
            case R.id.floatingtab_home_bookmark:
                windowMode = 2;
                titleBarView.switchMode(windowMode);
                showFavorites(windowMode);
                break;
            case R.id.floatingtab_home_history:
                windowMode = 3;
                titleBarView.switchMode(windowMode);
                showFavorites(windowMode);
                break;
            case R.id.floatingtab_home_speedial:
                windowMode = 4;
                titleBarView.switchMode(windowMode);
                showFavorites(windowMode);
                break;
            case R.id.floatingtab_home_settings:
                windowMode = 5;
                titleBarView.switchMode(windowMode);
                showFavorites(windowMode);
                break;
            case R.id.floatingtab_home_help:
                if (windowMode != 0) {
                    windowMode = 0;
                    titleBarView.switchMode(windowMode);
                }
                if (!windowView.getLayoutParams().maximized) {
                    toggleMaximize();
                }
                loadInput("http://www.youtube.com/watch?v=bHj9BhR8McI");
                break;
            }
        }
        
    }
    
    public boolean isShowingHome() {
        return isHomeUrl(webView);
    }
    
    /**
     * A null or empty URL counts as home, just like the local home file, so a WebView that has
     * loaded nothing shows the home view.
     */
    private boolean isHomeUrl(WebView web) {
        boolean home = false;
        if (web != null) {
            String url = web.getUrl();
            
            if (TextUtils.isEmpty(url)
                    || "file:///data/data/com.fenronia.browser/files/index.html".equals(url)) {
                home = true;
            }
        }
        return home;
    }
    
    private void showWebOrHome() {
        if (webView != null) {
            if (isHomeUrl(webView)) {
                showHomeView();
            } else {
                showWebView();
            }
        }
    }
    
    /**
     * Puts the WebView into the body and removes the home view. It returns early while the body
     * cannot be found. Adding only a view with no parent keeps repeated calls harmless.
     */
    private void showWebView() {
        if (webView != null) {
            FrameLayout contentRoot = (FrameLayout) windowView.findViewById(R.id.body);
            if (contentRoot == null) {
                Logger.debug("wintab", "setup webview, body is not initialized yet.");
                return;
            }
            
            if (homeView.getParent() != null) {
                contentRoot.removeView(homeView);
            }
            
            if (webView.getParent() == null) {
                contentRoot.addView(webView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            }
        }
    }
    
    /**
     * Mirror of showWebView for the home view. It also forces the title bar visible, so an
     * auto-hidden bar does not stay hidden on the home page.
     */
    private void showHomeView() {
        if (webView != null) {
            FrameLayout contentRoot = (FrameLayout) windowView.findViewById(R.id.body);
            if (contentRoot == null) {
                Logger.debug("wintab", "setup homeview, body is not initialized yet.");
                return;
            }
            
            if (webView.getParent() != null) {
                contentRoot.removeView(webView);
            }
            
            if (homeView.getParent() == null) {
                contentRoot.addView(homeView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            }
            
            titleBarView.forceShow();
        }
    }
    
    /**
     * Removes the WebView and the home view from whatever holds them, leaving the body free for a
     * panel or guide.
     */
    private void detachViews() {
        if (webView != null) {
            FrameLayout webParentView = (FrameLayout) webView.getParent();
            if (webParentView != null) {
                webParentView.removeView(webView);
            }
            
            FrameLayout homeParentView = (FrameLayout) homeView.getParent();
            if (homeParentView != null) {
                homeParentView.removeView(homeView);
            }
        }
    }
    
    /**
     * Ignores touches while the window is resizing or scaling. Otherwise tap detection runs first
     * and the window then handles the drag, and the result of the drag handling is returned.
     */
    private class TitleBarTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;
            
            if (windowView.touchInfo.resizing || windowView.touchInfo.scaling) {
                return false;
            }
            
            handleTitleBarTouch(event);
            handled = window.onTouchHandleMove(windowView.id, windowView, v, event);
            
            return handled;
        }
        
    }
    
    /**
     * Same as TitleBarTouchListener, but feeding the icon tap detection with the touched view.
     */
    private class TitleBarIconTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;
            
            if (windowView.touchInfo.resizing || windowView.touchInfo.scaling) {
                return false;
            }
            
            handleTitleBarIconTouch(v, event);
            handled = window.onTouchHandleMove(windowView.id, windowView, v, event);
            
            return handled;
        }
        
    }
    
    /**
     * Acts on the key event, not on actionId, so only an ENTER key down submits the text.
     * Returning false lets the editor's default handling run too.
     */
    private class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (event != null) {
                int action = event.getAction();
                int keyCode = event.getKeyCode();
                
                if (action == KeyEvent.ACTION_DOWN &&
                        KeyEvent.KEYCODE_ENTER == keyCode) {
                    String url = v.getText().toString();
                    finishInput(url);
                }
            }
            
            return false;
        }
        
    }
    
    /**
     * Losing focus in any non-page mode returns to page mode and restores the title.
     */
    private class FocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus && windowMode != 0) {
                windowMode = 0;
                titleBarView.switchMode(windowMode);
                titleBarView.setTitle(getTabTitle());
            }
        }
        
    }
    
    /**
     * A URL selected in the title bar is submitted the same way as typed text.
     */
    private class UrlInputListener implements TitleBar.UrlSelectListener {

        @Override
        public void onUrlSelected(String url) {
            finishInput(url);
        }
        
    }
    
    /**
     * The drop-down is dismissed first for every item. Refresh during a load stops it and calls
     * onPageFinished itself, so progress and icons reset at once; when idle, it reloads. mi_toboat
     * opens the URL in BrowserActivity as a new tab, without data for the home page, and then
     * closes this floating window.
     */
    private class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            navigationBar.dismiss();
            
            String path = null;
            Intent intent;
            switch (v.getId()) {
            case R.id.mi_newwindow:
                FloatingService.openFloatingTab(window, null, null);
                Analytics.logEvent(window, "new_ft_inside");
                break;
            case R.id.mi_refresh:
                if (webView != null) {
                    if (loading) {
                        webView.stopLoading();
                        // stopLoading is not relied on to trigger onPageFinished here, so the
                        // loading flag is reset by this call.
                        webViewClient.onPageFinished(webView, webView.getUrl());
                    } else {
                        webView.stopLoading();
                        webView.reload();
                    }
                }
                break;
            case R.id.mi_back:
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            case R.id.mi_forward:
                if (webView != null && webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            case R.id.mi_bookmark:
                windowMode = 2;
                titleBarView.switchMode(windowMode);
                showFavorites(windowMode);
                break;
            case R.id.mi_history:
                windowMode = 3;
                titleBarView.switchMode(windowMode);
                showFavorites(windowMode);
                break;
            case R.id.mi_speedial:
                windowMode = 4;
                titleBarView.switchMode(windowMode);
                showFavorites(windowMode);
                break;
            case R.id.mi_toboat:
                intent = new Intent(window, BrowserActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                
                if (webView != null) {
                    path = webView.getUrl();
                    boolean home = isHomeUrl(webView);
                    if (!home) {
                        intent.setData(Uri.parse(path));
                    }
                }
                intent.putExtra("create_new_tab", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                window.startActivity(intent);
                
                if (window != null && windowView != null) {
                    Intent serviceIntent = StandOutWindow.getCloseIntent(window, windowView.cls, windowView.id);
                    window.startService(serviceIntent);
                }
                break;
            }
        }
        
    }
    
    /**
     * Sends mail, market and map links out of the tab; every other URL stays in the WebView.
     */
    private class WinWebViewClient extends WebViewClient {
        
        /**
         * mailto links become an intent with the component cleared and are started with a new
         * task. Links for the market package open through openInMarket when the current page is
         * itself a market page, and otherwise through a view intent bound to that package. Map
         * links go to openInMaps. Any handled link closes every floating window of this class.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            
            if (url.startsWith("mailto:")) {
                handled = true;
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    window.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    handled = false;
                }
            } else if (AppUtils.isUrlForPackage(
                    window, url, "com.android.vending")) {
                String originalUrl = view.getUrl();
                boolean fromGoogleMarket = BookmarkContract.isMarketPage(originalUrl);
                if (fromGoogleMarket) {
                    handled = AppUtils.openInMarket(window, url);
                } else {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setPackage("com.android.vending");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        window.startActivity(intent);
                        handled = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        handled = false;
                    }
                }
            } else if (AppUtils.isUrlForPackage(window, url, "com.google.android.apps.maps")) {
                handled = AppUtils.openInMaps(window, url);
            }
            if (handled) {
                StandOutWindow.closeAll(window, window.getClass());
            }
            
            return handled;
        }

        /**
         * Ends the load. It refreshes the title in page mode and picks the page or home view in
         * page or entry mode. The menu icons are updated even when the menu is closed.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            
            loading = false;
            
            titleBarView.setProgressDrawable(loading);
            
            if (windowMode == 0) {
                titleBarView.setTitle(getTabTitle());
            }
            
            if (windowMode == 0 || 1 == windowMode) {
                showWebOrHome();
            }
            
            navigationBar.updateBackIcon(webView == null ? false : webView.canGoBack());
            navigationBar.updateForwardIcon(webView == null ? false : webView.canGoForward());
            navigationBar.updateRefreshIcon(loading ? false : true);
        }
        
        /**
         * Does the same reset as loadInput for loads the page starts itself, such as link clicks.
         * The view swap and the loading title happen only in page or entry mode, so an open panel
         * stays on screen.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            
            loading = true;
            
            if (windowMode == 0 || 1 == windowMode) {
                boolean home = TextUtils.isEmpty(url)
                        || "file:///data/data/com.fenronia.browser/files/index.html".equals(url);
                if (home) {
                    showHomeView();
                } else {
                    showWebView();
                }
                
                titleBarView.setProgressDrawable(loading);
                titleBarView.setProgress(10);
                titleBarView.setTitle(window.getString(R.string.title_bar_loading));
            }
            
            navigationBar.updateRefreshIcon(loading ? false : true);
            
            pageTitle = null;
        }
        
        /**
         * Adds one warning row for each SSL problem found, then asks the user before going on.
         * Cancel and dismissing the dialog both cancel the request, so the handler is answered
         * either way.
         */
        @Override
        public void onReceivedSslError(final WebView view,
                final SslErrorHandler handler, final SslError error) {
            Logger.debug("wintab", "onReceivedSslError");
            if (BrowserSettings.getInstance().isShowSecurityWarnings()) {
                LayoutInflater factory = LayoutInflater.from(window);
                final View warningsLayout = factory.inflate(R.layout.ssl_warnings, null);
                LinearLayout placeholder = (LinearLayout) warningsLayout.findViewById(R.id.placeholder);
                
                if (error.hasError(SslError.SSL_UNTRUSTED)) {
                    LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
                    TextView warning = (TextView) ll.findViewById(R.id.warning);
                    warning.setText(R.string.ssl_untrusted);
                    placeholder.addView(ll);
                }
                
                if (error.hasError(SslError.SSL_IDMISMATCH)) {
                    LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
                    TextView warning = (TextView) ll.findViewById(R.id.warning);
                    warning.setText(R.string.ssl_mismatch);
                    placeholder.addView(ll);
                }
                
                if (error.hasError(SslError.SSL_EXPIRED)) {
                    LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
                    TextView warning = (TextView) ll.findViewById(R.id.warning);
                    warning.setText(R.string.ssl_expired);
                    placeholder.addView(ll);
                }
                
                if (error.hasError(SslError.SSL_NOTYETVALID)) {
                    LinearLayout ll = (LinearLayout) factory.inflate(R.layout.ssl_warning, null);
                    TextView warning = (TextView) ll.findViewById(R.id.warning);
                    warning.setText(R.string.ssl_not_yet_valid);
                    placeholder.addView(ll);
                }
                
                try {
                    AlertDialog dialog = new AlertDialog.Builder(window)
                        .setTitle(R.string.security_warning)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setView(warningsLayout)
                        .setPositiveButton(R.string.ssl_continue, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                handler.proceed();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                handler.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                handler.cancel();
                            }
                        })
                        .create();
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    // the warning could not be shown, so do not trust the certificate
                    handler.cancel();
                }
            } else {
                handler.proceed();
            }
        }
        
        /**
         * The home page is never written to history. For other pages the URL is recorded. When the
         * original URL differs, ignoring case, the redirect is also recorded, and a failure there
         * is only logged.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, 
                String url, boolean isReload) {
            boolean home = isHomeUrl(webView);
            if (home) {
                Logger.debug("wintab", "current is floating home, no need to update history, skip");
            } else {
                BookmarkContract.updateVisitedHistory(
                        window.getContentResolver(), url, true);
                String originalUrl = view.getOriginalUrl();
                if (originalUrl != null 
                        && !originalUrl.equalsIgnoreCase(url)) {
                    try {
                        BookmarkContract.updateRedirectHistory(
                                window.getContentResolver(), originalUrl, url, true);
                    } catch (Exception ex) {
                        Logger.debug("wintab", "update history jump url failed", ex);
                    }
                }
            }
        }
        
    }
    
    private class WinWebChromeClient extends WebChromeClient {

        /**
         * Returns true only when the dialog was shown. If building it fails, false lets the
         * WebView use its own handling. OK confirms the result.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                final JsResult result) {
            boolean handled = false;
            try {
                AlertDialog dialog = new AlertDialog.Builder(window)
                        .setTitle(R.string.warning)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
                handled = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return handled;
        }

        /**
         * Works like onJsAlert, with OK confirming the result and Cancel cancelling it.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url,
                String message, final JsResult result) {
            boolean handled = false;
            try {
                AlertDialog dialog = new AlertDialog.Builder(window)
                        .setTitle(R.string.browserFrameFormResubmitLabel)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
                handled = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return handled;
        }
        
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            titleBarView.setProgress(newProgress);
        }

        /**
         * Stores the title, shows it in page mode, then writes it to the history row for the
         * original URL. An existing row gets the new title unless column 3 equals 1, and column 0
         * gives the row id used in the update. When no row exists, one is inserted with the title.
         * Errors are printed, and the cursor is closed afterwards.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            
            pageTitle = title;
            
            if (windowMode == 0) {
                titleBarView.setTitle(getTabTitle());
            }
            
            String original = view.getOriginalUrl();
            // longer URLs exceed SQLITE_MAX_LIKE_PATTERN_LENGTH
            if (!TextUtils.isEmpty(original)
                    && original.length() < 50000) {
                final boolean home = isHomeUrl(webView);
                if (home) {
                    Logger.debug("wintab", "current is floating home, no need to update received title");
                } else {
                    Cursor c = null;
                    try {
                        ContentResolver resolver = window.getContentResolver();
                        c = BookmarkContract.queryHistory(resolver, original);
                        ContentValues values = new ContentValues();
                        if (c != null && c.moveToFirst()) {
                            int cacheHit = c.getInt(3);
                            if (cacheHit != 1) {
                                values.put("title", title);
                                String selection = "_id = ?";
                                String[] selectionArgs = { Integer.valueOf(c
                                        .getInt(0)).toString() };
                                
                                resolver.update(BookmarkContract.CONTENT_URI, values, selection, selectionArgs);
                            }
                        } else {
                            BookmarkContract.insertHistory(resolver, values, true, original, title);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (c != null) {
                        c.close();
                    }
                }
            } else {
                Logger.warn("wintab", "URL is over SQLITE_MAX_LIKE_PATTERN_LENGTH, skip");
            }
        }
        
    }
    
    /**
     * Ignored in select mode. Folders open inside the list. Any other item returns to the page,
     * and its URL loads if it is not empty, with the view restored before the load starts.
     */
    private class BookmarkItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (favoritesList.isSelectMode()) {
                Logger.debug("wintab", "bookmark adapter is empty");
                return;
            }
            
            if (favoritesList.isFolderAt(position)) {
                favoritesList.openItem(position);
            } else {
                String url = favoritesList.getUrlAt(position);
                
                windowMode = 0;
                titleBarView.switchMode(windowMode);
                titleBarView.setTitle(getTabTitle());
                showWebFromFavorites();
                if (!TextUtils.isEmpty(url)) {
                    loadInput(url);
                }
            }
        }
        
    }
    
    /**
     * Same handling as BookmarkItemClickListener, for the history list.
     */
    private class HistoryItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (favoritesList.isSelectMode()) {
                Logger.debug("wintab", "history adapter is empty");
                return;
            }
            
            if (favoritesList.isFolderAt(position)) {
                favoritesList.openItem(position);
            } else {
                String url = favoritesList.getUrlAt(position);
                
                windowMode = 0;
                titleBarView.switchMode(windowMode);
                titleBarView.setTitle(getTabTitle());
                showWebFromFavorites();
                if (!TextUtils.isEmpty(url)) {
                    loadInput(url);
                }
            }
        }
        
    }
    
    /**
     * Same handling as BookmarkItemClickListener, for the speed dial list.
     */
    private class SpeedDialItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (favoritesList.isSelectMode()) {
                Logger.debug("wintab", "speedial adapter is empty");
                return;
            }
            
            if (favoritesList.isFolderAt(position)) {
                favoritesList.openItem(position);
            } else {
                String url = favoritesList.getUrlAt(position);
                
                windowMode = 0;
                titleBarView.switchMode(windowMode);
                titleBarView.setTitle(getTabTitle());
                showWebFromFavorites();
                if (!TextUtils.isEmpty(url)) {
                    loadInput(url);
                }
            }
        }
        
    }
    
    /**
     * Ignored unless the initial guide is on screen. When the guide's button is checked the guide
     * moves to its second step; otherwise the guide closes and the page returns.
     */
    private class GuideActionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (guideView == null || !guideView.isInitialShowing()) {
                return;
            }
            
            if (guideView.isGuideButtonChecked()) {
                guideView.showStep2();
            } else {
                windowMode = 0;
                titleBarView.switchMode(windowMode);
                titleBarView.setTitle(getTabTitle());
                showWebFromFavorites();
            }
        }
        
    }
    
    /**
     * Consumes every touch so nothing under the guide reacts. A touch down during URL entry goes
     * back to guide mode 6 instead of page mode.
     */
    private class GuideBlockTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (1 == windowMode) {
                    windowMode = 6;
                    titleBarView.switchMode(windowMode);
                }
            }
            return true;
        }
        
    }
    
    /**
     * Ignored unless the auto-hide guide is showing; otherwise it closes the guide and returns to
     * the page.
     */
    private class AutoHideGuideClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (guideView == null || !guideView.isAutoHideShowing()) {
                return;
            }
            
            windowMode = 0;
            titleBarView.switchMode(windowMode);
            titleBarView.setTitle(getTabTitle());
            showWebFromFavorites();
        }
        
    }
    
    /**
     * Per-gesture record of the start position and the latest raw position.
     */
    private static class TouchState {
        
        int rawX, rawY;
        int downX, downY;
        // 0 for undecided, 1 for hiding the title bar, 2 for showing it
        int direction;
        
    }
    
    /**
     * Hides the title bar on an upward drag and shows it on a downward one. A move counts once its
     * vertical distance exceeds dragThreshold and is larger than the horizontal distance. With a
     * threshold of 30, dy -40 and dx 10 hides the bar. direction then locks, so one gesture
     * toggles at most once. Returns false, so the WebView still scrolls.
     */
    private class AutoHideTouchListener implements View.OnTouchListener {
        
        private TouchState touchState;
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Multi-touch or a non-page mode drops the state, so a MOVE in that event does
            // nothing; the next DOWN starts fresh.
            if (1 < event.getPointerCount()) {
                Logger.debug("wintab", "multi touch on screen, skip title auto hide/show");
                touchState = null;
            }
            
            if (windowMode != 0) {
                Logger.debug("wintab", "window mode is not normal, skip");
                touchState = null;
            }
            
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchState = new TouchState();
                touchState.rawX = (int) event.getRawX();
                touchState.rawY = (int) event.getRawY();
                touchState.downX = touchState.rawX;
                touchState.downY = touchState.rawY;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState != null && touchState.direction == 0) {
                    touchState.rawX = (int) event.getRawX();
                    touchState.rawY = (int) event.getRawY();
                    
                    int diffX = touchState.rawX - touchState.downX;
                    int diffY = touchState.rawY - touchState.downY;
                    
                    if (Math.abs(diffY) > dragThreshold
                            && Math.abs(diffY) > Math.abs(diffX)) {
                        if (diffY > 0) { // touch drag down
                            // showing title bar
                            if (!titleBarView.isAnimating() && !titleBarView.isShown()) {
                                touchState.direction = 2;
                                titleBarView.showTitleBar();
                            }
                        } else { // touch drag up, hiding title bar
                            if (!titleBarView.isAnimating() && titleBarView.isShown()) {
                                touchState.direction = 1;
                                titleBarView.hideTitleBar();
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // After the first gesture that hides the bar, the auto-hide guide is shown once. Its
            // flag is cleared first, and the bar is forced hidden before the guide appears.
            case MotionEvent.ACTION_UP:
                if (touchState != null && 1 == touchState.direction) {
                    BrowserSettings settings = BrowserSettings.getInstance();
                    if (settings.isFloatingAutoHideGuide()) {
                        settings.setFloatingAutoHideGuide(window, false);
                        titleBarView.forceHide();
                        showAutoHideGuide();
                    }
                }
                touchState = null;
                break;
            default:
            }
            
            return false;
        }
        
    }
    
    /**
     * Consumes every touch while the auto-hide guide is shown. Only a downward drag past
     * dragThreshold counts, and only while the bar is hidden. Releasing after such a drag closes
     * the guide and returns to the page. While the guide is still fresh the state is cleared on
     * every event, so drags do nothing.
     */
    private class AutoHideGuideTouchListener implements View.OnTouchListener {
        
        private TouchState touchState;
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (1 < event.getPointerCount()) {
                touchState = null;
            }
            
            if (guideView != null
                    && guideView.isAutoHideShowing()
                    && guideView.isAutoHideFresh()) {
                Logger.debug("wintab", "show auto hide guide, blocking for 2s");
                touchState = null;
            }
            
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchState = new TouchState();
                touchState.rawY = (int) event.getRawY();
                touchState.downY = touchState.rawY;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState != null && touchState.direction == 0) {
                    touchState.rawY = (int) event.getRawY();
                    int diffY = touchState.rawY - touchState.downY;
                    if (Math.abs(diffY) > dragThreshold && diffY > 0) { // drag down
                        // showing title bar
                        if (!titleBarView.isAnimating() && !titleBarView.isShown()) {
                            touchState.direction = 2;
                            titleBarView.showTitleBar();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (touchState != null && 2 == touchState.direction) {
                    if (guideView != null && guideView.isAutoHideShowing()) {
                        windowMode = 0;
                        titleBarView.switchMode(windowMode);
                        titleBarView.setTitle(getTabTitle());
                        showWebFromFavorites();
                    }
                }
                break;
            default:
            }
            
            return true;
        }
        
    }
    
    /**
     * Ignored unless the corner guide is showing; otherwise it closes the guide and returns to the
     * page.
     */
    private class GuideDoneClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (guideView == null || !guideView.isCornerShowing()) {
                return;
            }
            
            windowMode = 0;
            titleBarView.switchMode(windowMode);
            titleBarView.setTitle(getTabTitle());
            showWebFromFavorites();
        }
        
    }
    
    /**
     * Passes downloads to the app's DownloadHandler only when external storage is mounted.
     * Otherwise a warning dialog is shown and the download is not started.
     */
    private class DownloadHandler implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                String mimetype, long contentLength) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                com.fenronia.browser.DownloadHandler downloader = new com.fenronia.browser.DownloadHandler(window);
                downloader.startDownload(url, userAgent, contentDisposition, mimetype, contentLength, null);
            } else {
                AlertDialog dialog = new AlertDialog.Builder(window)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.download_sdcard_busy_dlg_title)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
            }
        }
        
    }
    
}
