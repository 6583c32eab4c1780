package com.fenronia.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.view.BoatWebView;
import com.fenronia.browser.view.FindDialog;
import com.fenronia.browser.view.WhatsNewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import localserver.LocalServer;

/** The main menu and the page dialogs (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private static final String PAGE = "http://page.example.com/";

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static BrowserActivity startOnPage() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        idle();
        activity.loadUrl(activity.getCurrentTab(), PAGE);
        return activity;
    }

    /** Opens the menu with the hardware key, turns to the item's page and taps the item. */
    private static void tap(BrowserActivity activity, int page, int id) {
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, null);
        assertTrue(activity.isMenuShowing());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.menu_pager);
        pager.setCurrentItem(page, false);
        idle();
        activity.findViewById(R.id.menu_view).findViewById(id).performClick();
        idle();
    }

    private static String started(BrowserActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void eachMenuItemReachesItsTarget() {
        BrowserActivity activity = startOnPage();
        BoatWebView webView = activity.getCurrentWebView();
        BrowserSettings settings = BrowserSettings.getInstance();

        tap(activity, 0, R.id.menu_dl);
        assertEquals(DFDownloadPage.class.getName(), started(activity));
        tap(activity, 0, R.id.menu_settings);
        assertEquals(DFPreferencesPage.class.getName(), started(activity));
        tap(activity, 0, R.id.menu_gesture);
        assertEquals(com.fenronia.browser.gesture.GestureActivity.class.getName(), started(activity));
        tap(activity, 0, R.id.menu_appcenter);
        assertEquals(BrowserActivity.class.getName(), started(activity));
        tap(activity, 1, R.id.menu_ua);
        assertEquals("user_agent", shadowOf(activity).getNextStartedActivity().getStringExtra("key"));
        tap(activity, 1, R.id.menu_theme);
        assertEquals(ThemeActivity.class.getName(), started(activity));
        tap(activity, 1, R.id.menu_screenshot);
        assertEquals(com.fenronia.browser.screenshot.CropImageActivity.class.getName(), started(activity));
        tap(activity, 1, R.id.menu_history);
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(DFBookmarksPage.class.getName(), history.getComponent().getClassName());
        assertEquals(false, history.getBooleanExtra("show_bookmark", true));

        tap(activity, 0, R.id.menu_refresh);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        boolean fullscreen = settings.isFullscreen();
        tap(activity, 0, R.id.menu_fs);
        assertNotEquals(fullscreen, settings.isFullscreen());
        boolean night = settings.isNightMode();
        tap(activity, 1, R.id.menu_nd_switch);
        assertNotEquals(night, settings.isNightMode());
        tap(activity, 1, R.id.menu_mobile);
        assertEquals(settings.toGwtUrl(PAGE), shadowOf(webView).getLastLoadedUrl());

        tap(activity, 1, R.id.menu_find);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FindDialog);
        tap(activity, 2, R.id.menu_help);
        assertTrue(ShadowDialog.getLatestDialog() instanceof WhatsNewDialog);

        tap(activity, 0, R.id.menu_homepage);
        assertTrue(activity.isHomeShowing());
    }

    @Test
    public void findInPageSearchesCurrentWebView() {
        BrowserActivity activity = startOnPage();
        activity.showFindDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.edit)).getText().append("example");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.matches_view).getVisibility());
        assertEquals(activity.getResources().getQuantityString(R.plurals.matches_found, 0, 0),
                ((TextView) dialog.findViewById(R.id.matches)).getText().toString());
    }

    @Test
    public void setAsHomepageStoresTheUrlAndHomeLoadsIt() {
        BrowserActivity activity = startOnPage();
        activity.sharePage();
        ShadowDialog.getLatestDialog().findViewById(R.id.set_homepage).performClick();
        assertEquals(PAGE, BrowserSettings.getInstance().getHomepage());
        activity.loadUrl(activity.getCurrentTab(), "http://other.example.com/");
        activity.goHome();
        assertEquals(PAGE, shadowOf(activity.getCurrentWebView()).getLastLoadedUrl());
    }

    @Test
    public void exitPromptsWhenTheSettingAsks() {
        BrowserActivity activity = startOnPage();
        assertTrue(BrowserSettings.getInstance().isPromptWhenExit());
        tap(activity, 0, R.id.menu_exit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void checkUpgradeOpensTheStoreWhenTheServerHasANewerRelease() throws Exception {
        File dir = Files.createTempDirectory("upgrade").toFile();
        Files.write(new File(dir, "upgrade").toPath(), "{\"versioncode\": 99}".getBytes("UTF-8"));
        LocalServer server = new LocalServer(new File(dir, "themes.json"));
        int port = server.start(0);
        try {
            BrowserActivity activity = startOnPage();
            android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString("upgrade_server", "http://localhost:" + port + "/upgrade").commit();
            tap(activity, 2, R.id.menu_check_upgrade);
            Intent market = null;
            for (int i = 0; i < 100 && market == null; i++) {
                Thread.sleep(50);
                idle();
                market = shadowOf(activity).getNextStartedActivity();
            }
            assertEquals("market://details?id=com.fenronia.browser", market.getDataString());
        } finally {
            server.stop();
        }
    }
}
