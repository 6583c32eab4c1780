package com.fenronia.browser.browser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.webkit.WebStorage;

import com.fenronia.browser.R;
import com.fenronia.browser.DFPreferencesPage;

import java.io.File;

/**
 * Grants web storage quota to databases and the application cache from one byte budget, which is
 * computed once from the storage stats when the object is built.
 */
public class WebStorageQuotaManager {
    private final Context context;
    private final long totalSpace;
    private StorageStats storageStats;
    private long quota;

    private static long lastNotificationTime = -1;

    public interface StorageStats {
        long getTotalSpace();
        long getAvailableSpace();
    }

    public interface CacheSizeSource {
        long getSize();
    }


    public WebStorageQuotaManager(Context context, StorageStats storageStats, CacheSizeSource csource) {
        this.context = context;
        this.storageStats = storageStats;
        // The budget is fixed here, so later changes in free disk space do not change it.
        this.totalSpace = computeMaxQuota();

        // Initial quota is a quarter of the max quota, but at least the current cache size
        this.quota = Math.max(totalSpace / 4, csource.getSize());
    }

    public long getQuota() {
        return quota;
    }

    public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                        long currentQuota, long estimatedSize,
                                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // The free space is the budget minus what all origins already use, minus the application
        // cache quota held in quota. For example, 64 MB minus 10 MB used minus 16 MB of appcache
        // leaves 38 MB.
        long freeSpace = totalSpace - totalUsedQuota - quota;

        // No extra free space. Show notification and leave quota as is.
        if (freeSpace <= 0) {
            // When nothing is stored yet, as with a zero budget, the request is refused without a
            // notification.
            if (totalUsedQuota > 0) {
                showOutOfSpaceNotification();
            }

            // Passing the current quota back leaves the database's quota unchanged.
            quotaUpdater.updateQuota(currentQuota);
            return;
        }

        // A new database whose estimate does not fit keeps a quota of 0.
        long newQuota = 0;
        if (currentQuota == 0) {
            // Database does not exist, create with requested size or leave as is.
            if (freeSpace >= estimatedSize) {
                newQuota = estimatedSize;
            }
        } else {
            // Database exists already, increment its current quota by a chunk of free storage
            long increment = Math.min(1024 * 1024, freeSpace);
            // An existing database grows by at most 1 MB per callback. With 300 KB free, it grows
            // by 300 KB.
            newQuota = currentQuota + increment;
        }

        quotaUpdater.updateQuota(newQuota);
    }

    public void onReachedMaxAppCacheSize(long estimatedSize, long totalUsedQuota,
                                         WebStorage.QuotaUpdater quotaUpdater) {
        // The request must fit together with a 512 KB margin. A 2 MB estimate needs 2.5 MB free.
        long freeSpace = totalSpace - totalUsedQuota - quota;

        // appcache will fill up disk, reject request and leave quota unchanged.
        if (freeSpace < estimatedSize + 512 * 1024) {
            if (totalUsedQuota > 0) {
                showOutOfSpaceNotification();
            }
            quotaUpdater.updateQuota(0);
            return;
        }

        // Increment quota
        quota += estimatedSize + 512 * 1024;
        // The margin stays in quota, so it also shrinks the free space that later database
        // requests see.
        quotaUpdater.updateQuota(quota);
    }

    public static void resetNotificationTimer() {
        // This backdates the last notification so the 5 minute window ends about 3 seconds from
        // now.
        lastNotificationTime = System.currentTimeMillis() - 5 * 60 * 1000 + 3000;
    }

    private long computeMaxQuota() {
        long avail_sz = storageStats.getAvailableSpace();
        long total_sz = storageStats.getTotalSpace();

        return calcQuotaBytes(total_sz, avail_sz);
    }

    /**
     * Calculate a reasonable storage quota assuming we are using a reasonable percentage of the disk.
     *
     * @param totalSzInBytes Total capacity of storage to calculate quota from.
     * @param availSzInBytes Current available capacity of storage to calculate quota from.
     * @return Calculated quota value available for allocation.
     */
    static long calcQuotaBytes(long totalSzInBytes, long availSzInBytes) {
        final long mb_sz = 1024 * 1024L;
        // Non-positive or inconsistent stats give no quota at all.
        if (totalSzInBytes <= 0 || availSzInBytes <= 0 || availSzInBytes > totalSzInBytes) {
            return 0;
        }

        // Use exponentially decreasing percentages in function of total size
        long ntotal_sz = totalSzInBytes / mb_sz;
        // The divisor doubles for each power of ten in the size in MB. 16384 MB gives floor(log10)
        // 4, so 2 << 4 = 32, and 16 GB / 32 = 512 MB. 500 MB gives a divisor of 8, which is 62.5
        // MB.
        long tot_sz = totalSzInBytes / (2 << (int) Math.floor(Math.log10(ntotal_sz)));

        // Limit available size to no more than half free storage
        long avail_sz = availSzInBytes / 2;

        // Calculate quota size, rounded up to an mb increment
        long qt_sz = Math.min(tot_sz, avail_sz);
        // Anything under 1 MB gives no quota. This also covers totals below 1 MB, where the log
        // above is of 0.
        if (qt_sz < mb_sz) {
            return 0;
        } else {
            long mb_count = 0;
            if (qt_sz % mb_sz != 0) {
                mb_count = 1;
            }
            // Partial megabytes round up, so 62.5 MB becomes 63 MB. The result can exceed half the
            // free space by less than 1 MB.
            qt_sz = (mb_count + qt_sz / mb_sz) * mb_sz;
        }

        return qt_sz;
    }

    /**
     * The timestamp is static, so at most one notification is shown per 5 minutes across all
     * instances.
     */
    private void showOutOfSpaceNotification() {
        if (context == null) return;

        if (lastNotificationTime != -1
                && (System.currentTimeMillis() - lastNotificationTime) <= 5 * 60 * 1000) {
            return;
        }

        String tickerText  = context.getString(R.string.webstorage_outofspace_notification_title);
        String contentTitle  = context.getString(R.string.webstorage_outofspace_notification_title);
        String contentText = context.getString(R.string.webstorage_outofspace_notification_text);
        long when = System.currentTimeMillis();

        Intent intent = new Intent(context, DFPreferencesPage.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setTicker(tickerText)
                .setWhen(when)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // The time is recorded only when a notification is actually posted.
            lastNotificationTime = System.currentTimeMillis();
            // The fixed id 1 replaces an earlier notification instead of adding another one.
            notificationManager.notify(1, notification);
        }
    }

    public static class FileCacheSize implements CacheSizeSource {
        private String directory;

        public FileCacheSize(String directory) {
            this.directory = directory;
        }

        @Override
        public long getSize() {
            // Only this one file is counted. A missing file has length 0.
            File file = new File(directory + File.separator + "ApplicationCache.db");
            return file.length();
        }
    }

    public static class StatFsStorageStats implements StorageStats {
        private StatFs statFs;

        public StatFsStorageStats(String physicalPath) {
            // For an invalid path, statFs stays null. Both getters then return 0, which makes the
            // quota 0.
            try {
                statFs = new StatFs(physicalPath);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        @Override
        public long getAvailableSpace() {
            // The cast to long before multiplying keeps large volumes from overflowing int.
            return statFs != null ?
                    ((long)statFs.getAvailableBlocks() * statFs.getBlockSize()) : 0;
        }

        @Override
        public long getTotalSpace() {
            return statFs != null ?
                    ((long)statFs.getBlockCount() * statFs.getBlockSize()) : 0;
        }
    }
}
