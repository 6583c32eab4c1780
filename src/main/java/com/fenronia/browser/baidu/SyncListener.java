/*
 * Sends a click on its button to the activity's onSyncClick, the path that starts a bookmark
 * backup.
 */
package com.fenronia.browser.baidu;

import android.view.View;

/** The button that backs the bookmarks up. */
class SyncListener implements View.OnClickListener {

    private final BaiduYidiskActivity activity;

    SyncListener(BaiduYidiskActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onSyncClick();
    }
}
