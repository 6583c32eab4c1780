package com.fenronia.browser;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;

import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.Analytics;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Common base for screens. It applies brightness and window flags, keeps the theme listener, and
 * hooks the analytics lifecycle calls.
 */
public class BaseActivity extends Activity implements ThemeManager.ThemeListener {

    protected int horizontalPadding = 0;
    protected int verticalPadding = 0;

    protected int screenWidth;
    protected int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeManager tm = ThemeManager.getInstance();
        // A screen started in a new process (a notification, a restore) before BrowserActivity
        if (tm.getCurrentTheme() == null) {
            CookieSyncManager.createInstance(this);
            BrowserSettings.getInstance().init(getApplicationContext());
            tm.init(getApplicationContext());
        }

        BrowserSettings.applyBrightness(this);

        tm.addListener(this);

        // Cache resolved padding, size
        horizontalPadding = getResources().getDimensionPixelSize(R.dimen.horizontal_panel_padding);
        verticalPadding = getResources().getDimensionPixelSize(R.dimen.vertical_panel_padding);
        final Display display = getWindowManager().getDefaultDisplay();
        screenWidth = Browser.getDisplayWidth(display);
        screenHeight = Browser.getDisplayHeight(display);

        applyWindowFlags(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final Display display = getWindowManager().getDefaultDisplay();
        screenWidth = Browser.getDisplayWidth(display);
        screenHeight = Browser.getDisplayHeight(display);
        applyWindowFlags(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here keeps ThemeManager from holding a destroyed activity.
        ThemeManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Guards against exceptions thrown while creating the thumbnail.
     * */
    @Override
    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
        boolean ret = false;
        try {
            ret = super.onCreateThumbnail(outBitmap, canvas);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    @Override
    public void onThemeChanged(Theme currentTheme) {
        refreshTab();
    }

    @Override
    public void onThemeListChanged() {
    }

    /**
     * A theme change is routed to onTabChanged with the current theme. Here onTabChanged applies
     * the theme and refreshes the views; subclasses may override it.
     */
    public void refreshTab() {
        ThemeManager tm = ThemeManager.getInstance();
        onTabChanged(tm.getCurrentTheme());
    }

    public void onTabChanged(Theme theme) {
        applyTheme(theme);
        refreshViews();
    }

    public void applyCurrentTheme() {
        applyTheme(ThemeManager.getInstance().getCurrentTheme());
    }

    /** Subclasses style their views with the theme here. */
    public void applyTheme(Theme theme) {
    }

    /** Subclasses restyle views that applyTheme does not reach. */
    public void refreshViews() {
    }

    protected boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public int getHorizontalPadding() {
        return horizontalPadding;
    }

    public int getVerticalPadding() {
        return verticalPadding;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * setFlags with FLAG_FULLSCREEN as the mask changes only that bit, clearing it when fullscreen
     * is off (full screen is also on in landscape when that setting asks); FLAG_KEEP_SCREEN_ON
     * likewise follows its setting. This also marks the browser as running in ExitHelper, so every
     * screen using it keeps the process alive.
     */
    public static void applyWindowFlags(Activity ctx) {
        BrowserSettings.applyBrightness(ctx);
        final BrowserSettings settings = BrowserSettings.getInstance();
        final boolean landscape = ctx.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        final int flags = settings.isFullscreen()
                || settings.isFullscreenWhenLandscape() && landscape
                ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0;
        ctx.getWindow().setFlags(flags, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ctx.getWindow().setFlags(settings.isKeepScreenOn()
                ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Browser.lastOrientation = -1;
        ExitHelper.startBrowser();

        settings.updateBrowserOrientation(ctx);
    }

    public static void init(Activity ctx) {
        applyWindowFlags(ctx);
    }

    public static void applyBaseSetup(Activity ctx) {
        applyWindowFlags(ctx);
    }

}
