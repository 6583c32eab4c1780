package com.fenronia.browser.download.provider;

import android.net.Uri;

/**
 * The download provider's URI, table columns and status codes. Status codes follow the platform's
 * download manager: 1xx pending or running, 2xx success, 4xx and 5xx errors.
 */
public class DownloadContract {

    public static final String AUTHORITY = "com.fenronia.browser.downloads";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_downloads");

    public static final int CONTROL_RUN = 0;
    public static final int CONTROL_PAUSED = 1;

    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_PAUSED_BY_APP = 193;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_FILE_ERROR = 492;
    public static final int STATUS_UNHANDLED_HTTP_CODE = 494;
    public static final int STATUS_HTTP_DATA_ERROR = 495;

    public static boolean isStatusSuccess(int status) {
        return status >= 200 && status < 300;
    }

    public static boolean isStatusError(int status) {
        return status >= 400 && status < 600;
    }

    public static boolean isStatusCompleted(int status) {
        return isStatusSuccess(status) || isStatusError(status);
    }
}
