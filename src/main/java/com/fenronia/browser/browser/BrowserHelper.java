/*
 * Static flags record which screens still need WebView work: the browser, bookmark ads, exit ads
 * and the floating window. Activating the browser or a floating web view calls startTimers, and
 * deactivateBrowser calls stopTimers only once all four flags are clear. cookieSyncActive and
 * timersRunning remember what was last issued, so CookieSyncManager and WebView timer calls happen
 * only on a real change of state. All of this state is static, so every caller in the process
 * shares it.
 */
package com.fenronia.browser.browser;

import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.fenronia.browser.util.Logger;

/**
 * Tracks which parts of the browser are active and starts or pauses
 * cookie syncing and WebView timers accordingly.
 */
public class BrowserHelper {
    private static boolean browserActive = false;
    private static boolean bookmarkAdsActive = false;
    private static boolean exitAdsActive = false;
    private static boolean floatingActive = false;
    /**
     * These two flags mirror the last startSync/stopSync and resumeTimers/pauseTimers actually
     * issued. Repeated start or stop requests are therefore no-ops.
     */
    private static boolean cookieSyncActive = false;
    private static boolean timersRunning = false;

    /**
     * Cookie sync starts even when w is null. Timers resume only when a WebView is supplied,
     * because resumeTimers is called on an instance even though it affects all WebViews.
     */
    private static void startTimers(WebView w) {
        if (!cookieSyncActive) {
            cookieSyncActive = true;
            Logger.debug("webviewtimersmgr", "cookie start sync +++++");
            CookieSyncManager.getInstance().startSync();
        }
        if (w != null && !timersRunning) {
            timersRunning = true;
            Logger.debug("webviewtimersmgr", "webview resume timers +++++");
            w.resumeTimers();
        }
    }

    /**
     * Returns true only when it actually paused the timers. With w null, cookie sync still stops,
     * but timersRunning stays true and the result is false.
     */
    private static boolean stopTimers(WebView w) {
        if (cookieSyncActive) {
            cookieSyncActive = false;
            Logger.debug("webviewtimersmgr", "cookie stop sync -----");
            CookieSyncManager.getInstance().stopSync();
        }
        if (w != null && timersRunning) {
            timersRunning = false;
            w.pauseTimers();
            Logger.debug("webviewtimersmgr", "webview pause timers -----");
            return true;
        }

        return false;
    }

    public static void activateBrowser(WebView w) {
        browserActive = true;
        startTimers(w);
    }

    public static boolean deactivateBrowser(WebView w) {
        browserActive = false;
        Logger.debug("webviewtimersmgr", "pause webview timers if needed, sBrowserActive=" + browserActive + ", sBookmarkAdsActive=" + bookmarkAdsActive + ", sExitAdsActive=" + exitAdsActive + ", sFloatingActive=" + floatingActive);
        // Since browserActive was just cleared, the outcome depends on the other three flags. For
        // example, with floatingActive set the result is false and timers keep running.
        if (!browserActive && !bookmarkAdsActive && !exitAdsActive && !floatingActive) {
            return stopTimers(w);
        }

        return false;
    }

    /**
     * The set/clear methods only record state and never start or stop anything themselves. Pausing
     * happens only in a later deactivateBrowser call.
     */
    public static void setBookmarkAdsActive() {
        bookmarkAdsActive = true;
    }

    public static void clearBookmarkAdsActive() {
        bookmarkAdsActive = false;
    }

    public static void setExitAdsActive() {
        exitAdsActive = true;
    }

    public static void clearExitAdsActive() {
        exitAdsActive = false;
    }

    public static void setFloatingActive() {
        floatingActive = true;
    }

    public static void clearFloatingActive() {
        floatingActive = false;
    }

    public static void resumeTimers(WebView w) {
        startTimers(w);
    }

    public static void checkTimersRunning() {
        if (!timersRunning) {
        }
    }

    /** The floating browser is running (FloatingService). */
    public static void start() {
        setFloatingActive();
    }

    /**
     * Clearing the floating flag does not pause timers; a following deactivateBrowser does, if no
     * other flag is set.
     */
    public static void stop() {
        clearFloatingActive();
    }

    /** A page with native ads (the downloads page) is gone. */
    public static void release() {
        clearBookmarkAdsActive();
    }

    /** A floating window's web view needs the timers even when the main browser paused them. */
    public static void initWebView(WebView w) {
        startTimers(w);
    }

    public static void onPageLoaded() {
        checkTimersRunning();
    }

    public static void onHttpUrlLoaded() {
        checkTimersRunning();
    }

    /**
     * Looper.myLooper() is null on a thread without a looper, so such threads also fail this
     * check.
     */
    public static void checkUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("must be called on the UI thread");
        }
    }
}
