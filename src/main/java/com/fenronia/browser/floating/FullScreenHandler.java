package com.fenronia.browser.floating;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * Finishes the full-screen helper activity once it has stayed paused (message 3301, sent 200 ms
 * after onPause and taken back by onResume).
 */
class FullScreenHandler extends Handler {
    private Activity activity;

    FullScreenHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 3301)
            activity.finish();
        else
            super.handleMessage(msg);
    }
}
