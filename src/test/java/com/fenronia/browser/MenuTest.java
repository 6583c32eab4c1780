/*
 * Opens BrowserActivity on a page and drives the main menu and the page callbacks. Results are
 * checked through started intents, shadow WebView state, the latest dialog, toasts or the
 * provider. tap presses the menu key, turns the menu pager to a page index and clicks an item by
 * id, idling after each step. started returns the next started intent's class name, or its action
 * when it has no component. The upgrade test points a preference at LocalServer and polls with
 * sleeps and idles.
 */
package com.fenronia.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.view.ActionChoiceDialog;
import com.fenronia.browser.view.BoatWebView;
import com.fenronia.browser.view.BrightnessDialog;
import com.fenronia.browser.view.FindDialog;
import com.fenronia.browser.view.SpeedialItem;
import com.fenronia.browser.view.WhatsNewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import localserver.LocalServer;

/** The main menu and the page dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private static final String PAGE = "http://page.example.com/";

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Loads PAGE into the current tab so that menu items acting on the page have one to act on.
     */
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
        // false turns the page without the scroll animation, so the target item is in place before
        // the click.
        pager.setCurrentItem(page, false);
        idle();
        activity.findViewById(R.id.menu_view).findViewById(id).performClick();
        idle();
    }

    private static String started(BrowserActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        // An intent without a component is identified by its action instead.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    /**
     * Menu pages 0 to 2 each hold a set of items. Launching items are checked by the started
     * class. The user agent item is checked by its key extra and history by show_bookmark false.
     * Page actions are checked by reload count, toggled settings, the loaded URL, the dialog type
     * and the toast.
     */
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
        // This launch is checked by its extra rather than its class.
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
        // Exactly one reload shows refresh acted once on the current WebView.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        boolean fullscreen = settings.isFullscreen();
        tap(activity, 0, R.id.menu_fs);
        assertNotEquals(fullscreen, settings.isFullscreen());
        boolean day = settings.isDayMode();
        tap(activity, 1, R.id.menu_nd_switch);
        assertNotEquals(day, settings.isDayMode());
        // going to night shows the slider for its brightness
        assertTrue(ShadowDialog.getLatestDialog() instanceof BrightnessDialog);
        tap(activity, 1, R.id.menu_mobile);
        // The mobile item loads PAGE as rewritten by the settings' toGwtUrl.
        assertEquals(settings.toGwtUrl(PAGE), shadowOf(webView).getLastLoadedUrl());

        tap(activity, 1, R.id.menu_find);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FindDialog);
        tap(activity, 2, R.id.menu_help);
        assertTrue(ShadowDialog.getLatestDialog() instanceof WhatsNewDialog);
        // copy starts the page's text selection; this platform has none to start
        tap(activity, 2, R.id.menu_copy);
        assertEquals(activity.getString(R.string.select_text_failed), ShadowToast.getTextOfLatestToast());

        tap(activity, 0, R.id.menu_homepage);
        assertTrue(activity.isHomeShowing());
    }

    /**
     * Twenty dials at positions 0 to 19 are added so that some stay hidden in the collapsed grid.
     * The dial at 0 is found among the laid-out children, and open and delete reach
     * onContextItemSelected with menu info built for that cell. After the delete 19 dials remain,
     * and each row's column 10 equals its cursor position, so positions run 0 to 18 with no gap.
     */
    @Test
    public void speedDialLongPressMenuOpensAndDeletes() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        BookmarkContract.addSpeedDial(cr, "http://dial.example.com/", "Dial Example", 0);
        // more dials than the collapsed grid shows
        for (int i = 1; i < 20; i++) {
            BookmarkContract.addSpeedDial(cr, "http://dial" + i + ".example.com/", "Dial " + i, i);
        }
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        idle();
        GridView grid = (GridView) activity.findViewById(R.id.quick_dial);
        SpeedialItem dial = null;
        for (int i = 0; i < grid.getChildCount() && dial == null; i++) {
            SpeedialItem item = (SpeedialItem) grid.getChildAt(i);
            dial = "Dial Example".equals(item.getTitle()) ? item : null;
        }
        // The overridden getMenuInfo hands this view, its grid position and its id to the
        // activity.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                dial, grid.getPositionForView(dial), dial.getItemId());

        activity.onContextItemSelected(new RoboMenuItem(R.id.sd_open) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        assertEquals("http://dial.example.com/", shadowOf(activity.getCurrentWebView()).getLastLoadedUrl());
        activity.onBackPressed();
        activity.onContextItemSelected(new RoboMenuItem(R.id.sd_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // the later dials, hidden ones too, close the gap
        Cursor c = BookmarkContract.getSpeedDials(cr, 100);
        assertEquals(19, c.getCount());
        while (c.moveToNext()) {
            assertNotEquals("http://dial.example.com/", c.getString(2));
            assertEquals(c.getPosition(), c.getInt(10));
        }
        c.close();
    }

    /**
     * A market link, a JavaScript confirm and a geolocation request each raise their own UI.
     * shouldOverrideUrlLoading returns true and shows an ActionChoiceDialog, and the confirm
     * dialog's left button answers true. The prompt's allow button calls back with the origin and
     * allow set.
     */
    @Test
    public void pageCallbacksOpenTheirDialogs() {
        BrowserActivity activity = startOnPage();
        BoatWebView webView = activity.getCurrentWebView();

        // a store link asks what to do with it
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ActionChoiceDialog);

        // a JavaScript confirm is answered by the dialog's OK
        final boolean[] answer = new boolean[1];
        // The receiver copies the final answer out so the test can read it after the click.
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                answer[0] = r.getResult();
            }
        });
        assertTrue(webView.getWebChromeClient().onJsConfirm(webView, PAGE, "Sure?", result));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.popup_dialog_button_left).performClick();
        assertTrue(answer[0]);

        // a site asking for the location waits for the prompt's answer
        final String[] granted = new String[1];
        webView.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://geo.example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        granted[0] = origin + " " + allow;
                    }
                });
        activity.findViewById(R.id.GeolocationPermissionsPrompt_allow).performClick();
        assertEquals("http://geo.example.com true", granted[0]);
    }

    /**
     * Once text is entered the matches view is visible, and its text must be the matches_found
     * plural for a count of 0.
     */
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

    /**
     * On the home view, set_homepage only shows a tip, and on a page it stores that page's URL.
     * add_shortcut pins exactly one shortcut whose intent data is the page. After loading another
     * page, goHome loads the stored homepage.
     */
    @Test
    public void setAsHomepageStoresTheUrlAndHomeLoadsIt() {
        BrowserActivity activity = startOnPage();
        // on the home page the page actions only tell what they need
        activity.goHome();
        activity.sharePage();
        ShadowDialog.getLatestDialog().findViewById(R.id.set_homepage).performClick();
        assertEquals(activity.getString(R.string.home_action_tips), ShadowToast.getTextOfLatestToast());
        activity.loadUrl(activity.getCurrentTab(), PAGE);
        activity.sharePage();
        ShadowDialog.getLatestDialog().findViewById(R.id.set_homepage).performClick();
        assertEquals(PAGE, BrowserSettings.getInstance().getHomepage());
        // add to home screen pins a shortcut that opens the page
        activity.sharePage();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_shortcut).performClick();
        java.util.List<android.content.pm.ShortcutInfo> pinned =
                activity.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(PAGE, pinned.get(0).getIntent().getDataString());
        activity.loadUrl(activity.getCurrentTab(), "http://other.example.com/");
        activity.goHome();
        assertEquals(PAGE, shadowOf(activity.getCurrentWebView()).getLastLoadedUrl());
    }

    /**
     * Depends on prompt-on-exit being on by default. The exit item then shows a dialog and leaves
     * the activity running.
     */
    @Test
    public void exitPromptsWhenTheSettingAsks() {
        BrowserActivity activity = startOnPage();
        assertTrue(BrowserSettings.getInstance().isPromptWhenExit());
        tap(activity, 0, R.id.menu_exit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(!activity.isFinishing());
    }

    /**
     * The server answers /upgrade with versioncode 99, which the test takes as newer than the
     * running build, and the activity must start the store link for its own package. The started
     * intent is polled up to 100 times at 50 ms because the check runs over the network.
     */
    @Test
    public void checkUpgradeOpensTheStoreWhenTheServerHasANewerRelease() throws Exception {
        File dir = Files.createTempDirectory("upgrade").toFile();
        Files.write(new File(dir, "upgrade").toPath(), "{\"versioncode\": 99}".getBytes("UTF-8"));
        LocalServer server = new LocalServer(new File(dir, "themes.json"));
        int port = server.start(0);
        try {
            BrowserActivity activity = startOnPage();
            // Written after start but before the tap, so the check reads the local server's URL.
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
