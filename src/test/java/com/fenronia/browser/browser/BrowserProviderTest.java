/*
 * Exercises the bookmark provider through BookmarkContract and BookmarkUtils, with no activity
 * involved. Each test writes rows through those helpers and reads them back through the content
 * resolver. The tests cover URL matching, visit counts with the history limit, and speed-dial
 * order, deletion and change notices.
 */
package com.fenronia.browser.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;


import com.fenronia.browser.bookmark.BookmarkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "boatbrowser" provider, reached through the contract as the program uses it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();

    /**
     * Counts the rows that match a raw where clause on the given uri, then closes the cursor; a
     * null where clause counts every row.
     */
    private int count(Uri uri, String where) {
        Cursor c = cr.query(uri, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void bookmarkIsFoundByUrlVariant() {
        Uri uri = BookmarkUtils.addBookmark(context, cr, "http://example.com/", "Example", null,
                false, 1, BookmarkContract.ROOT_FOLDER_ID, true);
        assertNotNull(uri);
        // The www form finds the row saved without www, while a different domain finds none.
        assertEquals(uri, BookmarkUtils.findBookmarkUri(cr, "http://www.example.com/"));
        assertNull(BookmarkUtils.findBookmarkUri(cr, "http://example.org/"));
    }

    @Test
    public void visitsAreCountedAndHistoryIsCapped() {
        // Two visits to one URL give a single history row whose column 9 holds 2, so a repeat
        // visit updates the row rather than adding one.
        BookmarkContract.updateVisitedHistory(cr, "http://a.example/", true);
        BookmarkContract.updateVisitedHistory(cr, "http://a.example/", true);
        Cursor c = BookmarkContract.queryHistoryByUrl(cr, "http://a.example/");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(2, c.getInt(9));
        c.close();

        // After 260 distinct URLs, fewer than 250 non-bookmark rows remain, which shows old
        // history is trimmed without pinning the exact limit.
        for (int i = 0; i < 260; i++) {
            BookmarkContract.updateVisitedHistory(cr, "http://h" + i + ".example/", true);
        }
        assertTrue(count(BookmarkContract.BOOKMARKS_URI, "bookmark = 0") < 250);
    }

    @Test
    public void speedDialsAreOrderedDeletedAndObserved() {
        // The dials are added with last arguments 1, 0 and 2, yet the query lists a.example first
        // and B second. So the order follows that argument, and the dial with a null title shows
        // its URL in column 1.
        Uri b = BookmarkContract.addSpeedDial(cr, "http://b.example/", "B", 1);
        BookmarkContract.addSpeedDial(cr, "http://a.example/", null, 0);
        BookmarkContract.addSpeedDial(cr, "http://c.example/", "C", 2);

        Cursor c = BookmarkContract.querySpeedials(cr, 10);
        final boolean[] changed = {false};
        c.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals("http://a.example/", c.getString(1));
        c.moveToNext();
        assertEquals("B", c.getString(1));

        // Idling the main looper lets the change notice reach the observer on the still-open
        // cursor before the flag is checked.
        assertTrue(BookmarkContract.deleteSpeedDial(cr, ContentUris.parseId(b)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changed[0]);
        c.close();
        assertEquals(2, count(BookmarkContract.SPEED_DIALS_URI, null));
    }
}
