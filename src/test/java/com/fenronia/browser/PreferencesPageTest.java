/*
 * Robolectric tests that drive the preferences activity through its own list rows and bottom-bar
 * buttons, then check that each change reaches the browser activity, its web view, the shared
 * preferences, the history provider or the result intent. Each test opens the page with open,
 * which stores the activity controller in a field so the test can pause the page later. Rows are
 * found by key with row and clicked with tap. done presses the right bottom button. The upgrade
 * test points the upgrade_server preference at a LocalServer so that it can see both a served
 * answer and a failed request.
 */
package com.fenronia.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.theme.ThemeTest;
import com.fenronia.browser.view.BoatWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PreferencesPageTest {
    /**
     * Application of the Robolectric runtime, used to build intents, read strings and reach the
     * default shared preferences.
     */
    private Application app;
    /**
     * Set by open and used by tests that call pause; it holds only the page opened most recently.
     */
    private ActivityController<DFPreferencesPage> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The same call ThemeActivityTest uses to model a new process, run before every test so
        // each one starts from the same theme state.
        ThemeTest.restart(app);
    }

    private DFPreferencesPage open(Intent intent) {
        // setup() runs create, start and resume, so the returned page is already on screen.
        controller = Robolectric.buildActivity(DFPreferencesPage.class, intent).setup();
        return controller.get();
    }

    private static ViewAnimator pages(DFPreferencesPage page) {
        // The content frame's first child is a ViewAnimator with one child per list page;
        // getCurrentView is the list being shown, and child 0 is the main list.
        FrameLayout content = (FrameLayout) page.findViewById(R.id.base_content);
        return (ViewAnimator) content.getChildAt(0);
    }

    /** Clicks a row of the list on screen the way a tap does, with the row laid out. */
    private static void tap(DFPreferencesPage page, int position) {
        // Runs posted work first, such as a page switch from the previous tap, so the list read
        // next is the one now shown.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) pages(page).getCurrentView();
        View root = page.getWindow().getDecorView();
        // Lays out the whole window at 480 by 4000 so every row becomes a real child of the
        // ListView; without layout the list has no children and getChildAt returns null.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        // The child index is the adapter position minus the first visible position, so with the
        // list at the top, position 5 is child 5; the position is also passed as the row id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()),
                position, position);
        // Lets whatever the click posted, such as opening a sub-page or a dialog, run before the
        // caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int row(DFPreferencesPage page, String key) {
        // Scans the adapter of the list now shown and returns the first PreferenceItem whose key
        // matches, skipping items of any other type; the test fails with an AssertionError if no
        // row has the key.
        ListAdapter adapter = ((ListView) pages(page).getCurrentView()).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof DFPreferencesPage.PreferenceItem
                    && key.equals(((DFPreferencesPage.PreferenceItem) item).key)) {
                return i;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static void done(Activity page) {
        // The right bottom button, followed by an idle so its posted work runs before the caller
        // asserts.
        page.findViewById(R.id.base_bottom_bar_right_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userAgentAndJavaScriptReachRegisteredWebView() {
        // The browser loads a page first so that it has a current web view whose settings can be
        // read before and after.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        browser.loadUrl(browser.getCurrentTab(), "http://a.example.com/");
        BoatWebView webView = browser.getCurrentWebView(); // registered by the browser
        assertTrue(webView.getSettings().getJavaScriptEnabled()); // the settings apply at once
        String agent = webView.getSettings().getUserAgentString();
        DFPreferencesPage page = open(new Intent(app, DFPreferencesPage.class));

        // After this tap the page-content list is shown; the taps below toggle JavaScript off,
        // since it was on above, and open the user agent choices.
        tap(page, 1); // page content
        tap(page, row(page, "enable_javascript"));
        tap(page, row(page, "user_agent"));
        tap(page, 1); // Desktop
        done(page);
        controller.pause(); // the page reloads the settings when it leaves the screen

        // The same web view object is checked, so the new settings reach a view that already
        // existed rather than only new ones.
        assertFalse(webView.getSettings().getJavaScriptEnabled());
        assertEquals("DESKTOP", BrowserSettings.getInstance().getUserAgentType());
        assertFalse(agent.equals(webView.getSettings().getUserAgentString()));
    }

    @Test
    public void keepScreenOnAndVolumeKeysReachTheBrowser() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        browser.loadUrl(browser.getCurrentTab(), "http://a.example.com/");
        // Opening through the browser makes the page a started activity, and the captured intent
        // is needed later to hand its result back.
        browser.openSettings(null, null);
        Intent started = shadowOf(browser).getNextStartedActivity();
        DFPreferencesPage page = open(started);
        tap(page, 0); // browser settings
        tap(page, row(page, "keep_screen_on"));
        tap(page, row(page, "vol_settings"));
        tap(page, 1); // volume keys scroll the page
        done(page);
        page.findViewById(R.id.base_bottom_bar_left_btn).performClick(); // main list
        page.findViewById(R.id.base_bottom_bar_left_btn).performClick(); // closes
        controller.pause();
        // Robolectric does not deliver the page's result to the browser by itself, so the result
        // code and intent are passed to the browser's onActivityResult here.
        shadowOf(browser).receiveResult(started, shadowOf(page).getResultCode(),
                shadowOf(page).getResultIntent());

        assertTrue((browser.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // onKeyDown returning true means the browser consumed volume down, which follows from the
        // volume keys option picked above.
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }

    /** Taps "Check for upgrade" and waits for the toast that answers it. */
    private String checkUpgrade(DFPreferencesPage page) throws Exception {
        // Clears earlier toasts so the loop below waits for the answer to this tap and not a toast
        // left by an earlier check.
        ShadowToast.reset();
        tap(page, 5);
        // Polls up to 100 times with 50 ms sleeps, about five seconds, idling the main looper each
        // time so an answer posted from another thread can show its toast.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void checkForUpgradeRowAsksTheServerAndSaysWhenItCannot() throws Exception {
        // The temp directory holds a file named upgrade whose JSON carries versioncode 1, served
        // at the /upgrade path put into upgrade_server.
        File dir = Files.createTempDirectory("upgrade").toFile();
        Files.write(new File(dir, "upgrade").toPath(), "{\"versioncode\": 1}".getBytes("UTF-8"));
        LocalServer server = new LocalServer(new File(dir, "themes.json"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("upgrade_server", "http://localhost:" + server.start(0) + "/upgrade").commit();
        DFPreferencesPage page = open(new Intent(app, DFPreferencesPage.class));
        try {
            assertEquals(app.getString(R.string.upgrade_latest), checkUpgrade(page));
        } finally {
            // Stopped in finally so the server does not outlive a failed assertion; it must also
            // be stopped before the second check, which expects the request to fail.
            server.stop();
        }
        assertEquals(app.getString(R.string.upgrade_failed), checkUpgrade(page));
        // Neither answer moves the page off the main list.
        assertEquals(0, pages(page).getDisplayedChild());
    }

    @Test
    public void homepageKeyEditsTheHomepageThatHomeLoads() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        browser.loadUrl(browser.getCurrentTab(), "http://a.example.com/");
        // The browser opens the page with the homepage key and a value, and the page is closed
        // with done without any row being tapped.
        browser.openSettings("homepage", "http://home.example/");
        DFPreferencesPage page = open(shadowOf(browser).getNextStartedActivity());
        done(page);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());

        // Home then loads the value that was passed in, so done alone saves it.
        browser.goHome();
        assertEquals("http://home.example/", shadowOf(browser.getCurrentWebView()).getLastLoadedUrl());
    }

    @Test
    public void clearDataEmptiesHistoryAndTellsTheCaller() {
        // Records one visit so that history is not empty before clearing.
        BookmarkContract.updateVisitedHistory(app.getContentResolver(), "http://seen.example/", true);
        DFPreferencesPage page = open(new Intent(app, DFPreferencesPage.class));
        tap(page, 3); // clear data: history is checked by default
        done(page);
        // Counts entries with at least one visit; zero means the clear removed the visit recorded
        // above.
        Cursor c = app.getContentResolver().query(BookmarkContract.BOOKMARKS_URI, null,
                "visits > 0", null, null);
        assertEquals(0, c.getCount());
        c.close();

        page.findViewById(R.id.base_bottom_bar_left_btn).performClick(); // back on the main list
        // The history_cleared extra is in the result once the page is back on its main list.
        assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("history_cleared", false));
    }

    @Test
    public void resetRestoresDefaultsAndKeepsKeptKeys() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Puts non-default values in the preferences: the reset must restore JavaScript and the
        // homepage but leave saved_push_tag, create_time, floating_trial_start and syncbookmark as
        // set.
        prefs.edit().putBoolean("enable_javascript", false).putString("saved_push_tag", "t1")
                .putLong("create_time", 42L)
                .putBoolean("syncbookmark", false).commit();
        BrowserSettings.getInstance().setHomepage(app, "http://x.example/", false);
        BrowserSettings.getInstance().setFloatingTrialStart(app, 7L);
        DFPreferencesPage page = open(new Intent(app, DFPreferencesPage.class));
        tap(page, 4);
        // Row 4 is the reset row on the main list; dlg_btn2 in the dialog it opens confirms the
        // reset.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_btn2).performClick();

        assertTrue(BrowserSettings.getInstance().isJavascriptEnabled());
        assertEquals("boat://home", BrowserSettings.getInstance().getHomepage());
        assertEquals("t1", prefs.getString("saved_push_tag", null));
        assertEquals(42L, prefs.getLong("create_time", 0));
        assertEquals(7L, prefs.getLong("floating_trial_start", -1));
        assertFalse(prefs.getBoolean("syncbookmark", true));
        // A confirmed reset sets reset_to_default in the result and finishes the page.
        assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("reset_to_default", false));
        assertTrue(page.isFinishing());
    }
}
