package com.fenronia.browser.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;


import com.fenronia.browser.browser.BookmarkContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BookmarkBackupTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();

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

    @Test
    public void exportedFileImportsToTheSameTree() throws Exception {
        BookmarkUtils.addBookmark(context, cr, "http://one.example/", "One & <1>", null, false, 1,
                0, false);
        Uri folder = BookmarkUtils.addFolder(context, cr, "Work", 0);
        long folderId = Long.parseLong(folder.getLastPathSegment());
        BookmarkUtils.addBookmark(context, cr, "http://two.example/", "Two", null, false, 1,
                folderId, false);
        String before = describe(BookmarkManager.createStructureFromDb(cr, null));
        assertTrue(before, before.contains("[Work Two=http://two.example/]"));

        File file = new File(context.getCacheDir(), "bookmarks.html");
        assertTrue(BookmarkManager.saveBookmarksToFile(
                BookmarkManager.createStructureFromDb(cr, null), file.getPath()));
        cr.delete(BookmarkContract.BOOKMARKS_URI, null, null);

        assertTrue(BookmarkManager.importBookmarks(context, cr,
                BookmarkManager.loadFromFile(file.getPath()), null));
        assertEquals(before, describe(BookmarkManager.createStructureFromDb(cr, null)));
    }
}
