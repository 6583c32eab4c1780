/*
 * Sends a click on its button to the activity's showSaveDialog, where the remote backup folder is
 * chosen.
 */
package com.fenronia.browser.baidu;

import android.view.View;

/** The button that picks the remote folder. */
class PathClickListener implements View.OnClickListener {

    private final BaiduYidiskActivity activity;

    PathClickListener(BaiduYidiskActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showSaveDialog();
    }
}
