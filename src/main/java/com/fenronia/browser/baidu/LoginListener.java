/*
 * Sends a click on its button to the activity's startLogin and keeps no state of its own.
 */
package com.fenronia.browser.baidu;

import android.view.View;

/** The button that signs in. */
class LoginListener implements View.OnClickListener {

    private final BaiduYidiskActivity activity;

    LoginListener(BaiduYidiskActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startLogin();
    }
}
