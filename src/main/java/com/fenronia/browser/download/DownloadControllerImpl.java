package com.fenronia.browser.download;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Notifications are posted under the download's row id, so that id cancels them.
 */
public class DownloadControllerImpl implements DownloadController {

    private NotificationManager notificationManager;

    public DownloadControllerImpl(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void cancelNotification(long id) {
        notificationManager.cancel((int) id);
    }
}
