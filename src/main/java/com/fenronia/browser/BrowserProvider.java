/*
 * Exposes the four tables of browser.db through content uris. Each call maps its uri to a match
 * code, and the code modulo 10 picks a name in TABLE_NAMES; an id uri also adds an _id filter
 * ahead of the caller's selection. Queries of the suggest uri return _id, title and url under
 * suggestion column names. Every cursor watches its table's base uri, and a successful insert, or
 * an update or delete that changes rows, notifies that uri so open cursors reload.
 */
package com.fenronia.browser;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The bookmarks, history, searches, speed dials and gestures of authority "boatbrowser"
 * (browser.BookmarkContract). The database file is browser.db, which bookmark.BookmarkUtils also
 * opens directly. Cursors watch their table's uri and every write notifies it.
 */
public class BrowserProvider extends ContentProvider {

    /**
     * The matcher and the notification uris are both built from this authority, so changing it
     * moves every uri the provider answers.
     */
    public static final String AUTHORITY = "boatbrowser";

    /**
     * Ordered so that a match code modulo 10 is its table's index: bookmarks 0, searches 1,
     * speedials 2, gestures 3.
     */
    public static final String[] TABLE_NAMES = new String[] {
            "bookmarks",
            "searches",
            "speedials",
            "gestures",
    };

    private static final int BOOKMARKS = 0;
    private static final int SEARCHES = 1;
    private static final int SPEEDIALS = 2;
    private static final int GESTURES = 3;
    /**
     * Id and suggest codes keep their table's index in the units digit, so 10 and 20 resolve to
     * bookmarks and 12 to speedials; a new code has to follow that rule.
     */
    private static final int BOOKMARKS_ID = 10;
    private static final int SPEEDIALS_ID = 12;
    private static final int BOOKMARKS_SUGGEST = 20;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "bookmarks", BOOKMARKS);
        // The # patterns match only numeric segments, so this literal path never resolves to
        // BOOKMARKS_ID.
        MATCHER.addURI(AUTHORITY, "bookmarks/search_suggest_query", BOOKMARKS_SUGGEST);
        MATCHER.addURI(AUTHORITY, "bookmarks/#", BOOKMARKS_ID);
        MATCHER.addURI(AUTHORITY, "searches", SEARCHES);
        MATCHER.addURI(AUTHORITY, "speedials", SPEEDIALS);
        MATCHER.addURI(AUTHORITY, "speedials/#", SPEEDIALS_ID);
        MATCHER.addURI(AUTHORITY, "gestures", GESTURES);
    }

    /**
     * Replaces any projection the caller passes for the suggest uri, renaming title and url to the
     * suggestion columns.
     */
    private static final String[] SUGGEST_PROJECTION = new String[] {
            "_id",
            "title AS suggest_text_1",
            "url AS suggest_text_2",
    };

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // The tables are created by onCreate the first time the database is opened through
            // getReadableDatabase or getWritableDatabase.
            super(context, "browser.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column order follows the projections that callers read by index.
            db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT,"
                    + " date INTEGER DEFAULT 0, bookmark INTEGER DEFAULT 0, title TEXT,"
                    + " folder INTEGER DEFAULT 0, is_folder INTEGER DEFAULT 0,"
                    + " order_number INTEGER DEFAULT 0, created INTEGER DEFAULT 0,"
                    + " visits INTEGER DEFAULT 0, user_entered INTEGER DEFAULT 0, favicon BLOB,"
                    + " thumbnail BLOB, jump_url TEXT, ext_field1 TEXT, ext_field2 TEXT)");
            db.execSQL("CREATE TABLE searches (_id INTEGER PRIMARY KEY AUTOINCREMENT, search TEXT,"
                    + " count INTEGER DEFAULT 0, date INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE speedials (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " url TEXT, date INTEGER DEFAULT 0, visits INTEGER DEFAULT 0,"
                    + " type INTEGER DEFAULT 0, created INTEGER DEFAULT 0, thumbnail BLOB,"
                    + " folder INTEGER DEFAULT -1, is_folder INTEGER DEFAULT 0,"
                    + " order_number INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE gestures (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " gesture_id INTEGER, action_id INTEGER, created INTEGER DEFAULT 0,"
                    + " date INTEGER DEFAULT 0, type INTEGER DEFAULT 0, url TEXT, threshold REAL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * An unregistered uri becomes an IllegalArgumentException, so query, insert, update and delete
     * fail before touching the database.
     */
    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return match;
    }

    private static Uri tableUri(int match) {
        return Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAMES[match % 10]);
    }

    /**
     * For id uris the filter becomes (_id = ?) AND (selection); concatenateWhere keeps the id
     * clause alone when the selection is empty.
     */
    private static String whereWithId(int match, Uri uri, String selection) {
        if (match == BOOKMARKS_ID || match == SPEEDIALS_ID) {
            return DatabaseUtils.concatenateWhere("_id = ?", selection);
        }
        return selection;
    }

    /**
     * The id from the uri's last segment goes first, matching the placeholder order above:
     * bookmarks/5 with args {"1"} yields {"5", "1"}.
     */
    private static String[] argsWithId(int match, Uri uri, String[] selectionArgs) {
        if (match == BOOKMARKS_ID || match == SPEEDIALS_ID) {
            String[] id = new String[] {String.valueOf(ContentUris.parseId(uri))};
            return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
        }
        return selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        if (match == BOOKMARKS_SUGGEST) {
            // The typed text is matched anywhere in the url.
            projection = SUGGEST_PROJECTION;
            // The caller's array is cloned so the wrapping stays local; typing foo turns the first
            // argument into %foo%. Without arguments the selection runs as given.
            if (selectionArgs != null && selectionArgs.length > 0) {
                selectionArgs = selectionArgs.clone();
                selectionArgs[0] = "%" + selectionArgs[0] + "%";
            }
            if (sortOrder == null) {
                // Most-visited first, newest first among equal visit counts; a sort order passed
                // by the caller is kept.
                sortOrder = "visits DESC, date DESC";
            }
        }
        // The limit query parameter becomes the SQL LIMIT; without it getQueryParameter yields
        // null and all matching rows come back.
        Cursor c = mOpenHelper.getReadableDatabase().query(TABLE_NAMES[match % 10], projection,
                whereWithId(match, uri, selection), argsWithId(match, uri, selectionArgs),
                null, null, sortOrder, uri.getQueryParameter("limit"));
        c.setNotificationUri(getContext().getContentResolver(), tableUri(match));
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        // SQLiteDatabase.insert returns -1 on failure; only the table is taken from the uri, so an
        // id in it plays no part here.
        long id = mOpenHelper.getWritableDatabase().insert(TABLE_NAMES[match % 10], null, values);
        // A failed insert returns null and sends no notification.
        if (id < 0) {
            return null;
        }
        Uri table = tableUri(match);
        getContext().getContentResolver().notifyChange(table, null);
        return ContentUris.withAppendedId(table, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = mOpenHelper.getWritableDatabase().update(TABLE_NAMES[match % 10], values,
                whereWithId(match, uri, selection), argsWithId(match, uri, selectionArgs));
        // Notifies only when rows changed, so an update that matches nothing does not make
        // watching cursors requery.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(tableUri(match), null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = mOpenHelper.getWritableDatabase().delete(TABLE_NAMES[match % 10],
                whereWithId(match, uri, selection), argsWithId(match, uri, selectionArgs));
        // Same rule as update: zero deleted rows means no change notification.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(tableUri(match), null);
        }
        return count;
    }
}
