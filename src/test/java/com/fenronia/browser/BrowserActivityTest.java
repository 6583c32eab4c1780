/*
 * Starts BrowserActivity under Robolectric and checks what it shows and loads, through shadow
 * WebViews, the content provider, dialogs and a local HTTP server. start builds the activity with
 * setup and keeps its controller, so later steps can deliver new intents to the same instance.
 * typeInTitleBar does this with the intent the address dialog sends. idle advances the main looper
 * two seconds, which also runs delayed work, and tests that wait on the network loop over sleeps
 * and idles with a cap.
 */
package com.fenronia.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.URLUtil;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.view.BoatWebView;
import com.fenronia.browser.view.SpeedialItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import localserver.LocalServer;

/** The start: home page, URL and search input, page callbacks, back and forward. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /**
     * Set by start. typeInTitleBar and the search test use it to hand intents back to the running
     * activity.
     */
    private ActivityController<BrowserActivity> controller;

    private BrowserActivity start() {
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * A speed dial added before start must appear in the quick_dial grid. Each item is built
     * through getView, so the check does not depend on which cells the grid has laid out.
     */
    @Test
    public void launcherShowsSpeedDialsFromProvider() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        BookmarkContract.addSpeedDial(cr, "http://dial.example.com/", "Dial Example", 0);
        BrowserActivity activity = start();

        assertTrue(activity.isHomeShowing());
        GridView grid = (GridView) activity.findViewById(R.id.quick_dial);
        ListAdapter adapter = grid.getAdapter();
        assertNotNull(adapter);
        boolean found = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            SpeedialItem item = (SpeedialItem) adapter.getView(i, null, grid);
            found |= "Dial Example".equals(item.getTitle());
        }
        assertTrue(found);
    }

    /**
     * With a homepage set before start, the activity loads that URL into the current WebView
     * instead of showing the home view.
     */
    @Test
    public void startLoadsTheHomepageSetting() {
        BrowserSettings.getInstance().setHomepage(RuntimeEnvironment.getApplication(), "http://home.example.com/", false);
        BrowserActivity activity = start();
        assertFalse(activity.isHomeShowing());
        assertEquals("http://home.example.com/", shadowOf(activity.getCurrentWebView()).getLastLoadedUrl());
    }

    /**
     * The trends file holds a JSON array with one word, and the trends_server preference points at
     * /trends on the port that start(0) returned. The home view is searched up to 100 times, 50 ms
     * apart plus idle time, for a view showing the word.
     */
    @Test
    public void homePageShowsTrendsFromTheServer() throws Exception {
        File dir = Files.createTempDirectory("trends").toFile();
        Files.write(new File(dir, "trends").toPath(), "[\"tide tables\"]".getBytes("UTF-8"));
        LocalServer server = new LocalServer(new File(dir, "themes.json"));
        int port = server.start(0);
        try {
            android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString("trends_server", "http://localhost:" + port + "/trends").commit();
            BrowserActivity activity = start();
            TextView word = null;
            for (int i = 0; i < 100 && word == null; i++) {
                Thread.sleep(50);
                idle();
                java.util.ArrayList<android.view.View> found = new java.util.ArrayList<android.view.View>();
                activity.findViewById(R.id.home_view).findViewsWithText(found, "tide tables", android.view.View.FIND_VIEWS_WITH_TEXT);
                word = found.isEmpty() ? null : (TextView) found.get(0);
            }
            assertNotNull(word);
        } finally {
            // Stopping in finally releases the port even when the assertion fails.
            server.stop();
        }
    }

    /** Types into the title bar dialog and delivers the search intent it sends. */
    private String typeInTitleBar(BrowserActivity activity, String text) {
        activity.openUrlInput();
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.address_bar)).setText(text);
        dialog.findViewById(R.id.go).performClick();
        // Go does not load the page itself. It starts BrowserActivity with an intent, which
        // newIntent then delivers to the running instance.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), sent.getComponent().getClassName());
        controller.newIntent(sent);
        idle();
        // The caller compares this last-loaded URL with what it expects.
        return shadowOf(activity.getCurrentWebView()).getLastLoadedUrl();
    }

    /**
     * Text that looks like a host loads as a URL in the one existing tab, and other text becomes a
     * search built from the current template. Choosing another engine in the address dialog
     * changes the template used by the next search. The all-space query neither loads nor adds a
     * row, so SEARCHES_URI keeps only the one kittens search.
     */
    @Test
    public void titleBarInputLoadsUrlOrSearchInCurrentTab() {
        BrowserActivity activity = start();
        assertEquals("http://example.org", typeInTitleBar(activity, "example.org").replaceAll("/$", ""));
        assertFalse(activity.isHomeShowing());
        assertEquals(1, activity.getTabControl().getTabCount());

        String template = BrowserSettings.getInstance().getSearchUrlTemplate();
        assertEquals(URLUtil.composeSearchUrl("kittens", template, "%s"),
                typeInTitleBar(activity, "kittens"));
        // a query of spaces only loads and records nothing
        controller.newIntent(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(android.app.SearchManager.QUERY, "   "));
        assertEquals(URLUtil.composeSearchUrl("kittens", template, "%s"),
                shadowOf(activity.getCurrentWebView()).getLastLoadedUrl());
        Cursor searches = activity.getContentResolver().query(BookmarkContract.SEARCHES_URI, null, null, null, null);
        assertEquals(1, searches.getCount());
        searches.close();

        // the field's left icon opens the engine list; the engine picked there serves the search
        activity.openSearch();
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        long t = android.os.SystemClock.uptimeMillis();
        // Both events share one timestamp and touch the point (1, 5), a tap close to the field's
        // left edge.
        dialog.findViewById(R.id.address_bar).dispatchTouchEvent(
                android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 5, 0));
        dialog.findViewById(R.id.address_bar).dispatchTouchEvent(
                android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 5, 0));
        android.widget.ListView engines = (android.widget.ListView) dialog.findViewById(R.id.list_sug);
        assertEquals(android.view.View.VISIBLE, engines.getVisibility());
        int current = BrowserSettings.getInstance().getSearchPortalId();
        // Rows are tagged with their engine id, and the loop skips rows tagged with the current
        // engine so that a different engine is picked. It needs such a row to exist before the
        // adapter ends.
        int pos = 0;
        android.view.View row = engines.getAdapter().getView(pos, null, engines);
        while ((Integer) row.getTag() == current) {
            row = engines.getAdapter().getView(++pos, null, engines);
        }
        engines.performItemClick(row, pos, pos);
        assertEquals((int) (Integer) row.getTag(), BrowserSettings.getInstance().getSearchPortalId());
        dialog.dismiss();
        String picked = BrowserSettings.getInstance().getSearchUrlTemplate();
        // A changed template shows the pick took effect before the next search is typed.
        assertFalse(picked.equals(template));
        assertEquals(URLUtil.composeSearchUrl("kittens", picked, "%s"), typeInTitleBar(activity, "kittens"));

        // the input follows the activity out of fullscreen
        int fullscreen = android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
        activity.setFullScreen(true, false);
        activity.openSearch();
        idle();
        // Masking with FLAG_FULLSCREEN keeps only that bit, which reads as the flag while the
        // activity is fullscreen and as 0 after it leaves.
        assertEquals(fullscreen, ShadowDialog.getLatestDialog().getWindow().getAttributes().flags & fullscreen);
        ShadowDialog.getLatestDialog().dismiss();
        activity.setFullScreen(false, false);
        activity.openSearch();
        idle();
        assertEquals(0, ShadowDialog.getLatestDialog().getWindow().getAttributes().flags & fullscreen);
    }

    /**
     * A URL recorded as visited before the dialog opens is offered for a prefix of its host. The
     * adapter fills asynchronously, so it is polled up to 100 times at 20 ms, and its one row must
     * convert back to the full URL.
     */
    @Test
    public void typingSuggestsVisitedPages() throws Exception {
        BrowserActivity activity = start();
        BookmarkContract.updateVisitedHistory(activity.getContentResolver(), "http://suggest.example.com/", true);
        activity.openUrlInput();
        idle();
        android.widget.AutoCompleteTextView field = (android.widget.AutoCompleteTextView)
                ShadowDialog.getLatestDialog().findViewById(R.id.address_bar);
        field.setText("suggest.exa");
        ListAdapter adapter = field.getAdapter();
        for (int i = 0; i < 100 && adapter.getCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(1, adapter.getCount());
        assertEquals("http://suggest.example.com/",
                ((android.widget.CursorAdapter) adapter).convertToString((Cursor) adapter.getItem(0)));
    }

    /**
     * Fires the client callbacks in the order a real load does. Afterwards the provider must hold
     * the URL with one visit and the received title, and the activity must no longer report
     * loading.
     */
    @Test
    public void pageCallbacksRecordHistory() {
        BrowserActivity activity = start();
        String url = "http://history.example.com/page";
        activity.loadUrl(activity.getCurrentTab(), url);
        BoatWebView webView = activity.getCurrentWebView();
        WebViewClient client = webView.getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.doUpdateVisitedHistory(webView, url, false);
        webView.getWebChromeClient().onReceivedTitle(webView, "Alpha One");
        client.onPageFinished(webView, url);

        Cursor c = activity.getContentResolver().query(BookmarkContract.BOOKMARKS_URI,
                new String[] { "url", "visits", "title" }, "url = ?", new String[] { url }, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(1));
        assertEquals("Alpha One", c.getString(2));
        c.close();
        assertFalse(activity.isLoading());
    }

    /**
     * pushEntryToHistory gives the shadow a two-entry back list, so back moves to a and forward
     * returns to b. On the home view both buttons are disabled.
     */
    @Test
    public void backAndForwardMoveThroughHistory() {
        BrowserActivity activity = start();
        activity.loadUrl(activity.getCurrentTab(), "http://a.example.com/");
        BoatWebView webView = activity.getCurrentWebView();
        ShadowWebView shadow = shadowOf(webView);
        shadow.pushEntryToHistory("http://a.example.com/");
        shadow.pushEntryToHistory("http://b.example.com/");

        activity.findViewById(R.id.backward).performClick();
        assertEquals("http://a.example.com/", webView.getUrl());
        activity.findViewById(R.id.forward).performClick();
        assertEquals("http://b.example.com/", webView.getUrl());
        // the home page has no page to move through
        activity.goHome();
        assertTrue(activity.isHomeShowing());
        assertFalse(activity.findViewById(R.id.backward).isEnabled());
        assertFalse(activity.findViewById(R.id.forward).isEnabled());
    }

    /**
     * onCreateWindow with a transport message adds a second WebView over the page. It becomes
     * current, is the view handed back through the transport, and is attached while the main view
     * is detached. Back then removes it and reattaches the main view without going home.
     */
    @Test
    public void pageWindowOpensOverThePageAndBackClosesIt() {
        BrowserActivity activity = start();
        activity.loadUrl(activity.getCurrentTab(), "http://a.example.com/");
        BoatWebView main = activity.getCurrentWebView();
        android.webkit.WebView.WebViewTransport transport = main.new WebViewTransport();
        android.os.Message msg = android.os.Message.obtain(new android.os.Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(main.getWebChromeClient().onCreateWindow(main, false, true, msg));
        BoatWebView window = activity.getCurrentWebView();
        assertTrue(window != main && window == transport.getWebView());
        assertTrue(window.getParent() != null && main.getParent() == null);

        activity.onBackPressed();
        assertTrue(activity.getCurrentWebView() == main && main.getParent() != null);
        assertFalse(activity.isHomeShowing());
    }
}
