/*
 * Restarts the download service on boot, media mount, a connected network or a wake-up action, and
 * handles notification actions for one download row. For the open, list and hide actions it
 * queries the row at the intent's data URI. It then opens the file or the download list page.
 * Last, it cancels the notification and, for a completed download still marked visible, sets
 * visibility to 0. The controller is created on the first broadcast and reused to cancel
 * notifications.
 */
package com.fenronia.browser;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.fenronia.browser.download.DownloadController;
import com.fenronia.browser.download.DownloadControllerImpl;
import com.fenronia.browser.download.DownloadStatus;
import com.fenronia.browser.util.AppLog;

import java.io.File;

public class DFDownloadReceiver extends BroadcastReceiver {

    /**
     * Created on the first onReceive and kept while this receiver instance lives; updateVisibility
     * uses it to cancel a download's notification.
     */
    DownloadController manager = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (manager == null) {
            manager = new DownloadControllerImpl(context);
        }
        String action = intent.getAction();
        // Boot, media mount and wake-up broadcasts all lead to the same plain service start with
        // no extras.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            startDownloadService(context);
        } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            startDownloadService(context);
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Only a connected network starts the service; a disconnect broadcast, or one without
            // network info, is ignored.
            if (info != null && info.isConnected()) {
                startDownloadService(context);
            }
        } else if (action.equals("com.fenronia.browser.action.DOWNLOAD_WAKEUP")) {
            startDownloadService(context);
        } else if (action.equals("com.fenronia.browser.action.DOWNLOAD_OPEN") 
                || action.equals("com.fenronia.browser.action.DOWNLOAD_LIST")
                || action.equals("com.fenronia.browser.action.DOWNLOAD_HIDE")) {
            handleAction(context, intent);
        }

    }

    /**
     * Starts the download service.
     */
    private void startDownloadService(Context context) {
        Intent intent = new Intent(context, DFDownloadService.class);
        context.startService(intent);
    }

    private void handleAction(Context context, Intent intent) {
        Uri uri = intent.getData();
        String action = intent.getAction();
        // No projection is passed, so every column of the download row is returned; the status,
        // visibility, _data and mimetype columns read later must exist or getColumnIndexOrThrow
        // throws.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                // An empty result skips all handling, including the notification cancel.
                if (cursor.moveToFirst()) {
                    if (action.equals("com.fenronia.browser.action.DOWNLOAD_OPEN")) {
                        openDownload(context, cursor);
                        // Each branch ends with updateVisibility, so the notification is cleared
                        // whichever action was taken.
                        updateVisibility(context, uri, cursor);
                    } else if (action.equals("com.fenronia.browser.action.DOWNLOAD_LIST")) {
                        Intent listIntent = new Intent(context, DFDownloadPage.class);
                        listIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(listIntent);
                        updateVisibility(context, uri, cursor);
                    } else {
                        updateVisibility(context, uri, cursor);
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even if opening the file or starting
                // an activity throws.
                cursor.close();
            }

        }
    }

    private void updateVisibility(Context context, Uri uri, Cursor cursor) {
        // The id is the last path segment of the URI, for example a URI ending in /42 gives 42,
        // and that id is passed as the notification id.
        long id = ContentUris.parseId(uri);
        manager.cancelNotification(id);

        int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        int visibility = cursor.getInt(cursor.getColumnIndexOrThrow("visibility"));
        // Only a completed download whose visibility column is 1 is rewritten to 0; rows that are
        // not complete keep their value.
        if (DownloadStatus.isStatusCompleted(status) && visibility == 1) {
            ContentValues values = new ContentValues();
            values.put("visibility", 0);
            context.getContentResolver().update(uri, values, null, null);
        }
    }

    private void openDownload(Context context, Cursor cursor) {
        String fileName = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));
        if (TextUtils.isEmpty(fileName)) {
            AppLog.warn("DownloadManager", "openDownload, file name is empty");
            return;
        }
        // A plain path such as /sdcard/a.apk parses with no scheme and is turned into a file URI;
        // a content URI keeps its scheme.
        Uri path = Uri.parse(fileName);
        // If there is no scheme, then it must be a file
        if (path.getScheme() == null) {
            path = Uri.fromFile(new File(fileName));
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Text and XHTML types are sent to BrowserActivity explicitly, so the app shows them
        // itself instead of letting the system pick a viewer.
        if (mimeType != null && (mimeType.equals("text/html")
                || mimeType.equals("text/plain")
                || mimeType.equals("application/xhtml+xml")
                || mimeType.equals("application/vnd.wap.xhtml+xml"))) {
            intent.setClass(context, BrowserActivity.class);
        }
        // A missing viewer is logged with the MIME type; any other exception only prints its stack
        // trace, so the broadcast does not fail.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            AppLog.error("DownloadManager", "no activity for " + mimeType, ex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
