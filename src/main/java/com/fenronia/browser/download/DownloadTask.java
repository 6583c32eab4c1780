/*
 * Runs one download row from start to end. readFrom copies the row's display columns into package
 * fields, start launches run on a new thread, and run reads the transfer columns again through the
 * provider, streams the body to disk and writes its progress and final status back. The row is the
 * only state shared with the rest of the app, and progress writes only land while control is 0, so
 * a pause set elsewhere takes effect at the next progress write. However the transfer ends, run
 * reports to DownloadQueue and notifies the collection URI.
 */
package com.fenronia.browser.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenronia.browser.download.provider.DownloadContract;
import com.fenronia.browser.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One download row. The fields mirror the row for the notifier; start() runs the transfer on its
 * own thread: an HTTP GET with the row's cookie and user agent, resumed with a Range request when
 * part of the file is on disk. Progress is written back to the row, and a write that finds the
 * row paused (control 1) stops the transfer with status 193.
 */
public class DownloadTask implements Runnable {
    private static final String TAG = "downloadtask";
    /**
     * The same window throttles row writes and sets the span the speed is averaged over, so the
     * body is read many times in 8 KiB chunks between two writes.
     */
    private static final long PROGRESS_INTERVAL = 500; // ms between progress writes

    /**
     * These fields are a snapshot taken by readFrom for the notifier; run never updates them, so
     * they stay stale until readFrom is called again.
     */
    long id;
    String groupKey;
    String title;
    String description;
    long totalBytes;
    long currentBytes;
    long lastModified;
    int status;
    int visibility;
    int destination;

    private Context context;
    private ContentResolver resolver;
    private Uri uri;

    DownloadTask(Context context, long id) {
        // The application context is kept because it is still used after the thread ends, by the
        // media scan callback.
        this.context = context.getApplicationContext();
        this.resolver = context.getContentResolver();
        this.id = id;
        this.uri = ContentUris.withAppendedId(DownloadContract.CONTENT_URI, id);
    }

    /**
     * The cursor must be on a row that has every one of these columns; getColumnIndexOrThrow
     * throws IllegalArgumentException for any that is missing from the projection.
     */
    void readFrom(Cursor cursor) {
        groupKey = cursor.getString(cursor.getColumnIndexOrThrow("notificationpackage"));
        title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("total_bytes"));
        currentBytes = cursor.getLong(cursor.getColumnIndexOrThrow("current_bytes"));
        lastModified = cursor.getLong(cursor.getColumnIndexOrThrow("lastmod"));
        status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        visibility = cursor.getInt(cursor.getColumnIndexOrThrow("visibility"));
        destination = cursor.getInt(cursor.getColumnIndexOrThrow("destination"));
    }

    void start() {
        // Each call starts another thread, so calling it twice runs two transfers on the same row
        // and file.
        new Thread(this, "download-" + id).start();
    }

    @Override
    public void run() {
        try {
            download();
        } catch (Exception e) {
            Logger.error(TAG, "download failed, id=" + id, e);
            finish(DownloadContract.STATUS_HTTP_DATA_ERROR);
        } finally {
            // Runs on every exit, including early returns for a missing row, an HTTP error or a
            // pause.
            DownloadQueue.getInstance().onTaskFinished(id);
            // wakes the service, which stops once nothing is queued
            resolver.notifyChange(DownloadContract.CONTENT_URI, null);
        }
    }

    private void download() throws IOException {
        // The order here fixes the indices 0 to 6 that are read below.
        String[] projection = { "uri", "cookiedata", "useragent", "hint", "download_dir", "_data", "mimetype" };
        String url, cookie, userAgent, hint, folder, data, mimeType;
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        // A null cursor or a deleted row ends the task quietly with no status written; the finally
        // block in run still runs.
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            url = cursor.getString(0);
            cookie = cursor.getString(1);
            userAgent = cursor.getString(2);
            hint = cursor.getString(3);
            folder = cursor.getString(4);
            data = cursor.getString(5);
            mimeType = cursor.getString(6);
        } finally {
            cursor.close();
        }

        // A new download gets a name no file has yet; a resumed one keeps its file.
        File file = null;
        if (TextUtils.isEmpty(data)) {
            // Tries the plain name first, then numbered ones until one is free. For example, with
            // a.pdf and a-1.pdf both present, the loop stops at a-2.pdf.
            for (int i = 0; file == null || file.exists(); i++) {
                file = new File(folder, FileNameGenerator.guessFileName(url, null, mimeType, hint, i));
            }
        } else {
            file = new File(data);
        }
        // A resume offset is taken only when the row already names its file and that file is on
        // disk. For example, 3000 bytes on disk produce the request header Range: bytes=3000-.
        long current = file.exists() && !TextUtils.isEmpty(data) ? file.length() : 0;

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A read stalled for 20 s throws a SocketTimeoutException, which run turns into status
            // 495.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            if (!TextUtils.isEmpty(userAgent)) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            if (!TextUtils.isEmpty(cookie)) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (current > 0) {
                conn.setRequestProperty("Range", "bytes=" + current + "-");
            }
            // getResponseCode sends the request; every request property has to be set before this
            // line.
            int code = conn.getResponseCode();
            // -1 when the server sends no length.
            long length = conn.getHeaderFieldLong("Content-Length", -1);
            long total;
            ContentValues values = new ContentValues();
            // A 206 is accepted only after a Range was sent; the total is the offset plus the
            // remaining length, e.g. 3000 + 7000 = 10000. An unknown length keeps the total at -1.
            // A 206 that was not asked for reaches the error branch and becomes 494.
            if (code == 206 && current > 0) {
                total = length < 0 ? -1 : current + length;
            } else if (code == 200) {
                // a full answer starts the file again; without byte ranges a pause cannot resume
                current = 0;
                total = length;
                // byte_range is 0 when the server advertises byte ranges and 1 otherwise; it is
                // written only on a full 200 answer.
                values.put("byte_range", "bytes".equalsIgnoreCase(conn.getHeaderField("Accept-Ranges")) ? 0 : 1);
            } else {
                Logger.warn(TAG, "http status " + code + ", id=" + id);
                // Codes from 400 to 599 are stored as the status itself; any other unexpected code
                // is stored as 494.
                finish(DownloadContract.isStatusError(code) ? code : DownloadContract.STATUS_UNHANDLED_HTTP_CODE);
                return;
            }
            // The file's path and name are saved before any bytes are written, so a later run
            // finds this file and resumes it. The title becomes the name that was actually chosen.
            values.put("_data", file.getAbsolutePath());
            values.put("title", file.getName());
            values.put("total_bytes", total);
            values.put("current_bytes", current);
            values.put("status", DownloadContract.STATUS_RUNNING);
            // Filled only when the row had no type; for example, "text/html; charset=utf-8" is
            // stored as "text/html".
            if (TextUtils.isEmpty(mimeType) && conn.getContentType() != null) {
                mimeType = conn.getContentType().split(";")[0].trim();
                values.put("mimetype", mimeType);
            }
            // This first write also checks for a pause: a row paused already stops here, before
            // the file is opened.
            if (!writeProgress(values)) {
                pause();
                return;
            }

            OutputStream out;
            try {
                // A folder that cannot be created shows up as FileNotFoundException when the
                // stream is opened.
                file.getParentFile().mkdirs();
                // Appends when resuming and truncates otherwise; current was reset to 0 above for
                // a 200 answer.
                out = new FileOutputStream(file, current > 0);
            } catch (FileNotFoundException e) {
                Logger.error(TAG, "cannot write " + file, e);
                finish(DownloadContract.STATUS_FILE_ERROR);
                return;
            }
            InputStream in = conn.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                long lastTime = SystemClock.elapsedRealtime();
                long lastBytes = current;
                for (int n; (n = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, n);
                    current += n;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastTime >= PROGRESS_INTERVAL) {
                        values = new ContentValues();
                        values.put("current_bytes", current);
                        // Bytes per second over the last window; for example, 400000 bytes in 500
                        // ms gives 800000. now - lastTime is at least 500 here, so it never
                        // divides by zero.
                        values.put("download_speed", (current - lastBytes) * 1000 / (now - lastTime));
                        values.put("lastmod", System.currentTimeMillis());
                        // On a pause the finally block still closes both streams, and the partial
                        // file stays on disk for a resume.
                        if (!writeProgress(values)) {
                            pause();
                            return;
                        }
                        lastTime = now;
                        lastBytes = current;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Only a known total is checked; a stream that ends early leaves current below total
            // and gives status 495, while a total of -1 skips the check.
            if (total > 0 && current != total) {
                finish(DownloadContract.STATUS_HTTP_DATA_ERROR);
                return;
            }
            values = new ContentValues();
            values.put("current_bytes", current);
            // total_bytes is set to the byte count received, which replaces an unknown total of
            // -1.
            values.put("total_bytes", current);
            values.put("download_speed", 0);
            values.put("status", DownloadContract.STATUS_SUCCESS);
            values.put("lastmod", System.currentTimeMillis());
            // No control condition here, so the success stands even if a pause came after the last
            // chunk.
            resolver.update(uri, values, null, null);
            scanFile(file.getAbsolutePath(), mimeType);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Writes only while the row still runs; false means it was paused or deleted.
     */
    private boolean writeProgress(ContentValues values) {
        // For a row URI the provider turns this into "(control=?) AND _id=?", which matches no row
        // once control is 1 or the row is deleted.
        return resolver.update(uri, values, "control=?", new String[] { "0" }) > 0;
    }

    private void pause() {
        ContentValues values = new ContentValues();
        values.put("status", DownloadContract.STATUS_PAUSED_BY_APP);
        values.put("download_speed", 0);
        // Only a row whose control is 1 gets status 193; a deleted row is left as it is.
        resolver.update(uri, values, "control=?", new String[] { "1" });
    }

    private void finish(int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("download_speed", 0);
        // Written whatever the row's control is.
        values.put("lastmod", System.currentTimeMillis());
        resolver.update(uri, values, null, null);
    }

    private void scanFile(String path, String mimeType) {
        MediaScannerConnection.scanFile(context, new String[] { path }, new String[] { mimeType },
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri mediaUri) {
                        ContentValues values = new ContentValues();
                        values.put("scanned", 1);
                        // An empty string is stored when the scanner returns no media URI.
                        values.put("mediaprovider_uri", mediaUri != null ? mediaUri.toString() : "");
                        resolver.update(uri, values, null, null);
                    }
                });
    }
}
