/*
 * Exports the bookmarks to a local file, then uploads that file into the remote folder typed in
 * the activity's path field. A progress dialog covers the work. onPreExecute captures the client
 * and folder on the main thread, doInBackground runs the export and upload, and onPostExecute
 * closes the dialog and reports the outcome.
 */
package com.fenronia.browser.baidu;

import android.os.AsyncTask;

import com.fenronia.browser.R;
import com.fenronia.browser.bookmark.BookmarkExporter;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.widget.ProgressParams;

import java.io.IOException;

/**
 * Backs the bookmarks up: writes them to the given local file, then uploads it into the remote
 * folder that the backup dialog shows.
 */
class BackupTask extends AsyncTask<String, Void, Boolean> {

    private final BaiduYidiskActivity activity;
    private com.baidu.pcs.BaiduPCSClient client;
    private String remoteDir;

    BackupTask(BaiduYidiskActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Both values are read on the main thread before the background work, because the view
        // must not be touched off it.
        client = activity.syncClient;
        remoteDir = activity.pathView.getText().toString().trim();
        ProgressParams params = new ProgressParams();
        params.message = activity.getText(R.string.exporting);
        params.indeterminate = true;
        activity.showProgressDialog(null, params);
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no sync client, or a null export result, the upload is skipped and the task reports
        // failure. paths[0] is both the export target and the file uploaded.
        if (client == null || BookmarkExporter.backupBookmarks(activity, paths[0]) == null) {
            return false;
        }
        try {
            client.upload(paths[0], remoteDir);
            return true;
        } catch (IOException e) {
            Logger.e("baudiyidisk", "upload " + paths[0] + " failed: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // The progress dialog closes on either outcome. An upload failure shows the same message
        // as an export failure.
        activity.dismissProgressDialog(null);
        AppUtils.showToast(activity, ok ? R.string.pcs_backup_success : R.string.export_failure_notif);
    }
}
