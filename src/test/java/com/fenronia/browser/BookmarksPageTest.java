package com.fenronia.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.fenronia.browser.bookmark.BookmarkAdapter;
import com.fenronia.browser.bookmark.BookmarkUtils;
import com.fenronia.browser.bookmark.FavoritesAdapter;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.theme.ThemeTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BookmarksPageTest {
    private Application app;
    private ContentResolver cr;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // no first-run default bookmarks, so the lists hold only what a test adds
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("syncbookmark", false).putBoolean("addaskbookmark", false).commit();
        ThemeTest.restart(app);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private DFBookmarksPage open(Intent intent) {
        return Robolectric.buildActivity(DFBookmarksPage.class,
                intent.setClass(app, DFBookmarksPage.class)).setup().get();
    }

    private static ListView list(DFBookmarksPage page) {
        return (ListView) ((ViewAnimator) page.findViewById(R.id.bookmark_content)).getChildAt(0);
    }

    private static void click(Activity page, int id) {
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long addBookmark(String url, String title, long folder) {
        Uri uri = BookmarkUtils.addBookmark(app, cr, url, title, null, false, 1, folder, false);
        return Long.parseLong(uri.getLastPathSegment());
    }

    @Test
    public void starAddsThePageOnceAndRefusesTheSecondAdd() {
        Intent star = new Intent(Intent.ACTION_INSERT, BookmarkContract.BOOKMARKS_URI)
                .putExtra("title", "Example").putExtra("url", "http://example.com/");
        DFBookmarksPage page = open(new Intent(star));
        click(page, R.id.bookmark_bottom_bar_right_btn);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertNotNull(BookmarkUtils.findBookmarkUri(cr, "http://example.com/"));

        page = open(new Intent(star));
        click(page, R.id.bookmark_bottom_bar_right_btn);
        assertFalse(page.isFinishing());
        assertNotNull(((EditText) page.findViewById(R.id.bookmark_item_editor_url)).getError());
        click(page, R.id.bookmark_bottom_bar_left_btn); // cancel
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    @Test
    public void folderIsCreatedAndABookmarkMovedIntoIt() {
        long id = addBookmark("http://moved.example/", "Moved", 0);
        DFBookmarksPage page = open(new Intent());

        click(page, R.id.bookmark_new);
        ((EditText) page.findViewById(R.id.bookmark_item_editor_title)).setText("Work");
        click(page, R.id.bookmark_bottom_bar_right_btn);
        ListView list = list(page);
        BookmarkAdapter adapter = (BookmarkAdapter) list.getAdapter();
        assertTrue(adapter.isFolder(0));
        long folder = adapter.getBookmarkId(0);

        click(page, R.id.bookmark_edit);
        list.performItemClick(null, 1, 1);
        click(page, R.id.bookmark_item_select_folder_container);
        list.performItemClick(null, 1, folder); // the picker: root, then Work
        click(page, R.id.bookmark_bottom_bar_right_btn);
        click(page, R.id.bookmark_bottom_bar_right_btn);

        Cursor c = cr.query(ContentUris.withAppendedId(BookmarkContract.BOOKMARKS_URI, id), new String[] {"folder"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(folder, c.getLong(0));
        c.close();
    }

    @Test
    public void sortingAndDeletingChangeTheList() throws Exception {
        addBookmark("http://b.example/", "Bravo", 0);
        addBookmark("http://a.example/", "Alpha", 0);
        DFBookmarksPage page = open(new Intent());
        final BookmarkAdapter adapter = (BookmarkAdapter) list(page).getAdapter();

        click(page, R.id.bookmark_sort);
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_btn2).performClick(); // by name
        waitFor(() -> "Alpha".equals(adapter.getTitle(0)) && "Bravo".equals(adapter.getTitle(1)));

        click(page, R.id.bookmark_delete);
        list(page).performItemClick(null, 0, 0);
        click(page, R.id.bookmark_bottom_bar_right_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> adapter.getBookmarkCount() == 1);
        assertEquals("Bravo", adapter.getTitle(0));
    }

    @Test
    public void clearingHistoryEmptiesTheHistoryList() throws Exception {
        BookmarkContract.updateVisitedHistory(cr, "http://seen.example/", true);
        DFBookmarksPage page = open(new Intent().putExtra("show_bookmark", false));
        final FavoritesAdapter adapter = (FavoritesAdapter) list(page).getAdapter();
        assertFalse(adapter.isDataEmpty());

        click(page, R.id.bookmark_new); // the clear icon in history
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_dialog_button_left).performClick();
        waitFor(() -> adapter.isDataEmpty());
        Cursor c = cr.query(BookmarkContract.BOOKMARKS_URI, null, "visits > 0", null, null);
        assertEquals(0, c.getCount());
        c.close();

        click(page, R.id.bookmark_done);
        assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("history_cleared", false));
    }

    @Test
    public void speedDialEditorSuggestsBookmarksAndSavesTheDial() throws Exception {
        addBookmark("http://news.example/", "News", 0);
        AddSpeedDial editor = Robolectric.buildActivity(AddSpeedDial.class,
                new Intent(app, AddSpeedDial.class).putExtra("position", 0)).setup().get();
        ((EditText) editor.findViewById(R.id.sd_editor_url)).setText("news");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        ListView suggestions = (ListView) editor.findViewById(R.id.sug_list);
        assertEquals(1, suggestions.getAdapter().getCount());
        suggestions.performItemClick(null, 0, 0);
        assertEquals("News", ((EditText) editor.findViewById(R.id.sd_editor_title)).getText().toString());

        click(editor, R.id.base_bottom_bar_right_btn);
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("add_sd", false));
        Cursor c = cr.query(BookmarkContract.SPEED_DIALS_URI, new String[] {"url"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("http://news.example/", c.getString(0));
        c.close();
    }
}
