package com.fenronia.browser.baidu;

import android.view.View;

import com.fenronia.browser.R;

/**
 * The backup dialog's confirm button: a refused file name keeps the dialog with its message,
 * a valid one closes it and starts the backup.
 */
class PopupConfirmListener implements View.OnClickListener {

    private final BaiduYidiskActivity activity;

    PopupConfirmListener(BaiduYidiskActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!activity.isFileNameValid()) {
            activity.showNameError(R.string.name_invalid);
            return;
        }
        activity.dismissPopupDialog(null);
        activity.startBackupTask(activity.getBackupFilePath());
    }
}
