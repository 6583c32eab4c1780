/*
 * Keeps the download rows in one SQLite table and maps the collection URI and numeric row URIs
 * onto it. query, update and delete share whereFor, which narrows a row URI to its id. Every write
 * that changes rows notifies the collection URI, and every query cursor watches that same URI, so
 * any change refreshes all open cursors. Inserts always start DFDownloadService; updates start it
 * only when they ask a row to run.
 */
package com.fenronia.browser.download.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.fenronia.browser.DFDownloadService;

/**
 * Stores downloads in one table. A new row starts pending; a new row, or an update that asks a row
 * to run (control 0 or status pending), starts the download service, which does the transfer.
 */
public class DownloadProvider extends ContentProvider {

    private static final String TABLE = "downloads";
    private static final int DOWNLOADS = 1;
    private static final int DOWNLOAD_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(DownloadContract.AUTHORITY, "my_downloads", DOWNLOADS);
        // # matches digits only, so a row URI with a non-numeric tail falls through to the
        // unknown-URI error.
        MATCHER.addURI(DownloadContract.AUTHORITY, "my_downloads/#", DOWNLOAD_ID);
    }

    private SQLiteOpenHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "downloads.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The defaults mark a new row as having an unknown size (-1), no bytes yet, and
            // control 0 (run).
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "uri TEXT, cookiedata TEXT, useragent TEXT, notificationpackage TEXT, "
                    + "notificationclass TEXT, hint TEXT, description TEXT, destination INTEGER, "
                    + "download_dir TEXT, no_integrity BOOLEAN, visibility INTEGER, mimetype TEXT, "
                    + "total_bytes INTEGER DEFAULT -1, current_bytes INTEGER DEFAULT 0, "
                    + "download_speed INTEGER DEFAULT 0, lastmod INTEGER, _data TEXT, title TEXT, "
                    + "status INTEGER, control INTEGER DEFAULT 0, byte_range INTEGER DEFAULT 0, "
                    + "numfailed INTEGER DEFAULT 0, mediaprovider_uri TEXT, scanned INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Any URI other than a row URI, unmatched ones included, gets the directory type instead
        // of an error.
        return MATCHER.match(uri) == DOWNLOAD_ID ? "vnd.android.cursor.item/download"
                : "vnd.android.cursor.dir/download";
    }

    /**
     * The row URI's id is added to the caller's selection.
     */
    private String whereFor(Uri uri, String selection, String[] args, String[][] outArgs) {
        // outArgs is a one-slot holder, so the method can hand back both the where clause and its
        // arguments.
        outArgs[0] = args;
        switch (MATCHER.match(uri)) {
        case DOWNLOADS:
            return selection;
        case DOWNLOAD_ID:
            // For example, .../my_downloads/5 with "control=?" and ["0"] gives "(control=?) AND
            // _id=?" with ["0", "5"].
            String[] all = new String[(args == null ? 0 : args.length) + 1];
            if (args != null) {
                System.arraycopy(args, 0, all, 0, args.length);
            }
            all[all.length - 1] = String.valueOf(ContentUris.parseId(uri));
            outArgs[0] = all;
            // The parentheses stop an OR in the caller's selection from reaching rows past the id
            // check.
            return (selection == null ? "" : "(" + selection + ") AND ") + "_id=?";
        default:
            // So query, update and delete all throw for a URI they do not know.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[][] args = new String[1][];
        String where = whereFor(uri, selection, selectionArgs, args);
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, where, args[0],
                null, null, sortOrder);
        // Watches the collection URI rather than the one queried, so cursors on a single row also
        // refresh when any row changes.
        cursor.setNotificationUri(getContext().getContentResolver(), DownloadContract.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (MATCHER.match(uri) != DOWNLOADS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Works on a copy, so the caller's values are left alone; status, control and lastmod are
        // always set here, whatever the caller passed.
        ContentValues values = new ContentValues(initialValues);
        values.put("status", DownloadContract.STATUS_PENDING);
        values.put("control", DownloadContract.CONTROL_RUN);
        values.put("lastmod", System.currentTimeMillis());
        if (!values.containsKey("title")) {
            // The title falls back to the hint; this is null when the caller gave neither.
            values.put("title", values.getAsString("hint"));
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure; the caller then gets null, and nothing is
        // notified or started.
        if (id < 0) {
            return null;
        }
        notifyChange();
        startService();
        return ContentUris.withAppendedId(DownloadContract.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[][] args = new String[1][];
        String where = whereFor(uri, selection, selectionArgs, args);
        int count = helper.getWritableDatabase().update(TABLE, values, where, args[0]);
        if (count > 0) {
            notifyChange();
            Integer control = values.getAsInteger("control");
            Integer status = values.getAsInteger("status");
            // Only values that carry control 0 or status 190 restart the service. DownloadTask's
            // progress and status writes carry neither, so they never trigger it.
            if ((control != null && control == DownloadContract.CONTROL_RUN)
                    || (status != null && status == DownloadContract.STATUS_PENDING)) {
                startService();
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[][] args = new String[1][];
        String where = whereFor(uri, selection, selectionArgs, args);
        // Deleting never starts the service; a task still running on a deleted row finds its
        // conditional writes match nothing.
        int count = helper.getWritableDatabase().delete(TABLE, where, args[0]);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(DownloadContract.CONTENT_URI, null);
    }

    private void startService() {
        // Called on every insert and on every matching update, so the service can be started again
        // while it is already running.
        getContext().startService(new Intent(getContext(), DFDownloadService.class));
    }
}
