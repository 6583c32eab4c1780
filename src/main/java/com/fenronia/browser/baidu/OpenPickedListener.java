/*
 * Handles the backup file picked on the cloud disk. It shows a progress dialog, then a background
 * task downloads the file into the download folder and imports its bookmarks. On the main thread
 * it closes the dialog, marks the adapter for refresh on success and shows a toast. The task is
 * kept in the activity's pickerTask.
 */
package com.fenronia.browser.baidu;

import android.os.AsyncTask;

import com.fenronia.browser.R;
import com.fenronia.browser.bookmark.BookmarkImporter;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.widget.ProgressParams;

import java.io.File;
import java.io.IOException;

/**
 * The backup file picked on the cloud disk: downloaded into the download folder, then its
 * bookmarks are imported.
 */
class OpenPickedListener implements FileBrowserDialog.OnPickedListener {

    private final BaiduYidiskActivity activity;

    OpenPickedListener(BaiduYidiskActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPicked(final String remotePath) {
        final com.baidu.pcs.BaiduPCSClient client = activity.syncClient;
        // Without a sync client the pick is ignored, and no progress dialog is shown.
        if (client == null) {
            return;
        }
        ProgressParams params = new ProgressParams();
        params.message = activity.getText(R.string.importing);
        params.indeterminate = true;
        activity.showProgressDialog(null, params);
        activity.pickerTask = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... args) {
                // The local copy takes the remote file's last name segment: "/apps/bookmarks.html"
                // becomes "bookmarks.html" in the download folder.
                File local = new File(BrowserSettings.getDownloadPath(), new File(args[0]).getName());
                try {
                    // The folder is created first so the download has a directory to write into.
                    // Any IOException from the download ends the task with false before the
                    // import.
                    local.getParentFile().mkdirs();
                    client.download(args[0], local.getPath());
                } catch (IOException e) {
                    Logger.e("baudiyidisk", "download " + args[0] + " failed: " + e);
                    return false;
                }
                // The import result becomes the task result, so a downloaded but unreadable file
                // still reports failure.
                return BookmarkImporter.importBookmarksFromFile(activity, local.getPath(), null);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                activity.dismissProgressDialog(null);
                // OR-assignment means a failed import never clears a refresh already requested by
                // an earlier success.
                activity.refreshAdapter |= ok;
                AppUtils.showToast(activity, ok ? R.string.import_success_notif : R.string.import_failure_notif);
            }
        }.execute(remotePath);
    }
}
