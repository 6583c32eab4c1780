/*
 * Opens the in-app purchase database and reads its purchased table. The table rows are read
 * through queryPurchased.
 */
package com.fenronia.browser;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.fenronia.browser.util.Logger;

import java.io.File;

public class PurchaseDatabase {

    /**
     * The columns returned by queryPurchased from the purchased table.
     */
    private static final String[] columns = {"_id", "quantity"};

    private PurchaseDbHelper helper;
    private SQLiteDatabase db;

    public PurchaseDatabase(Context context) {
        helper = new PurchaseDbHelper(context);
        try {
            // If opening throws, the user sees a warning, the database file is deleted and the
            // open is tried once more. If that also fails, db stays null.
            db = helper.getWritableDatabase();
        } catch (Exception ex) {
            try {
                // Warn the user, delete the broken database file and retry
                String dbPath = "/data/data/com.fenronia.browser/databases/inapp.db";
                final Toast warning = Toast.makeText(context, R.string.db_error_warning, Toast.LENGTH_LONG);
                warning.show();
                File dbFile  = new File(dbPath);
                if (null != dbFile && dbFile.exists()) dbFile.delete();
                db = helper.getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ex.printStackTrace();
        }
    }

    public void close() {
        helper.close();
    }

    /**
     * Returns null when the database could not be opened, so callers must check for it.
     */
    public Cursor queryPurchased() {
        Cursor cursor = null;
        if (db != null) {
            cursor = db.query("purchased", columns, null, null, null, null, null);
        }
        return cursor;
    }

    private class PurchaseDbHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "inapp.db";
        private static final int DATABASE_VERSION = 1;

        public PurchaseDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        /**
         * Tables are dropped and rebuilt only when the new version is not 1, which loses their
         * rows.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
            if (currentVersion != 1) {
                Logger.warn("pdb", "Database upgrade from old: " + oldVersion + " to: " + currentVersion);
                db.execSQL("DROP TABLE IF EXISTS history");
                db.execSQL("DROP TABLE IF EXISTS purchased");
                createTables(db);
            }
        }

        /**
         * Creates a history table and a purchased table keyed by a text _id.
         */
        private void createTables(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE history(_id TEXT PRIMARY KEY, state INTEGER,"
                    + " productId TEXT, developerPayload TEXT, purchaseTime INTEGER)");
            db.execSQL("CREATE TABLE purchased(_id TEXT PRIMARY KEY, quantity INTEGER)");
        }
    }

}
