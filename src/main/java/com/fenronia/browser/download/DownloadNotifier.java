/*
 * Turns a collection of download tasks into system notifications. Each update call first groups
 * the active tasks by groupKey, sums their bytes and titles, and posts one ongoing progress
 * notification per group. It then posts a completion notification for each finished task that asks
 * for one. Builder-based notifications are used from Honeycomb on, and hand-built RemoteViews
 * notifications before it. Group progress notifications are posted under lastNotificationId, which
 * the first posted group fixes and only cancel with that id clears, while notificationStartTimes
 * keeps each group's first-shown time across updates.
 */
package com.fenronia.browser.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.fenronia.browser.DFDownloadReceiver;
import com.fenronia.browser.R;
import com.fenronia.browser.util.AppUtils;

import java.util.Collection;
import java.util.HashMap;

/**
 * Updates {@link NotificationManager} to reflect running downloads.
 * Collapses downloads of the same group into a single notification.
 */
public class DownloadNotifier {

    private Context mContext;
    private NotificationManager mNotifManager;

    /**
     * Groups of the current update keyed by groupKey; cleared and rebuilt at the start of every
     * showGroups, so no group carries over from an earlier update.
     */
    private HashMap<String, DownloadGroup> mDownloads;
    /**
     * Maps a group's notificationId to the time it was first shown, so the notification's
     * timestamp stays fixed across progress updates instead of moving to each update's time.
     */
    private HashMap<Integer, Long> notificationStartTimes;
    /**
     * Id under which every group progress notification is posted; -1 means none is chosen yet, and
     * the next posted group then adopts its own id.
     */
    private int lastNotificationId = -1;

    public DownloadNotifier(Context context, DownloadService service) {
        mContext = context;
        notificationStartTimes = new HashMap<Integer, Long>();

        mNotifManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        mDownloads = new HashMap<String, DownloadNotifier.DownloadGroup>();
    }

    /**
     * Groups are shown before finished tasks. A task lands in at most one pass, because active
     * needs a status below 200 and finished needs 200 or more.
     */
    public void update(Collection<DownloadTask> everything) {
        showGroups(everything);
        showFinished(everything);
    }

    private void showGroups(Collection<DownloadTask> items) {
        // Groups from the previous update are dropped here, so a group whose tasks are no longer
        // active is simply not rebuilt.
        mDownloads.clear();

        // Build list of unique group items
        for (final DownloadTask item : items) {
            // Skip downloads that are not active
            if (!isActive(item))
                continue;

            // Tasks with equal groupKey are merged into one group, and the key also becomes the
            // group's fileName.
            final String groupKey = item.groupKey;

            // In a group, currentBytes sums item.currentBytes and totalBytes sums item.totalBytes.
            // Example: tasks of 1000/250 and 3000/750 bytes give totalBytes 4000 and currentBytes
            // 1000, so the bar shows 1000 of 4000, which is 25%.
            final long totalBytes = item.totalBytes;
            final long currentBytes = item.currentBytes;

            // The int cast of the id of the group's first active task becomes its notificationId
            // below.
            final long id = (long) item.id;
            String title = item.title;
            // Null or empty titles fall back to the unknown-title string before they reach the
            // group's fileNames.
            if (TextUtils.isEmpty(title) || title.length() == 0) {
                title = mContext.getResources().getString(
                        R.string.download_unknown_title);
            }

            final DownloadGroup group;
            // Later tasks of a group only add their bytes and title; notificationId and
            // description come from the first task met in the collection's order.
            if (mDownloads.containsKey(groupKey)) {
                group = mDownloads.get(groupKey);
                group.addDownload(title, currentBytes, totalBytes);
            } else {
                group = new DownloadGroup();
                group.notificationId = (int) id;
                group.fileName = groupKey;
                group.description = item.description;
                group.addDownload(title, currentBytes, totalBytes);
                mDownloads.put(groupKey, group);
            }

            // The first task in the group with status 196 sets the warning; the modern builder
            // then shows a warning icon and this text in place of the progress bar.
            if (item.status == 196 && group.warning == null) {
                group.warning = mContext.getResources().getString(
                        R.string.notification_need_wifi_for_size);
            }
        }

        // Build notification for each group
        for (DownloadGroup group : mDownloads.values()) {
            Notification n;
            if (AppUtils.hasHoneycomb()) {
                n = buildGroupNotification(group);
            } else {
                n = buildLegacyGroupNotification(group);
            }
            if (n == null) {
                continue;
            }

            try {
                // The first group posted fixes lastNotificationId, and every later group, in this
                // or any later update, is posted under that id and replaces the earlier
                // notification until cancel with that id resets it. With two groups in one update,
                // whichever the HashMap yields second overwrites the first.
                if (-1 == lastNotificationId) {
                    lastNotificationId = group.notificationId;
                } else {
                    // 当前只会出现一条下载通知，为实现连续更新下载进度，以序列中的第一个id更新通知
                    group.notificationId = lastNotificationId;
                }

                // A failure to post is printed and skipped, so the remaining groups are still
                // posted.
                mNotifManager.notify(group.notificationId, n);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Notification buildGroupNotification(DownloadGroup group) {
        // Build the notification object
        final Notification.Builder builder = new Notification.Builder(mContext);
        // A group with a warning gets the system warning icon, and further down the warning text
        // in place of the progress bar.
        boolean needWifi = group.warning != null;
        builder.setSmallIcon(needWifi ?
                android.R.drawable.stat_sys_warning :
                android.R.drawable.stat_sys_download);

        // Ongoing notifications cannot be swiped away by the user while the download runs.
        builder.setOngoing(true);

        // Here notificationId is still the id of the group's first task, since showGroups swaps in
        // lastNotificationId only after building; the start time and the intent URI below are
        // keyed by that task id.
        Long startTimeL = notificationStartTimes.get(group.notificationId);
        if (startTimeL == null) {
            startTimeL = System.currentTimeMillis();
            notificationStartTimes.put(group.notificationId, startTimeL);
        }

        builder.setWhen(startTimeL);

        // The percentage is only shown for a single download with a description
        boolean useTimeRemaining = false;

        // The title lists at most two names: one file shows its name, two show both joined by the
        // separator, and five show two names plus the extras string formatted with 3.
        StringBuilder title = new StringBuilder(group.fileNames[0]);
        if (group.fileCount > 1) {
            title.append(mContext.getString(R.string.notification_filename_separator));
            title.append(group.fileNames[1]);
            if (group.fileCount > 2) {
                title.append(mContext.getString(R.string.notification_filename_extras,
                        Integer.valueOf(group.fileCount - 2)));
            }
        } else if (!TextUtils.isEmpty(group.description)) {
            // Only a single-file group shows its description, and a warning set below replaces
            // that text.
            builder.setContentText(group.description);
            useTimeRemaining = true;
        }


        builder.setContentTitle(title);
        // Without a warning the bar takes max 100 and the truncated percentage, so 1000 of 4000
        // bytes gives 25. A totalBytes of -1, set when any task's size is unknown, gives max 0,
        // progress 0 and an indeterminate bar.
        if (needWifi) {
            builder.setContentText(group.warning);
        } else {
            // Here the max is the summed sizes and the progress is the received bytes. A totalBytes
            // of -1 makes the bar indeterminate.
            builder.setProgress(group.totalBytes > 0 ? 100 : 0,
                    group.totalBytes > 0 ? (int) (group.currentBytes * 100 / group.totalBytes) : 0,
                    group.totalBytes == -1);
            // formatProgressText returns null when totalBytes is not positive, which leaves the
            // content info empty.
            if (useTimeRemaining) {
                builder.setContentInfo(formatProgressText(mContext, group.totalBytes, group.currentBytes));
            }
        }

        // A tap broadcasts DOWNLOAD_LIST to the app's receiver with the group's content URI and
        // whether the group holds several files.
        final Intent intent = new Intent("com.fenronia.browser.action.DOWNLOAD_LIST");
        intent.setClassName("com.fenronia.browser", DFDownloadReceiver.class.getName());
        intent.setData(ContentUris.withAppendedId(
                DownloadManager.DownloadContract.CONTENT_URI, group.notificationId));
        intent.putExtra("multiple", group.fileCount > 1);
        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new multiple extra
        // instead of keeping the old one.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        // build exists from Jelly Bean on; getNotification is used on older releases.
        return AppUtils.hasJellyBean() ? builder.build() : builder.getNotification();
    }
    
    @SuppressWarnings("deprecation")
    private Notification buildLegacyGroupNotification(DownloadGroup group) {
        Notification n = new Notification();
        n.icon = android.R.drawable.stat_sys_download;
        // Legacy notifications always use the download icon, with no warning variant, and set the
        // ongoing flag directly.
        n.flags |= Notification.FLAG_ONGOING_EVENT;

        RemoteViews view = new RemoteViews("com.fenronia.browser",
                R.layout.download_progress_bar);
        // title

        StringBuilder title = new StringBuilder(group.fileNames[0]);
        if (group.fileCount > 1) {
            title.append(mContext.getString(R.string.notification_filename_separator));
            title.append(group.fileNames[1]);
            // n.number shows the file count only when the group holds more than one file.
            n.number = group.fileCount;
            if (group.fileCount > 2) {
                title.append(mContext.getString(R.string.notification_filename_extras,
                        Integer.valueOf(group.fileCount - 2)));
            }
        } else {
            // A single file shows its description under the title in the layout.
            view.setTextViewText(R.id.description, group.description);
        }
        view.setTextViewText(R.id.title, title);

        // progress bar
        view.setProgressBar(R.id.progress_bar, group.totalBytes > 0 ? 100 : 0,
                group.totalBytes > 0 ? (int) (group.currentBytes * 100 / group.totalBytes) : 0,
                group.totalBytes == -1);

        // The text beside the bar is the same truncated percentage with a percent sign, so 250 of
        // 1000 gives 25%, or empty when totalBytes is not positive.
        view.setTextViewText(R.id.progress_text, formatPercent(group.totalBytes, group.currentBytes));
        n.contentView = view;

        final Intent intent = new Intent("com.fenronia.browser.action.DOWNLOAD_LIST");
        intent.setClassName("com.fenronia.browser", DFDownloadReceiver.class.getName());
        intent.setData(Uri.parse(DownloadManager.DownloadContract.CONTENT_URI + "/" + group.notificationId));
        intent.putExtra("multiple", group.fileCount > 1);
        // Without FLAG_UPDATE_CURRENT an existing matching PendingIntent keeps the multiple extra
        // it was first created with.
        n.contentIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return n;
    }

    /**
     * Integer division truncates, so 999 of 1000 gives 99%; a non-positive total returns an empty
     * string.
     */
    private String formatPercent(long total, long progress) {
        String result = "";

        if (total <= 0) {
            return result;
        }
        long progressPercent = progress * 100 / total;
        result = progressPercent + "%";
        return result;
    }

    private void showFinished(Collection<DownloadTask> items) {
        for (DownloadTask item : items) {
            // Each finished task with visibility 1 is posted again on every update; posting under
            // the same id replaces the earlier notification rather than adding one.
            if (isFinished(item)) {
                showCompletion(item.id, item.title, item.status, item.destination, item.lastModified);
            }
        }
    }

    /**
     * Chooses the builder by platform level and posts under the task id cast to int, so it
     * replaces any notification already posted under that id.
     */
    public void showCompletion(long id, String title, int status, int destination, long time) {
        Notification n;
        if (AppUtils.hasHoneycomb()) {
            n = buildCompletionNotification(id, title, status, destination, time);
        } else {
            n = buildLegacyCompletionNotification(id, title, status, destination, time);
        }

        try {
            mNotifManager.notify((int) id, n);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Notification buildCompletionNotification(long id, String title, int status,
            int destination, long time) {
        final Notification.Builder builder = new Notification.Builder(mContext);
        final Resources res = mContext.getResources();
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        if (TextUtils.isEmpty(title) || title.length() == 0) {
            title = mContext.getResources().getString(R.string.download_unknown_title);
        }

        // The content and delete intents share this URI but differ in action, so their
        // PendingIntents stay distinct even though both use request code 0.
        final Uri contentUri = ContentUris.withAppendedId(DownloadManager.DownloadContract.CONTENT_URI, id);
        final String caption;
        final Intent intent;
        // A failed download sends DOWNLOAD_LIST; a successful one sends DOWNLOAD_OPEN unless
        // destination is 5, which sends DOWNLOAD_LIST as well.
        if (DownloadManager.DownloadContract.isStatusError(status)) {
            caption = res.getString(R.string.notification_download_failed);
            intent = new Intent("com.fenronia.browser.action.DOWNLOAD_LIST");
        } else {
            caption = res.getString(R.string.notification_download_complete);
            if (destination != 5) {
                intent = new Intent("com.fenronia.browser.action.DOWNLOAD_OPEN");
            } else {
                intent = new Intent("com.fenronia.browser.action.DOWNLOAD_LIST");
            }
        }
        intent.setClassName("com.fenronia.browser",
                DFDownloadReceiver.class.getName());

        intent.setData(contentUri);

        // The timestamp is the lastModified value that showFinished passes in.
        builder.setWhen(time);
        builder.setContentTitle(title);
        builder.setContentText(caption);
        builder.setContentIntent(PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));

        // Dismissing the notification broadcasts DOWNLOAD_HIDE for the same download URI.
        final Intent hideIntent = new Intent("com.fenronia.browser.action.DOWNLOAD_HIDE");
        hideIntent.setClassName("com.fenronia.browser",
                DFDownloadReceiver.class.getName());
        hideIntent.setData(contentUri);

        builder.setDeleteIntent(PendingIntent.getBroadcast(mContext, 0, hideIntent, PendingIntent.FLAG_IMMUTABLE));
        return AppUtils.hasJellyBean() ? builder.build() : builder.getNotification();
    }

    @SuppressWarnings("deprecation")
    private Notification buildLegacyCompletionNotification(long id, String title, int status,
            int destination, long time) {
        // Follows the same choice of caption and action as buildCompletionNotification, using the
        // pre-Honeycomb fields and setLatestEventInfo; it is not ongoing, so it can be dismissed,
        // which fires deleteIntent.
        Notification n = new Notification();
        n.icon = android.R.drawable.stat_sys_download_done;

        if (TextUtils.isEmpty(title) || title.length() == 0) {
            title = mContext.getResources().getString(R.string.download_unknown_title);
        }

        final Resources res = mContext.getResources();
        final Uri contentUri = Uri.parse(DownloadManager.DownloadContract.CONTENT_URI + "/" + id);
        final String caption;
        final Intent intent;
        if (DownloadManager.DownloadContract.isStatusError(status)) {
            caption = res.getString(R.string.notification_download_failed);
            intent = new Intent("com.fenronia.browser.action.DOWNLOAD_LIST");
        } else {
            caption = res.getString(R.string.notification_download_complete);
            if (destination != 5) {
                intent = new Intent("com.fenronia.browser.action.DOWNLOAD_OPEN");
            } else {
                intent = new Intent("com.fenronia.browser.action.DOWNLOAD_LIST");
            }
        }
        intent.setClassName("com.fenronia.browser",
                DFDownloadReceiver.class.getName());
        intent.setData(contentUri);
        n.when = time;
        n.setLatestEventInfo(mContext, title, caption, PendingIntent.getBroadcast(mContext, 0,
                intent, PendingIntent.FLAG_IMMUTABLE));

        final Intent hideIntent = new Intent("com.fenronia.browser.action.DOWNLOAD_HIDE");
        hideIntent.setClassName("com.fenronia.browser",
                DFDownloadReceiver.class.getName());
        hideIntent.setData(contentUri);
        n.deleteIntent = PendingIntent.getBroadcast(mContext, 0, hideIntent, PendingIntent.FLAG_IMMUTABLE);
        return n;
    }

    /**
     * Build tag used for collapsing several {@link DownloadTask} into a single
     * {@link Notification}.
     */
    static class DownloadGroup {
        /**
         * Set from the group's first task; showGroups may overwrite it with lastNotificationId
         * before posting.
         */
        int notificationId;
        String fileName;
        long currentBytes;
        /**
         * Sum of task sizes, or -1 once any task reports a size that is not positive.
         */
        long totalBytes;
        /**
         * Counts every added task, while fileNames keeps only the first two titles.
         */
        int fileCount;
        String description;
        String[] fileNames;
        /**
         * Non-null once some task in the group had status 196.
         */
        String warning;

        DownloadGroup() {
            currentBytes = 0;
            totalBytes = 0;
            fileCount = 0;
            fileNames = new String[2];
            warning = null;
        }

        /**
         * Adding 1000 of 4000, then 300 of size 0, then 200 of 500 leaves currentBytes at 1500 and
         * totalBytes at -1, because once -1 is set it is kept.
         */
        void addDownload(String fileName, long current, long total) {
            currentBytes += current;
            if (total <= 0 || totalBytes == -1) {
                totalBytes = -1;
            } else {
                totalBytes += total;
            }
            // The array has two slots, so titles after the second are counted but not stored.
            if (fileCount < 2) {
                fileNames[fileCount] = fileName;
            }
            fileCount++;
        }
    }

    /**
     * Active means a status from 100 up to 199 and a visibility other than 2; only these tasks
     * feed the progress groups.
     */
    private boolean isActive(DownloadTask item) {
        return ((100 <= item.status && item.status < 200))
                && item.visibility != 2;
    }

    private boolean isFinished(DownloadTask item) {
        // Finished downloads that ask for a completion notification
        return (item.status >= 200)
                && item.visibility == 1;
    }

    /**
     * Formats the truncated percentage into download_percent, so 1000 of 4000 gives 25; returns
     * null for a non-positive total, including the -1 unknown-size marker.
     */
    private static String formatProgressText(Context context, long totalBytes, long progressBytes) {
        if (totalBytes <= 0) {
            return null;
        }
        return context.getString(R.string.download_percent,
                Integer.valueOf((int) (progressBytes * 100 / totalBytes)));
    }

    /**
     * Resetting lastNotificationId lets the next showGroups post under the next group's own id;
     * cancelling any other id leaves the shared id in place.
     */
    public void cancel(int id) {
        mNotifManager.cancel(id);
        if (id == lastNotificationId) {
            lastNotificationId = -1;
        }
    }
}
