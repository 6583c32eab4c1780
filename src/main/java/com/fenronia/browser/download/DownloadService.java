/*
 * Runs downloads by keeping a DownloadTask object for each row of the download provider. onCreate
 * registers a content observer on the provider's URI, so every start command and every row change
 * both end in updateFromProvider. That method reads each row into its task, hands runnable rows to
 * the shared DownloadQueue, rebuilds the task map from the rows it saw, and passes every task to
 * the notifier. onDestroy unregisters the observer.
 */
package com.fenronia.browser.download;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;

import com.fenronia.browser.ExitHelper;
import com.fenronia.browser.download.provider.DownloadContract;

import java.util.HashMap;

/**
 * Keeps one DownloadTask per download row. Every start and every change of the rows queues the
 * runnable rows that the queue does not track yet and refreshes the notifications; once nothing is
 * queued the service stops.
 */
public class DownloadService extends Service {
    /**
     * Column order matters: index 0 is read as the row id and index 10 as the control value.
     */
    private static final String[] PROJECTION = new String[] { "_id", "notificationpackage", "title",
            "description", "total_bytes", "current_bytes", "lastmod", "status", "visibility",
            "destination", "control" };

    /**
     * Keyed by row id and kept between updates, so a row that is still present keeps the same task
     * object.
     */
    private final HashMap<Long, DownloadTask> tasks = new HashMap<Long, DownloadTask>();
    private DownloadNotifier notifier;
    private ContentObserver observer;

    @Override
    public void onCreate() {
        super.onCreate();
        ExitHelper.startDownloadService();
        notifier = new DownloadNotifier(this, this);
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                updateFromProvider();
            }
        };
        // Passing true also reports changes to URIs below CONTENT_URI, such as those of single
        // rows.
        getContentResolver().registerContentObserver(DownloadContract.CONTENT_URI, true, observer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateFromProvider();
        // START_STICKY lets the system restart the service after killing it, and the restart runs
        // the update again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        ExitHelper.stopDownloadService(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void updateFromProvider() {
        DownloadQueue queue = DownloadQueue.getInstance();
        // Built fresh on each pass, so rows deleted from the provider drop out of tasks at the
        // swap below.
        HashMap<Long, DownloadTask> current = new HashMap<Long, DownloadTask>();
        boolean active = false;
        Cursor cursor = getContentResolver().query(DownloadContract.CONTENT_URI, PROJECTION,
                null, null, null);
        // A null cursor means no rows, so the task map is emptied and the service stops.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    DownloadTask task = tasks.get(id);
                    if (task == null) {
                        task = new DownloadTask(this, id);
                    }
                    task.readFrom(cursor);
                    current.put(id, task);
                    // runnable: not paused, not completed and not stopped by a pause
                    if (cursor.getInt(10) == DownloadContract.CONTROL_RUN
                            && !DownloadContract.isStatusCompleted(task.status)
                            && task.status != DownloadContract.STATUS_PAUSED_BY_APP
                            && !queue.isTracked(id)) {
                        queue.enqueue(task);
                    }
                    // This also counts rows queued on earlier passes; if every row is completed or
                    // paused and none is tracked, active stays false.
                    active |= queue.isTracked(id);
                }
            } finally {
                cursor.close();
            }
        }
        tasks.clear();
        tasks.putAll(current);
        notifier.update(tasks.values());
        if (!active) {
            stopSelf();
        }
    }
}
