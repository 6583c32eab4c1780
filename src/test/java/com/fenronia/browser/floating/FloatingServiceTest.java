/*
 * Exercises the floating-window service under Robolectric: share intents go to
 * FloatingShareActivity, the service starts it queues are handed to
 * FloatingService.onStartCommand, and the tests then inspect the newest window's views and its
 * WebView shadow. setUp restarts the trial clock and builds the service, and after each test all
 * windows are closed and the resulting intents are handed over too. The tests cover the
 * eight-window cap, typing a URL and closing a window, picking from the bookmarks panel, and the
 * redirect to the expire screen once the trial has run out.
 */
package com.fenronia.browser.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.bookmark.BookmarkUtils;
import com.fenronia.browser.browser.BrowserSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest {
    private Application app;
    /**
     * Built once per test in setUp, and the only receiver of the intents that deliver() drains.
     */
    private FloatingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BrowserSettings settings = BrowserSettings.getInstance();
        // The trial starts now, so shares open windows instead of the expire screen.
        // expiredTrialShowsExpireScreen moves this start 8 days back to get the other branch.
        settings.setFloatingTrialStart(app, System.currentTimeMillis());
        settings.setFloatingCornerGuide(app, false);
        service = Robolectric.setupService(FloatingService.class);
    }

    @After
    public void tearDown() {
        // Window counts are read through a static WindowCache call, so windows left open would
        // leak into the next test's counts. Closing only queues intents, which deliver() then
        // hands to the service.
        StandOutWindow.closeAll(app, FloatingService.class);
        deliver();
    }

    /** Hands the intents started for the service to it, as the system would. */
    private void deliver() {
        Intent intent;
        // Each call to getNextStartedService removes the intent it returns. Intents started while
        // one is being handled are therefore picked up by the same loop, and it stops only when
        // the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            service.onStartCommand(intent, 0, 0);
    }

    private void share(String url) {
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, url);
        // Creating the activity is enough for it to start the service. The intent sits in the
        // shadow's queue until deliver() passes it on.
        Robolectric.buildActivity(FloatingShareActivity.class, intent).create();
        deliver();
    }

    private FloatingHost last() {
        int id = 0;
        // Keeps whichever id the set yields last, and the tests treat that as the newest window.
        // If no window exists, id stays 0.
        for (Integer i : service.getExistingIds())
            id = i;
        return service.getWindow(id);
    }

    private static WebView webView(FloatingHost host) {
        ViewGroup body = (ViewGroup) host.findViewById(R.id.body);
        // Takes the body's first child to be the WebView. While the bookmarks panel is open, the
        // same slot holds a ListView instead.
        return (WebView) body.getChildAt(0);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A zero-length tap at (1,1), given relative to the view: DOWN and UP share one timestamp,
        // which is enough for a click.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void sharedLinksOpenWindowsUpToEight() {
        share("http://example.com/one");
        FloatingHost first = last();
        assertTrue(StandOutWindow.isShowing(first.id));
        assertEquals("http://example.com/one", shadowOf(webView(first)).getLastLoadedUrl());

        share("http://example.com/two");
        assertEquals(2, WindowCache.getCacheSize(FloatingService.class));
        assertEquals("http://example.com/two", shadowOf(webView(last())).getLastLoadedUrl());

        // Shares 3 to 9 are seven more, nine in all. The cache stops at 8, and the ninth share
        // raises the max-windows alert instead of a window.
        for (int i = 3; i <= 9; i++)
            share("http://example.com/" + i);
        assertEquals(8, WindowCache.getCacheSize(FloatingService.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.floating_tab_dialog_max_alert_desc),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void typedUrlLoadsAndCloseRemovesWindow() {
        share("http://example.com/one");
        FloatingHost host = last();

        // Tapping the search icon shows the URL field. Enter then loads the typed text as given.
        tap(host.findViewById(R.id.searchIV));
        TextView input = (TextView) host.findViewById(R.id.titleET);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText("http://example.org/typed");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("http://example.org/typed", shadowOf(webView(host)).getLastLoadedUrl());

        tap(host.findViewById(R.id.closeIV));
        // The close tap only queues a service intent, so the window is gone only after this
        // delivery.
        deliver();
        assertEquals(0, WindowCache.getCacheSize(FloatingService.class));
        assertFalse(StandOutWindow.isShowing(host.id));
    }

    @Test
    public void bookmarksPanelLoadsTheTappedBookmarksUrl() {
        // Both bookmark preferences are set false before the row is added.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("syncbookmark", false).putBoolean("addaskbookmark", false).commit();
        BookmarkUtils.addBookmark(app, app.getContentResolver(), "http://alpha.example.org/docs",
                "Alpha Docs", null, false, 1, 0, false);
        share("http://example.com/one");
        FloatingHost host = last();

        tap(host.findViewById(R.id.menuIV));
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.mi_bookmark).performClick();
        // Runs the work the menu item posted, so the body has switched to the bookmark list before
        // it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = (ListView) ((ViewGroup) host.findViewById(R.id.body)).getChildAt(0);
        // Position 0 is the only bookmark added above. Clicking it puts the WebView back in the
        // body and loads that bookmark's URL.
        list.performItemClick(null, 0, 0);
        assertEquals("http://alpha.example.org/docs", shadowOf(webView(host)).getLastLoadedUrl());
    }

    @Test
    public void expiredTrialShowsExpireScreen() {
        // 8 * 24 * 3600 * 1000L is 691,200,000 ms, eight days before now. The trailing L makes the
        // last product long, and the int part 691,200 does not overflow.
        BrowserSettings.getInstance().setFloatingTrialStart(app,
                System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/late"));
        Robolectric.buildActivity(FloatingShareActivity.class, view).create();

        // With the trial over, no service intent is queued. The URL goes to FloatingExpireActivity
        // as the "url" extra instead.
        assertNull(shadowOf(app).getNextStartedService());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FloatingExpireActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://example.com/late", started.getStringExtra("url"));

        FloatingExpireActivity expire = Robolectric.buildActivity(FloatingExpireActivity.class, started).setup().get();
        // The right button opens BrowserActivity with the URL as the intent data and finishes the
        // expire screen.
        expire.findViewById(R.id.floatingtab_expire_right_btn).performClick();
        Intent open = shadowOf(expire).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://example.com/late", open.getDataString());
        assertTrue(expire.isFinishing());
    }
}
