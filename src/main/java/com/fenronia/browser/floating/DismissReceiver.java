package com.fenronia.browser.floating;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finishes the full-screen helper activity when the floating windows are dismissed
 * (action com.fenronia.browser.floating.action.DISMISS_FULLSCREEN_ACTIVITY).
 */
class DismissReceiver extends BroadcastReceiver {
    private Activity activity;

    DismissReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
