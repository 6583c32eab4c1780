/*
 * Cancels the notification of one download, identified by its id.
 */
package com.fenronia.browser.download;

public interface DownloadController {

    void cancelNotification(long id);
}
