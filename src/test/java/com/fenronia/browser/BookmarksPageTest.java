/*
 * Drives the bookmarks and history page under Robolectric by clicking its real views, then checks
 * the rows the page leaves in the bookmark content provider. Each test seeds rows through
 * BookmarkUtils or BookmarkContract, opens the page with an intent, and taps buttons by id. click
 * idles the main looper after every tap, so anything the tap posted runs before the next
 * assertion. Sorting, deleting, export and import finish off the main thread, so tests wait for
 * them with waitFor, which polls a condition while draining the looper.
 */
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
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.fenronia.browser.baidu.BaiduYidiskActivity;
import com.fenronia.browser.bookmark.Bookmark;
import com.fenronia.browser.bookmark.BookmarkAdapter;
import com.fenronia.browser.bookmark.BookmarkFolder;
import com.fenronia.browser.bookmark.BookmarkManager;
import com.fenronia.browser.bookmark.BookmarkNode;
import com.fenronia.browser.bookmark.BookmarkUtils;
import com.fenronia.browser.bookmark.FavoritesAdapter;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.theme.ThemeTest;
import com.fenronia.browser.widget.FileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BookmarksPageTest {
    private Application app;
    /**
     * Resolver of the test application, used both to seed rows and to query what the page wrote.
     */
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

    /**
     * Polls done every 20 ms for up to 10 seconds, idling the main looper between checks so
     * results posted back from background threads get delivered. It fails with "timed out" once
     * the deadline passes. The condition is checked before any sleep, so a result that is already
     * there returns at once.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds the page through the full create, start and resume lifecycle. setClass retargets the
     * given intent in place, so its action and extras still reach the page.
     */
    private DFBookmarksPage open(Intent intent) {
        return Robolectric.buildActivity(DFBookmarksPage.class,
                intent.setClass(app, DFBookmarksPage.class)).setup().get();
    }

    /**
     * The tests rely on the first child of the bookmark_content animator being the list, for both
     * bookmarks and history.
     */
    private static ListView list(DFBookmarksPage page) {
        return (ListView) ((ViewAnimator) page.findViewById(R.id.bookmark_content)).getChildAt(0);
    }

    /**
     * Idling after performClick lets dialogs and adapter refreshes posted by the click run before
     * the caller asserts.
     */
    private static void click(Activity page, int id) {
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Inserts a bookmark into the given folder, where the tests pass 0 for the top level, and
     * returns its row id read from the last path segment of the returned uri.
     */
    private long addBookmark(String url, String title, long folder) {
        Uri uri = BookmarkUtils.addBookmark(app, cr, url, title, null, false, 1, folder, false);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * The star in the browser title bar yields an intent started for a result. Opening the page
     * with that intent and pressing the right button saves the URL and finishes with RESULT_OK. A
     * second save of the same URL keeps the page open with an error on the URL field, and the left
     * button then cancels.
     */
    @Test
    public void starAddsThePageOnceAndRefusesTheSecondAdd() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/"));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                view.setClass(app, BrowserActivity.class)).setup().get();
        click(browser, R.id.titlebar_add_bk); // the star
        // This intent carries the current page, example.com, into the editor.
        Intent star = shadowOf(browser).getNextStartedActivityForResult().intent;
        // A copy is passed because open retargets its argument with setClass, and star is opened
        // again below.
        DFBookmarksPage page = open(new Intent(star));
        click(page, R.id.bookmark_bottom_bar_right_btn);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertNotNull(BookmarkUtils.findBookmarkUri(cr, "http://example.com/"));

        page = open(new Intent(star));
        click(page, R.id.bookmark_bottom_bar_right_btn);
        // The duplicate keeps the page on screen, so the error can be read instead of a finished
        // activity.
        assertFalse(page.isFinishing());
        assertNotNull(((EditText) page.findViewById(R.id.bookmark_item_editor_url)).getError());
        click(page, R.id.bookmark_bottom_bar_left_btn); // cancel
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    /**
     * Creates a folder named Work from the page, then in edit mode opens the existing bookmark,
     * picks Work in the folder picker and saves. The row's folder column must then equal the new
     * folder's id.
     */
    @Test
    public void folderIsCreatedAndABookmarkMovedIntoIt() {
        long id = addBookmark("http://moved.example/", "Moved", 0);
        DFBookmarksPage page = open(new Intent());

        click(page, R.id.bookmark_new);
        ((EditText) page.findViewById(R.id.bookmark_item_editor_title)).setText("Work");
        click(page, R.id.bookmark_bottom_bar_right_btn);
        ListView list = list(page);
        BookmarkAdapter adapter = (BookmarkAdapter) list.getAdapter();
        // The new folder sits at position 0, ahead of the bookmark added before the page opened.
        assertTrue(adapter.isFolder(0));
        long folder = adapter.getBookmarkId(0);

        click(page, R.id.bookmark_edit);
        // Position 1 is the Moved bookmark, just after the Work folder at 0.
        list.performItemClick(null, 1, 1);
        click(page, R.id.bookmark_item_select_folder_container);
        list.performItemClick(null, 1, folder); // the picker: root, then Work
        // Pressed twice, so the picked folder and the edited bookmark are each confirmed before
        // the row is read.
        click(page, R.id.bookmark_bottom_bar_right_btn);
        click(page, R.id.bookmark_bottom_bar_right_btn);

        Cursor c = cr.query(ContentUris.withAppendedId(BookmarkContract.BOOKMARKS_URI, id), new String[] {"folder"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(folder, c.getLong(0));
        c.close();
    }

    /**
     * Sorting by name reorders the adapter and deleting a never-visited bookmark removes its row.
     * A removal whose progress dialog is cancelled still leaves the adapter picking up later
     * changes.
     */
    @Test
    public void sortingAndDeletingChangeTheList() throws Exception {
        addBookmark("http://b.example/", "Bravo", 0);
        addBookmark("http://a.example/", "Alpha", 0);
        DFBookmarksPage page = open(new Intent());
        final BookmarkAdapter adapter = (BookmarkAdapter) list(page).getAdapter();

        click(page, R.id.bookmark_sort);
        // dlg_btn2 of the sort dialog is the by-name choice. Bravo was added first, so Alpha ahead
        // of Bravo shows a real reorder, and the async resort is awaited rather than asserted at
        // once.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_btn2).performClick(); // by name
        waitFor(() -> "Alpha".equals(adapter.getTitle(0)) && "Bravo".equals(adapter.getTitle(1)));

        click(page, R.id.bookmark_delete);
        // In delete mode the item click marks row 0, which after sorting is Alpha.
        list(page).performItemClick(null, 0, 0);
        click(page, R.id.bookmark_bottom_bar_right_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two rows minus the deleted one leaves a count of 1.
        waitFor(() -> adapter.getCursorCount() == 1);
        assertEquals("Bravo", adapter.getTitle(0));
        // never visited, so deleted rather than kept as history
        Cursor c = cr.query(BookmarkContract.BOOKMARKS_URI, null, "url = ?",
                new String[] {"http://a.example/"}, null);
        assertEquals(0, c.getCount());
        c.close();

        // cancelling the removal's progress leaves the list reloading
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        click(page, R.id.bookmark_delete);
        list(page).performItemClick(null, 0, 0);
        click(page, R.id.bookmark_bottom_bar_right_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling brings up the progress dialog so there is one to cancel.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        addBookmark("http://c.example/", "Charlie", 0);
        // A count of 2 after adding Charlie means Bravo outlived the cancelled removal and the
        // adapter still reloads on new rows.
        waitFor(() -> adapter.getCursorCount() == 2);
    }

    private static String describe(BookmarkNode node) {
        if (node instanceof BookmarkFolder) {
            BookmarkFolder folder = (BookmarkFolder) node;
            StringBuilder sb = new StringBuilder("[" + folder.getTitle());
            for (int i = 0; i < folder.getChildCount(); i++) {
                sb.append(' ').append(describe(folder.getChild(i)));
            }
            return sb.append(']').toString();
        }
        return ((Bookmark) node).getTitle() + "=" + ((Bookmark) node).getUrl();
    }

    /** Runs the backup menu's slot (the cloud disk entry takes the first one) and idles. */
    private static void backupMenu(DFBookmarksPage page, int slot) {
        click(page, R.id.bookmark_backup_restore);
        ShadowDialog.getLatestDialog().findViewById(slot).performClick();
        // Advances 200 ms of looper time, not only the pending tasks, so delayed posts from the
        // menu also run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    /**
     * The first menu slot must start the cloud disk activity. Export then writes a bookmark and a
     * folder holding one child, the provider is wiped, and the file is imported back. The rebuilt
     * tree must print the same as before.
     */
    @Test
    public void backupMenuExportsAndImportsTheSameBookmarks() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // &, < and > in the title make the round trip carry escaped characters, which must come
        // back unchanged.
        BookmarkUtils.addBookmark(app, cr, "http://one.example/", "One & <1>", null, false, 1, 0, false);
        long work = Long.parseLong(BookmarkUtils.addFolder(app, cr, "Work", 0).getLastPathSegment());
        addBookmark("http://two.example/", "Two", work);
        // Captured before the page opens, so this is the database state the import must reproduce.
        String before = describe(BookmarkManager.createStructureFromDb(cr, null));
        assertTrue(before, before.contains("[Work Two=http://two.example/]"));
        DFBookmarksPage page = open(new Intent());

        backupMenu(page, R.id.dlg_btn1);
        assertEquals(BaiduYidiskActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        backupMenu(page, R.id.dlg_btn2); // export, to the offered file name
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_dialog_button_left).performClick();
        // The success text formatted with an empty argument is the prefix before the path, and the
        // file path is whatever follows it in the toast.
        final String exported = app.getString(R.string.export_success_notif, "");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(exported));
        final File file = new File(ShadowToast.getTextOfLatestToast().toString()
                .substring(exported.length()));
        final String name = file.getName();
        // a date left empty, as some exports write it, still imports the whole file
        String html = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        // Only the first ADD_DATE value is blanked.
        java.nio.file.Files.write(file.toPath(), html.replaceFirst("ADD_DATE=\"\\d+\"", "ADD_DATE=\"\"").getBytes("UTF-8"));
        // With every bookmark row deleted, the final equality depends on the import alone.
        cr.delete(BookmarkContract.BOOKMARKS_URI, null, null);

        backupMenu(page, R.id.dlg_btn3); // import, picking the file
        final ListView files = (ListView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.file_picker_content_list);
        // The picker lists files asynchronously, so it is polled until the exported name appears,
        // and that row is clicked from inside the poll.
        waitFor(() -> {
            for (int i = 0; i < files.getAdapter().getCount(); i++) {
                FileItem item = (FileItem) files.getAdapter().getItem(i);
                if (item != null && name.equals(item.title)) {
                    files.performItemClick(null, i, i);
                    return true;
                }
            }
            return false;
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_dialog_button_left).performClick();
        waitFor(() -> app.getString(R.string.import_success_notif).equals(
                String.valueOf(ShadowToast.getTextOfLatestToast())));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the import's progress
        // Folder layout, titles and URLs must all match the tree captured before export.
        assertEquals(before, describe(BookmarkManager.createStructureFromDb(cr, null)));
    }

    /**
     * One visit is recorded, then the page opens on history because show_bookmark is false.
     * Clearing through the bookmark_new button and its confirm dialog must leave no row with
     * visits above zero. bookmark_done must then report history_cleared in the result.
     */
    @Test
    public void clearingHistoryEmptiesTheHistoryList() throws Exception {
        BookmarkContract.updateVisitedHistory(cr, "http://seen.example/", true);
        DFBookmarksPage page = open(new Intent().putExtra("show_bookmark", false));
        final FavoritesAdapter adapter = (FavoritesAdapter) list(page).getAdapter();
        assertFalse(adapter.isHistoryEmpty());

        click(page, R.id.bookmark_new); // the clear icon in history
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_dialog_button_left).performClick();
        waitFor(() -> adapter.isHistoryEmpty());
        Cursor c = cr.query(BookmarkContract.BOOKMARKS_URI, null, "visits > 0", null, null);
        assertEquals(0, c.getCount());
        c.close();

        click(page, R.id.bookmark_done);
        assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("history_cleared", false));
    }

    /**
     * The bookmark News and the visited URL news2 both contain "news", yet only the bookmark is
     * offered, so exactly one suggestion is expected. Picking it fills the title, and the right
     * button saves a speed dial with that URL and sets add_sd in the result.
     */
    @Test
    public void speedDialEditorSuggestsBookmarksAndSavesTheDial() throws Exception {
        addBookmark("http://news.example/", "News", 0);
        BookmarkContract.updateVisitedHistory(cr, "http://news2.example/", true); // visited, not typed
        AddSpeedDial editor = Robolectric.buildActivity(AddSpeedDial.class,
                new Intent(app, AddSpeedDial.class).putExtra("position", 0)).setup().get();
        ((EditText) editor.findViewById(R.id.sd_editor_url)).setText("news");
        // Looper time moves 400 ms before the suggestions are read, so work that the text change
        // posts with a short delay also runs.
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
