/*
 * Keeps bookmark and folder rows in the browser's bookmarks table, where history and bookmarks
 * share rows: adding a bookmark for a visited url turns that row into a bookmark, and removing one
 * either deletes the row or turns it back into history. Each entry's place within its parent
 * folder is its order_number, kept separately for folders and for plain bookmarks. A "to top"
 * insert or move reads the folder's lowest number, shifts every sibling of the same kind down by
 * one with raw SQL, then takes the freed lowest number; other inserts take the highest number plus
 * one. Most reads and writes go through the content resolver, but the shifting and reordering SQL
 * opens the database file directly.
 */
package com.fenronia.browser.bookmark;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebIconDatabase;

import com.fenronia.browser.BrowserProvider;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class BookmarkUtils {

    /**
     * Log tag shared by all logging in this class except a few messages that pass their own tag.
     */
    private static final String TAG = "Bookmarks";

    /**
     * Prefixes accepted by hasKnownScheme; matching is case-sensitive, so "HTTP:" does not match.
     */
    private static final String[] SCHEME_PREFIXES = {
            "http:",
            "https:",
            "about:",
            "data:",
            "javascript:",
            "file:",
            "content:",
    };


    /**
     * Fills in defaults for the full overload: creation time 0 (so it becomes now), date 0, and no
     * extra fields.
     */
    public static Uri addBookmark(Context context, ContentResolver resolver,
                                  String url, String title, Bitmap thumbnail, boolean retainIcon,int sortOrder,long folderId,boolean toTop){
        return addBookmark(context,resolver,url,title,thumbnail,retainIcon,sortOrder,folderId,0,0,null,null,toTop);
    }


    /**
     * Returns the content URI of the bookmark row, or null when the history query, the order shift
     * or the write fails. An existing row for the url is reused so its history is kept; a new row
     * is inserted only when the url has none.
     */
    public static Uri addBookmark(Context context, ContentResolver resolver,
                                  String url, String title, Bitmap thumbnail,boolean retainIcon, int sortOrder,long folderId,long createTime,long date,String ext1,String ext2,boolean toTop){
        // A zero creation time means "use the current time".
        if(0 == createTime){
            createTime = new java.util.Date().getTime();
        }

        ContentValues values = new ContentValues();


        Cursor cursor = null;
        // Stays -1 unless some path below writes a row, and that decides the return value.
        long fID = -1;

        try{
            cursor = BookmarkContract.queryHistoryByUrl(resolver,url);
            if(cursor == null){
                // Returning here skips both the icon retention and the failure log below.
                return null;
            }
            int min = 0;
            // For example, if bookmarks in the folder have order numbers 0, 1, 2, the shift makes
            // them 1, 2, 3 and the new one takes 0. With no bookmarks in the folder the minimum is
            // -1, no shift runs, and 0 is used.
            if(toTop){
                min = getMinBookmarkOrder(resolver,folderId);
                if(-1 != min ){
                    boolean ret = executeSqlOnBrowserDb(context,buildBookmarkOrderSql(folderId));
                    // On a failed shift nothing has been written yet; the cursor is still closed
                    // in finally.
                    if(!ret){
                        return null;
                    }
                }else{
                    min = 0;
                }
            }else{
                // The maximum is -1 for an empty folder, so the first bookmark gets 0.
                min = getMaxBookmarkOrder(resolver,folderId) + 1;
            }
            // The first history row with column 3 equal to 0 is turned into a bookmark in place,
            // keeping its url and visits.
            if(cursor.moveToFirst()
                    && 0 == cursor.getInt(3)){
                values.put("created",createTime);
                // A zero date leaves the row's stored date unchanged.
                if(0 != date){
                    values.put("date",date);
                }
                values.put("title",title);
                values.put("bookmark", 1);
                values.put("thumbnail", AppUtils.bitmapToBytes(thumbnail));
                values.put("folder", folderId);
                values.put("is_folder", 0);
                values.put("order_number", min);
                if(ext1 != null) {
                    values.put("ext_field1", ext1);
                }
                if (ext2 != null) {
                    values.put("ext_field2", ext2);
                }
                resolver.update(BookmarkContract.CONTENT_URI, values, "_id = " + cursor.getInt(0), null);
                fID = cursor.getInt(0);
            }else{
                // Also reached when the first row's column 3 is nonzero. In that case the first
                // row gets the new title, folder and order but keeps its bookmark flag and
                // thumbnail, since those are not put here.
                boolean updated = false;
                int numNullUrls = cursor.getCount();
                Logger.d(TAG,"there are "+numNullUrls+" records for url="+url);

                if(0 < numNullUrls){
                    cursor.moveToPosition(0);
                    long rowId = cursor.getLong(0);

                    values.put("created",createTime);
                    if(0 != date){
                        values.put("date",date);
                    }
                    values.put("title",title);
                    values.put("folder", folderId);
                    values.put("is_folder", 0);
                    values.put("order_number", min);
                    if(ext1 != null) {
                        values.put("ext_field1", ext1);
                    }
                    if (ext2 != null) {
                        values.put("ext_field2", ext2);
                    }
                    resolver.update(BookmarkContract.CONTENT_URI, values, "_id = " + rowId, null);
                    updated = true;
                    fID = rowId;
                }

                // Only reached when the url has no row at all. In that case numNullUrls is 0, so
                // the new bookmark has no visits.
                if(!updated){
                    values.put("title", title);
                    values.put("url", url);
                    values.put("created", createTime);
                    values.put("bookmark", 1);
                    values.put("date", date);
                    values.put("thumbnail", AppUtils.bitmapToBytes(thumbnail));
                    values.put("user_entered", 0);
                    int visitCount = 0;
                    visitCount += numNullUrls >  0 ? cursor.getInt(9) : 0;
                    values.put("visits", visitCount);
                    values.put("folder", folderId);
                    values.put("is_folder", 0);
                    values.put("order_number", min);
                    if(ext1 != null) {
                        values.put("ext_field1", ext1);
                    }
                    if (ext2 != null) {
                        values.put("ext_field2", ext2);
                    }
                    // parseId reads the last path segment of the returned URI. A null URI throws,
                    // and the catch below logs it, leaving fID at -1.
                    Uri res = resolver.insert(BookmarkContract.CONTENT_URI, values);
                    fID = ContentUris.parseId(res);
                }
            }

        }catch (Exception e){
            Logger.e(TAG,"addBookmark",e);
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        // Runs whether or not the row was written.
        if(retainIcon) {
            WebIconDatabase.getInstance().retainIconForPageUrl(url);
        }
        Uri ret = null;
        if(-1 != fID ){
            ret = ContentUris.withAppendedId(BookmarkContract.CONTENT_URI, fID);
        }else{
            Logger.e(TAG,"add bookmark failed, folderid="+folderId);
        }
        return ret;
    }


    /**
     * Only the first row matching the url is handled. A row with column 9 equal to 0 is deleted
     * outright; any other row stays as history with its bookmark flag, folder and order reset.
     * Failures are logged, not thrown.
     */
    public static void removeFromBookmarks(Context context,ContentResolver resolver,String url){
        Cursor cursor = null;
        try{
            String whereClause = "url = ?";

           cursor = resolver.query(BookmarkContract.CONTENT_URI,
                   BookmarkContract.PROJECTION,
                   whereClause,
                   new String[]{url},
                   null);
            if(cursor.moveToFirst()){
                Uri uri = ContentUris.withAppendedId(BookmarkContract.CONTENT_URI, cursor.getInt(0));
                int visitCount = cursor.getInt(9);
                if (visitCount == 0) {
                    resolver.delete(uri, null, null);
                } else {
                    ContentValues v = new ContentValues();
                    v.put("bookmark", 0);
                    v.put("folder",0);
                    // -1 marks the row as having no place in any folder, the same values
                    // removeBookmarks writes.
                    v.put("order_number",-1);
                    try{
                     resolver.update(uri, v, null, null);
                    }catch (IllegalStateException e){
                        Logger.e("removeFromBookmarks","no database!");
                    }
                }
            }
        }catch (Exception e){
            Logger.e(TAG,"removeFromBookmarks",e);
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Returns false for null, otherwise true only if the url starts with one of SCHEME_PREFIXES.
     */
    public static boolean hasKnownScheme(String url) {
        if(url == null){
            return false;
        }
        for (int i = 0; i < SCHEME_PREFIXES.length; i++) {
            if (url.startsWith(SCHEME_PREFIXES[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the folder at the top of its parent, stamped with the current time and date 0.
     */
    public static Uri addFolder(Context context,
                                ContentResolver resolver,
                                String title,long parentId ) {
        return addFolder(context,resolver,title,parentId,0,0,null,null,true);
    }


    /**
     * Inserts a folder row and returns the provider's URI for it, or null if the order shift
     * fails. Folder order numbers are counted separately from bookmark ones, so the shift only
     * moves sibling folders.
     */
    public static Uri addFolder(Context context,
                                ContentResolver resolver,
                                String title,long parentId, long createTime,long date,String ext1,String ext2,boolean toTop) {
         Logger.d(TAG,"add folder foldername="+title+", folderid="+parentId);
       if(0 == createTime){
            createTime = new java.util.Date().getTime();
        }
        int min = 0;
        if(toTop){
            min = getMinFolderOrder(resolver, parentId);
            if(-1 != min ){
                boolean ret = executeSqlOnBrowserDb(context,buildFolderOrderSql(parentId));
                if(!ret){
                    return null;
                }
            }else{
                min = 0;
            }
        }else{
            min = getMaxFolderOrder(resolver, parentId) + 1;
        }

        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("created", createTime);
        values.put("bookmark", 1);
        // Unlike the bookmark update paths, the date is written even when it is 0.
        values.put("date", date);
        values.put("visits", 0);
        values.put("user_entered", 0);
        values.put("folder", parentId);
        values.put("is_folder", 1);
        values.put("order_number",min);
        if(ext1 != null) {
            values.put("ext_field1", ext1);
        }
        if (ext2 != null) {
            values.put("ext_field2", ext2);
        }
        return  resolver.insert(BookmarkContract.CONTENT_URI, values);
    }


    /**
     * Renames folder fid and stamps its date with now. Only when toTop is true is it also moved
     * into folderId at the top; otherwise its parent and order stay. Returns the row URI when
     * exactly one row changed, else null.
     */
    public static Uri editFolder(Context context, ContentResolver resolver, long fid,String folderName,long folderId,boolean toTop) {
        Logger.d(TAG, "edit folder bookmarkid="+fid+", foldername="+folderName+", folderid="+folderId);
        long createTime = new Date().getTime();

        ContentValues values = new ContentValues();
        Uri fId = ContentUris.withAppendedId(BookmarkContract.CONTENT_URI, fid);
        values.put("title", folderName);
        values.put("date",createTime);

        if(toTop){
            int min = getMinFolderOrder(resolver,folderId);
            if(-1 != min ){
                boolean ret = executeSqlOnBrowserDb(context,buildFolderOrderSql(folderId));
                if(!ret){
                    return null;
                }
            }else{
                min = 0;
            }
            values.put("folder",folderId);
            values.put("order_number",min);
        }
        int count = resolver.update(fId, values, null, null);
        if (1 != count) {
            Logger.w(TAG,"edit folder failed");
            fId = null;
        }
        return fId;
    }


    /**
     * Produces the shift statement for sibling folders (is_folder 1).
     */
    private static String buildFolderOrderSql(long targetFolderId){
        return buildOrderSql(targetFolderId,1);
    }

    /**
     * Produces the shift statement for sibling bookmarks (is_folder 0).
     */
    private static String buildBookmarkOrderSql(long targetFolderId){
        return buildOrderSql(targetFolderId,0);
    }

    // Shifts the order numbers of one kind of entry in a folder to make room at the top.
    private static String buildOrderSql(long targetFolderId, int isFolder){
        // The ids are numbers concatenated into the SQL text, so no quoting is needed. Rows
        // already at the top move from 0 to 1, freeing 0 for the caller.
        return  "UPDATE bookmarks SET order_number = order_number+1 WHERE "
                + "bookmark" + " == " + 1 + " AND "
                + "folder" + " == " + targetFolderId + " AND "
                + "is_folder" + " == " + isFolder;

    }

    /**
     * Turns an existing history row, found by id, into a bookmark with the given url and title,
     * placed at the top of folderId.
     */
    public static Uri addBookmarkWithHistoryId(Context c,ContentResolver r ,long historyId,String url,
                                  String title,long folderId){
       Logger.d(TAG,"addBookmarkWithHistoryId");
        return editBookmark(c , r , historyId ,url , title, folderId,true);
    }

    /**
     * Overwrites title and url, stamps the date with now, and sets the row as a non-folder
     * bookmark. Only when toTop is true is it moved into folderId at the top. Returns the row URI
     * if exactly one row changed, else null.
     */
    public static Uri editBookmark(Context context, ContentResolver resolver, long fid,String url,String title,long folderId,boolean toTop) {
        Logger.d(TAG, "edit bookmark bookmarkid=" + fid + ", title=" + title + ", folderid=" + folderId);

        long createTime = new Date().getTime();



        ContentValues values = new ContentValues();
        Uri fId = ContentUris.withAppendedId(BookmarkContract.CONTENT_URI, fid);
        values.put("title", title);
        values.put("url",url);
        values.put("date",createTime);
        values.put("bookmark",1);
        values.put("is_folder",0);

        if(toTop){
            int min = getMinBookmarkOrder(resolver,folderId);
            if(-1 != min ){
                boolean ret = executeSqlOnBrowserDb(context,buildBookmarkOrderSql(folderId));
                if(!ret){
                    return null;
                }
            }else{
                min = 0;
            }
            values.put("folder",folderId);
            values.put("order_number",min);
        }

        int count = resolver.update(fId, values, null, null);
        if (1 != count) {
            Logger.w(TAG,"update bookmark failed");
            fId = null;
        }
        return fId;
    }


    /**
     * Turns every row matching the raw where clause back into plain history, with no folder and
     * order -1. Always returns true; an empty clause does nothing, so the whole table is never
     * changed.
     */
    public static boolean removeBookmarks(ContentResolver resolver, final String whereClause) {
        Logger.d(TAG,"removeBookmarks mark as history!!! where=" +whereClause);
        if (whereClause.length() == 0) {
            return true;
        }
        ContentValues values = new ContentValues();
        values.put("bookmark", 0);
        values.put("folder",0);
        values.put("order_number",-1);

        resolver.update(BookmarkContract.CONTENT_URI, values, whereClause, null);
        return true;
    }


    /**
     * Works depth-first: each child folder is removed by a recursive call before this folder's own
     * row is deleted. Children with column 9 equal to 0 are deleted, and the rest are kept as
     * history. Errors are only logged, and the result is always true.
     */
    public static boolean removeFolder(ContentResolver resolver, long folderId) {
         Logger.d(TAG,"removeFolder id="+folderId);
        Cursor c = null;
        try
        {
             String whereClause = "folder == ?";
             String[] selectionArgs = new String[]{String.valueOf(folderId)};
            c = resolver.query(BookmarkContract.CONTENT_URI,
                    BookmarkContract.PROJECTION,
                    whereClause,
                    selectionArgs,
                    null);
            ArrayList<Long> mIds = null;
            ArrayList<Long> mIdRecord = null;
            if(c != null){
                mIds = new ArrayList<Long>();
                mIdRecord = new ArrayList<Long>();
                // On an empty cursor moveToFirst leaves it after the last row, so the loop body
                // never runs.
                c.moveToFirst();
                while (!c.isAfterLast()) {

                    int isFolder = c.getInt(6);
                    long id = c.getLong(0);
                    int isbookmark = c.getInt(9);

                    if(1 == isFolder ){
                        removeFolder(resolver,id);
                    }else{
                        if(0 == isbookmark){
                            mIds.add(id);
                        }else{
                            mIdRecord.add(id);
                        }
                    }
                    c.moveToNext();
                }
                // Both batch helpers accept an empty list and then issue no statement.
                deleteByIds(resolver, mIds);
                markIdsAsHistory(resolver,mIdRecord);

                BookmarkManager.deleteBookmarkById(resolver,folderId);
            }
        } catch (Exception e) {
            Logger.e(TAG, "removeFolder DB operation failed");
        } finally {
            if(c!=null ) {c.close(); }
        }
        return true;
    }


    /**
     * Deletes in batches of at most 100 ids joined with OR, keeping each where clause bounded. For
     * example, 250 ids give three calls covering 100, 100 and 50 ids. A null list does nothing.
     */
    public static void deleteByIds(ContentResolver resolver, ArrayList<Long> ids) {
        if (ids != null) {
            StringBuffer sb = new StringBuffer();
            int i = 0;
            long id;
            Iterator<Long> it = ids.iterator();
            while (it.hasNext()) {
                id = it.next();
                // The full batch is flushed before the 101st id is appended, so the id read on
                // this pass starts the next batch.
                if (i >= 100) {
                    BookmarkManager.deleteBookmarks(resolver, sb.toString());
                    i = 0;
                    sb = new StringBuffer();
                }
                if (i != 0) {
                    sb.append(" OR ");
                }
                sb.append("_id").append("==").append(id);
                i++;
            }
            if (sb.length() > 0) {
                BookmarkManager.deleteBookmarks(resolver, sb.toString());
            }
        }
    }

    /**
     * Same 100-id batching as deleteByIds, but each batch goes to removeBookmarks, so the rows are
     * kept as history instead of being deleted.
     */
    public static void markIdsAsHistory(ContentResolver resolver,ArrayList<Long> ids) {
        if (ids != null) {
            StringBuffer sb = new StringBuffer();
            int i = 0;
            long id;
            Iterator<Long> it = ids.iterator();
            while (it.hasNext()) {
                id = it.next();
                if (i >= 100) {
                    BookmarkUtils.removeBookmarks(resolver, sb.toString());
                    i = 0;
                    sb = new StringBuffer();
                }
                if (i != 0) {
                    sb.append(" OR ");
                }
                sb.append("_id").append("==").append(id);
                i++;
            }
            if (sb.length() > 0) {
                removeBookmarks(resolver, sb.toString());
            }
        }
    }


    /**
     * Sets one row's order number through the content resolver. Returns true only if exactly one
     * row changed; a null context gives false.
     */
    public static boolean setOrderNumber(Context context , long id, int num){
        ContentResolver cr = null;
        boolean ret = false;
        if(context != null){
            cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("order_number", num);
            Uri fId = ContentUris.withAppendedId(BookmarkContract.CONTENT_URI, id);
            ret = 1 == cr.update(fId, values, null, null);
        }
        return ret;
    }

    /**
     * Same as the context overload but writes straight to the first table of
     * BrowserProvider.TABLE_NAMES on an open database.
     */
    public static boolean setOrderNumber(SQLiteDatabase db , long id, int num){
        boolean ret = false;
        if(db != null){
            ContentValues values = new ContentValues();
            values.put("order_number", num);
            String whereClause = "_id == ?";
           String[] selectionArgs = new String[]{String.valueOf(id)};
            int count =  db.update(BrowserProvider.TABLE_NAMES[0]
                    , values, whereClause, selectionArgs);
             ret = 1 == count;
        }
        return ret;
    }


    /**
     * Moves every listed row up (order_number - 1) or down (+1) by one in a single statement.
     * Neighbours are not adjusted, so callers must rewrite any row whose number would now clash.
     * Returns false for a null context or list, or if the SQL fails.
     */
    public static boolean reorderBookmarks(Context context, ArrayList<Long> ids, boolean isUp) {
        boolean ret = false;
        if (context == null || ids == null) {
            return ret;
        }
        StringBuilder where = new StringBuilder();
        boolean first = true;
        Iterator<Long> it = ids.iterator();
        while (it.hasNext()) {
            if (first) {
                first = false;
            } else {
                where.append(" OR ");
            }
            where.append("_id").append("=").append(it.next().longValue());
        }
        String sql = "UPDATE bookmarks SET order_number";
        if (isUp) {
            sql += " = order_number-1" + " WHERE " + where;
        } else {
            sql += " = order_number+1" + " WHERE " + where;
        }
        Logger.d(TAG, "orderBookmarkOrFolder sql=" + sql);
        ret = executeSqlOnBrowserDb(context, sql);
        return ret;
    }


    /**
     * Opens the browser database file directly, runs one statement and closes it again, on success
     * or failure. The name is relative unless AppUtils asks for the absolute path from
     * getDatabasePath. Any exception is logged and gives false.
     */
    private static boolean executeSqlOnBrowserDb(Context context, String sql) {
        boolean success = false;
        SQLiteDatabase sdb = null;
        try {
            String dbPath = "browser.db";
            if(AppUtils.useAbsoluteDbPath()){
                dbPath = context.getDatabasePath("browser.db").getAbsolutePath();
            }
            Logger.d(TAG, "executeSQLOnBrowserDB dbpath=" + dbPath);
            sdb = context.openOrCreateDatabase(
                    dbPath,
                    Context.MODE_PRIVATE,
                    null);

            Logger.d(TAG, "executeSQLOnBrowserDB sql=" + sql);
            sdb.execSQL(sql);
            sdb.close();
            success = true;
        } catch (Exception ex) {
            Logger.e(TAG, "executeSQLOnBrowserDB failed", ex);
            if (sdb != null && sdb.isOpen()) {
                sdb.close();
            }
        }
        return success;
    }

    /**
     * Renumbers rows 0, 1, 2, ... in the cursor's current order, taking each id from column 0. It
     * stops at the first write that does not change exactly one row. The result is true whenever
     * the cursor is non-null and nothing threw, however many rows were renumbered. The cursor is
     * closed here, so the caller must not use it afterwards.
     */
    public static boolean updateOrderNumbers(Cursor c,Context context, SQLiteDatabase db) {
        boolean ret = false;
        try{
            if(c!=null){
                c.moveToFirst();
                int number = 0;
                while (!c.isAfterLast()) {
                    long id = c.getLong(0);
                    // Only a context alone or a database alone is used; any other combination stops.
                    if((context != null && db == null)
                            ? !BookmarkUtils.setOrderNumber(context, id, number)
                            : (context != null || db == null ||
                            !BookmarkUtils.setOrderNumber(db , id , number))
                            ){
                            break;
                    }
                    number++;
                    c.moveToNext();
                }
                ret = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            if(c!=null) {c.close();}
        }
        return ret;
    }



    /**
     * Builds an ORDER BY clause that always puts folders before bookmarks: 0 is oldest first, 1 is
     * by title in the locale's collation, 2 is most visited then title, 3 is newest date then
     * newest creation then title. Any other value sorts by folder flag alone.
     */
    public static String getSortOrder(int type){
        String ret = "is_folder DESC, ";
        switch (type){
            case 0:
                ret += "created ASC";
                break;
            case 1:
                ret += "title COLLATE LOCALIZED ASC";
                break;
            case 2:
                ret += "visits DESC, "
                        + "title ASC"
                        ;
                break;
            case 3:
                ret += "date DESC, " + "created DESC"
                        + ", " + "title ASC"
                ;
                break;
            default:
                ret = "is_folder DESC";
                break;
        }
        return ret;
    }

    public static int getMinFolderOrder(ContentResolver resolver , long folderId){
        return queryOrderNumber(resolver,folderId,1,true);
    }

    public static int getMaxFolderOrder(ContentResolver resolver , long folderId){
        return queryOrderNumber(resolver,folderId,1,false);
    }

    public static int getMinBookmarkOrder(ContentResolver resolver , long folderId){
        return queryOrderNumber(resolver,folderId,0,true);
    }

    public static int getMaxBookmarkOrder(ContentResolver resolver , long folderId){
        return queryOrderNumber(resolver,folderId,0,false);
    }

    /**
     * Returns the lowest (ascOrder) or highest order number among bookmark rows of the given kind
     * directly in folderId, or -1 when there are none or the query fails. LIMIT is appended to the
     * sort clause so only one row is read.
     */
    public static int queryOrderNumber(ContentResolver resolver,long folderId,int isFolder,boolean ascOrder){
        int ret = -1;
        Cursor c = null;

        try {
            String[] projection = new String[]{"order_number"};
            String whereClause = "bookmark == ? AND "
                    + "folder == ? AND "
                    + "is_folder == ?";
            String[] selectionArgs = new String[]{String.valueOf(1), String.valueOf(folderId),String.valueOf(isFolder)};


            String soreOrder = null;
            if(ascOrder){
                soreOrder = "order_number ASC LIMIT 1";
            }else{
                soreOrder = "order_number DESC LIMIT 1";
            }
            c = resolver.query(BookmarkContract.CONTENT_URI,
                    projection,
                    whereClause,
                    selectionArgs,
                    soreOrder);
            if (c != null && c.moveToFirst()) {
                ret = c.getInt(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    public static Uri findBookmarkUri(ContentResolver resolver,String url){
        return findFirstUri(resolver,url,true);
    }


    /**
     * Walks the history rows for the url and returns the URI of the first one whose column 3
     * equals 1, or of the first row when checkBookmark is false. Null means no match, because id 0
     * is used as the "none" value.
     */
    private static Uri findFirstUri(ContentResolver resolver,String url,boolean checkBookmark){
        Cursor cursor = BookmarkContract.queryHistoryByUrl(resolver,url);
        long id = 0;

        if(cursor != null){
            int count = cursor.getCount();

            for(int i = 0 ; i < count ; i++ ){
                cursor.moveToPosition(i);
                id = cursor.getLong(0);

                if((checkBookmark && 1 == cursor.getInt(3)) || !checkBookmark ){
                    break;
                }
                // this row does not match
                id = 0;
            }

        }
        if(cursor != null){
            cursor.close();
        }
        Uri uri = null;

        if(0 != id){
            uri = ContentUris.withAppendedId(BookmarkContract.CONTENT_URI, id);
        }

        return uri;
    }


    /**
     * Returns an empty string when no folder with that id loads.
     */
    public static String getTitle(Context context,long folderId){
        BookmarkFolder folder = BookmarkManager.loadFolderById(context, folderId);
        if(folder ==null){
            return "";
        }
        return folder.getTitle();
    }



    /**
     * Lists folders named title directly inside parentId. The four selection arguments line up
     * with the three placeholders here plus the title placeholder appended below. Returns null,
     * not an empty array, when none match. Each result is cast to BookmarkFolder, so the query
     * must only return folder nodes.
     */
    public static BookmarkFolder[] findFolders(Context context,String title,long parentId ){
        String seleteString = "bookmark == ? AND is_folder == ? AND folder == ?";
        String[] selectionArgs = new String[]{String.valueOf(1),String.valueOf(1),String.valueOf(parentId),title};

        ArrayList<BookmarkNode> array = BookmarkManager.queryBookmarks(context,seleteString+" AND title == ?",selectionArgs,null);

        BookmarkFolder[] folders = null ;
        if(array != null && array.size() > 0){
            folders = new BookmarkFolder[array.size()];
            for(int i = 0 ; i < array.size(); i++){
                folders[i] = (BookmarkFolder)array.get(i);
            }
        }
        return folders;
    }

    /**
     * Same lookup as findBookmarkUri: the first bookmark row for the url, or null.
     */
    public static Uri getBookmarkUri(ContentResolver resolver, String url) {
        return findBookmarkUri(resolver, url);
    }

    /**
     * Same as removeFromBookmarks: deletes the url's row or keeps it as history, depending on
     * column 9.
     */
    public static void removeBookmark(Context context, ContentResolver resolver, String url) {
        removeFromBookmarks(context, resolver, url);
    }
}
