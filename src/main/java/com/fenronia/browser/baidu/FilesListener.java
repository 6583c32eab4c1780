package com.fenronia.browser.baidu;

import android.view.View;

/** The button that picks a backup to download. */
class FilesListener implements View.OnClickListener {

    private final BaiduYidiskActivity activity;

    FilesListener(BaiduYidiskActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onPickerClick();
    }
}
