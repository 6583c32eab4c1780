/*
 * Sends a click on its button to the activity's logout and keeps no state of its own.
 */
package com.fenronia.browser.baidu;

import android.view.View;

/** The button that signs out. */
class LogoutListener implements View.OnClickListener {

    private final BaiduYidiskActivity activity;

    LogoutListener(BaiduYidiskActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.logout();
    }
}
