/*
 * Predicates over the DownloadContract status and control codes. They exist both as static methods
 * on this class and on the nested Downloads, whose single instance, downloads, lets callers reach
 * them through a field.
 */
package com.fenronia.browser.download;

import android.net.Uri;

import com.fenronia.browser.download.provider.DownloadContract;

/**
 * Status and control checks on download rows. Finished means success only: failed rows stay in
 * the downloading group, where they can be retried.
 */
public class DownloadStatus extends DownloadContract {

    public static final Downloads downloads = new Downloads();

    public static class Downloads extends DownloadContract {
        public static final Uri contentUri = CONTENT_URI;

        /**
         * True for control 1 only; any other value, including 0, counts as not resumable.
         */
        public static boolean isControlResumable(int control) {
            return control == CONTROL_PAUSED;
        }

        public static boolean isFinished(int status) {
            return isStatusSuccess(status);
        }

        public static boolean isSuccessful(int status) {
            return isStatusSuccess(status);
        }

        public static boolean isFailed(int status) {
            return isStatusError(status);
        }

        /**
         * True for any code from 200 to 599, so success and every error both count as complete.
         */
        public static boolean isComplete(int status) {
            return isStatusCompleted(status);
        }
    }

    public static boolean isFinished(int status) {
        return isStatusSuccess(status);
    }

    public static boolean isError(int status) {
        return isStatusError(status);
    }

    public static boolean isPaused(int control) {
        return control == CONTROL_PAUSED;
    }
}
