/*
 * Each test runs an HTTP server on a free loopback port. Its handler records the User-Agent,
 * Cookie and Range headers of the latest request and answers 404 for /missing.bin. Other paths get
 * a fixed 96 KiB body, except that /slow.bin stops halfway until the release latch opens. The
 * download service is only created; each recorded start intent is passed to onStartCommand by
 * hand, and rows are read back from the download provider by id. Waits poll in real time and
 * advance the main looper clock, because the transfer runs on other threads.
 */
package com.fenronia.browser.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.DFDownloadPage;
import com.fenronia.browser.DFDownloadReceiver;
import com.fenronia.browser.DFDownloadService;
import com.fenronia.browser.DownloadHandler;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.download.provider.DownloadContract;
import com.fenronia.browser.theme.ThemeManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Downloads against an HTTP server on loopback: the save flow inserts a row, the service runs it,
 * and the downloads page lists and manages the file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Each byte is i * 31 + i / 256 cut to a byte. The first term repeats every 256 bytes and the
     * second shifts each 256-byte block, so neighbouring blocks differ and a misplaced range shows
     * in the full compare.
     */
    private static final byte[] DATA = new byte[96 * 1024];
    static {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) (i * 31 + i / 256);
        }
    }

    /**
     * Holds back the second half of /slow.bin. tearDown opens it so a handler thread still waiting
     * is freed before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Server threads write these and the test thread reads them, hence volatile. Each request
     * overwrites all three, so they describe only the latest request, and a missing header leaves
     * null.
     */
    private volatile String userAgent, cookie, range;
    private HttpServer server;
    private Application app;
    private ServiceController<DFDownloadService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as the browser's start does
        BrowserSettings.getInstance().init(app);
        ThemeManager.getInstance().init(app);
        // Port 0 lets the system pick a free port, which url() reads back. The cached pool gives
        // each request its own thread, so a /slow.bin handler blocked on the latch cannot hold up
        // the resumed request.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            range = exchange.getRequestHeaders().getFirst("Range");
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.bin")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // All non-digits are stripped from the header, so "bytes=49152-" gives 49152 and a 206
            // reply of DATA.length - 49152 = 49152 bytes. With no header, from is 0 and the full
            // body goes out with 200.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, DATA.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                int half = DATA.length / 2;
                // Only a fresh request stops halfway; a resumed request has from > 0 and gets the
                // rest at once.
                if (path.equals("/slow.bin") && from == 0) {
                    // half now, the rest once the test has paused the download
                    out.write(DATA, 0, half);
                    out.flush();
                    // The wait gives up after 10 s, so the body still completes if the latch is
                    // never opened.
                    release.await(10, TimeUnit.SECONDS);
                    from = half;
                }
                out.write(DATA, from, DATA.length - from);
            } catch (Exception e) {
                // the client went away on pause
            }
        });
        server.start();
        service = Robolectric.buildService(DFDownloadService.class).create();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A link in a floating window reaches the save flow, which inserts a row; the system then
     * starts the service.
     */
    private long startDownload(String path, String disposition) {
        // Passes the full DATA length as the content length. The save flow must insert the row and
        // ask for the service, which is then run by hand.
        new DownloadHandler(service.get()).startDownload(url(path), "TestAgent/1.0", disposition,
                "application/octet-stream", DATA.length, null);
        runStartedService();
        return latestId();
    }

    /**
     * The newest row is the one with the highest _id; if the table is empty, the assertion fails.
     */
    private long latestId() {
        Cursor c = app.getContentResolver().query(DownloadContract.CONTENT_URI, new String[] { "_id" },
                null, null, "_id DESC");
        assertTrue(c.moveToFirst());
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private void runStartedService() {
        // Robolectric records the start instead of running the service. The intent is checked to
        // target DFDownloadService, then passed to onStartCommand with start id 1. Each call
        // consumes one recorded start, and if none was recorded the test fails.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DFDownloadService.class.getName(), started.getComponent().getClassName());
        service.get().onStartCommand(started, 0, 1);
    }

    /**
     * Copies six columns of the row into ContentValues so callers can read them by name, with
     * getInt and getLong fixing each type.
     */
    private ContentValues row(long id) {
        Cursor c = app.getContentResolver().query(
                Uri.withAppendedPath(DownloadContract.CONTENT_URI, String.valueOf(id)),
                new String[] { "status", "_data", "current_bytes", "total_bytes", "byte_range", "title" },
                null, null, null);
        assertTrue(c.moveToFirst());
        ContentValues v = new ContentValues();
        v.put("status", c.getInt(0));
        v.put("_data", c.getString(1));
        v.put("current_bytes", c.getLong(2));
        v.put("total_bytes", c.getLong(3));
        v.put("byte_range", c.getInt(4));
        v.put("title", c.getString(5));
        c.close();
        return v;
    }

    /**
     * Polls for up to 20 s of real time. Each round advances the main looper 50 ms so delayed
     * tasks that come due run, then sleeps 10 ms so the download and server threads can move on.
     */
    private void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private long downloadToEnd(String name) throws Exception {
        final long id = startDownload("/" + name, "attachment; filename=\"" + name + "\"");
        // Any status of 200 or more ends the wait, so both success (200) and the 404 error end it.
        idleUntil(() -> row(id).getAsInteger("status") >= 200);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    @Test
    public void linkDownloadEndsWithStatus200AndFileOnExternalStorage() throws Exception {
        // The cookie is set for the server root, so the check below shows the download request
        // carried the browser's cookies.
        CookieManager.getInstance().setCookie(url("/"), "session=abc");
        // a link on a page in the browser reaches the web view's download listener
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse(url("/page.html")));
        page.setClass(app, BrowserActivity.class);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, page).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Calls the web view's download listener directly, as tapping a download link would.
        shadowOf(browser.getCurrentWebView()).getDownloadListener().onDownloadStart(url("/data.bin"),
                "TestAgent/1.0", "attachment; filename=\"data.bin\"", "application/octet-stream",
                DATA.length);
        // the save-as dialog's download button
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_dialog_button_left).performClick();
        runStartedService();
        final long id = latestId();
        idleUntil(() -> row(id).getAsInteger("status") >= 200);
        shadowOf(Looper.getMainLooper()).idle();

        ContentValues v = row(id);
        assertEquals(200, (int) v.getAsInteger("status"));
        File file = new File(v.getAsString("_data"));
        assertEquals("data.bin", file.getName());
        // The saved path must take its name from the Content-Disposition filename, sit in the
        // configured download folder, and lie under external storage.
        assertEquals(BrowserSettings.getInstance().getDownloadDir(), file.getParent());
        assertTrue(file.getPath().startsWith(BrowserSettings.EXTERNAL_STORAGE_PATH));
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertEquals(DATA.length, (long) v.getAsLong("total_bytes"));
        assertEquals("TestAgent/1.0", userAgent);
        assertTrue(cookie.contains("session=abc"));
        // the completion notification, posted under the row id, opens the file through the receiver
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the row id cut to int. Its content intent must
        // target DFDownloadReceiver, which is called by hand because the pending intent is not
        // fired.
        Notification done = shadowOf(nm).getNotification((int) id);
        Intent sent = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(DFDownloadReceiver.class.getName(), sent.getComponent().getClassName());
        new DFDownloadReceiver().onReceive(app, sent);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification((int) id));
    }

    @Test
    public void pauseThroughControlThenResumeFinishesTheSameFile() throws Exception {
        final long id = startDownload("/slow.bin", "attachment; filename=\"slow.bin\"");
        // Waiting for 192 while the server holds back the rest means the pause below arrives in
        // the middle of the transfer.
        idleUntil(() -> row(id).getAsInteger("status") == 192);

        ContentValues pause = new ContentValues();
        // The test pauses by writing control 1 through the provider. The row must then reach 193
        // once the rest of the body is released.
        pause.put("control", 1);
        app.getContentResolver().update(Uri.withAppendedPath(DownloadContract.CONTENT_URI,
                String.valueOf(id)), pause, null, null);
        // the clock passes the progress interval before the rest of the body arrives
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        release.countDown();
        idleUntil(() -> row(id).getAsInteger("status") == 193);
        File file = new File(row(id).getAsString("_data"));
        long partial = file.length();
        // The partial file must hold some but not all of the bytes; its length is the offset the
        // resumed request has to ask for.
        assertTrue(partial > 0 && partial < DATA.length);

        // resume as the downloads page does
        ContentValues resume = new ContentValues();
        // Setting control 0 and status 190 must itself record a service start, which
        // runStartedService then checks and runs.
        resume.put("control", 0);
        resume.put("status", 190);
        app.getContentResolver().update(Uri.withAppendedPath(DownloadContract.CONTENT_URI,
                String.valueOf(id)), resume, null, null);
        runStartedService();
        idleUntil(() -> row(id).getAsInteger("status") >= 200);

        assertEquals(200, (int) row(id).getAsInteger("status"));
        // Range "bytes=<partial>-" and the full-array match show the resumed request appended
        // right after the bytes on disk. For example, with partial 49152 the server answers 206
        // with the last 49152 bytes.
        assertEquals("bytes=" + partial + "-", range);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void notFoundEndsInAnErrorStatus() throws Exception {
        long id = downloadToEnd("missing.bin");
        int status = row(id).getAsInteger("status");
        assertEquals(404, status);
        // The 404 comes through as the row status; DownloadStatus counts it as failed but not as
        // finished.
        assertTrue(DownloadStatus.downloads.isFailed(status));
        assertFalse(DownloadStatus.isFinished(status));
    }

    /**
     * Depth-first search in pre-order: returns the root itself if it matches, otherwise the first
     * match among the children in order, or null if none matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Walks the views the same way as find and returns true at the first TextView whose whole text
     * equals the given text; a partial match does not count.
     */
    private static boolean showsText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (showsText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The page's context-menu handler reads the position from the item's menu info. So this item
     * carries an AdapterContextMenuInfo for that list and position, with the position also used as
     * the row id.
     */
    private static MenuItem contextItem(int itemId, final ListView list, final int position) {
        return new RoboMenuItem(itemId) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterContextMenuInfo(list, position, position);
            }
        };
    }

    /**
     * Searches the adapter in order by FileEntry.name and returns -1 if absent; every item is cast
     * to FileEntry.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FileListResult.FileEntry) list.getAdapter().getItem(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void downloadsPageListsTheFileAndFileManagerOpensRenamesAndDeletesIt() throws Exception {
        long id = downloadToEnd("page.bin");
        File file = new File(row(id).getAsString("_data"));
        // the same name again is saved under the next free name, which the row's title shows
        ContentValues again = row(downloadToEnd("page.bin"));
        assertEquals("page-1.bin", new File(again.getAsString("_data")).getName());
        assertEquals("page-1.bin", again.getAsString("title"));

        final DFDownloadPage page = Robolectric.buildActivity(DFDownloadPage.class).setup().get();
        // Both tabs' fragments must be attached before the loop picks each by type, whatever order
        // the manager returns them in.
        idleUntil(() -> page.getSupportFragmentManager().getFragments().size() == 2);
        DownloadsFragment downloads = null;
        FileManagerFragment files = null;
        for (Object f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof DownloadsFragment) downloads = (DownloadsFragment) f;
            if (f instanceof FileManagerFragment) files = (FileManagerFragment) f;
        }
        final DownloadListAdapter adapter = (DownloadListAdapter)
                find(downloads.getView(), ExpandableListView.class).getExpandableListAdapter();
        // Once finished, group 1 holds both rows. Column 2 of each child cursor is the name, and
        // the TreeSet sorts the two so list order does not matter.
        idleUntil(() -> adapter.hasFinished());
        assertEquals(2, adapter.getChildrenCount(1));
        assertEquals("[page-1.bin, page.bin]", new java.util.TreeSet<String>(java.util.Arrays.asList(
                ((Cursor) adapter.getChild(1, 0)).getString(2), ((Cursor) adapter.getChild(1, 1)).getString(2))).toString());

        // Switches to the file manager tab. Its list loads asynchronously, so the wait also
        // requires no running loaders.
        page.selectPage(1, false);
        final ListView list = (ListView) files.getView().findViewById(R.id.file_manager_list);
        final FileManagerFragment fileManager = files;
        idleUntil(() -> position(list, "page.bin") >= 0
                && !fileManager.getLoaderManager().hasRunningLoaders());

        // open
        int pos = position(list, "page.bin");
        list.performItemClick(list.getChildAt(pos), pos, pos);
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(file), open.getData());

        // refused while a download still writes the file
        ContentValues writing = new ContentValues();
        // A second row with the same _data and control 1 makes the file count as in use, so the
        // rename is refused with the conflict warning. Deleting that row lets the next rename go
        // through.
        writing.put("uri", url("/file.bin"));
        writing.put("_data", file.getPath());
        Uri writingRow = app.getContentResolver().insert(DownloadContract.CONTENT_URI, writing);
        writing = new ContentValues();
        writing.put("control", 1);
        app.getContentResolver().update(writingRow, writing, null, null);
        page.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.fm_rename, list, pos));
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(showsText(dialog.getWindow().getDecorView(),
                page.getString(R.string.download_conflict_warning)));
        dialog.findViewById(R.id.popup_dialog_button_left).performClick();
        app.getContentResolver().delete(writingRow, null, null);

        // rename through the context menu and the name dialog (the page offers each choice to
        // both tabs' fragments)
        page.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.fm_rename, list, pos));
        // Waiting on the same dialog object relies on the page reusing one dialog for both the
        // warning and the name prompt.
        idleUntil(() -> dialog.isShowing());
        find(dialog.getWindow().getDecorView(), EditText.class).setText("renamed.bin");
        dialog.findViewById(R.id.popup_dialog_button_left).performClick();
        final File renamed = new File(file.getParentFile(), "renamed.bin");
        // the name dialog closes 100 ms after its button
        idleUntil(() -> renamed.exists() && position(list, "renamed.bin") >= 0 && !dialog.isShowing());
        // The rename moves the file rather than copying it.
        assertFalse(file.exists());

        // delete after confirming
        pos = position(list, "renamed.bin");
        page.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.fm_delete, list, pos));
        // the page shows its one floating dialog again with the new params
        idleUntil(() -> ShadowDialog.getLatestDialog() == dialog && dialog.isShowing());
        // a file that lists first arrives while the dialog is open; the list reloads
        final File first = new File(file.getParentFile(), "a.bin");
        Files.write(first.toPath(), DATA);
        fileManager.refresh();
        idleUntil(() -> position(list, "a.bin") >= 0);
        // a.bin sorts ahead of the others, so it shifts every position while the confirmation is
        // open. The delete still removes renamed.bin and keeps a.bin and page-1.bin, so it acts on
        // the chosen file, not on its old position.
        dialog.findViewById(R.id.popup_dialog_button_left).performClick();
        idleUntil(() -> !renamed.exists() && position(list, "renamed.bin") < 0);
        assertTrue(first.exists());
        assertTrue(new File(file.getParentFile(), "page-1.bin").exists());
    }
}
