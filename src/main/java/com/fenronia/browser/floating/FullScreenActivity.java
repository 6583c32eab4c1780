/*
 * Keeps a full-screen activity that listens for a dismiss broadcast from onCreate until onDestroy
 * and counts its launches. A pause queues message 3301 to the handler 200 ms later, and a resume
 * inside that window removes it.
 */
package com.fenronia.browser.floating;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import com.fenronia.browser.util.Logger;

public class FullScreenActivity extends Activity {
    private DismissReceiver dismissReceiver;
    private Handler handler = new FullScreenHandler(this);

    /**
     * Set to zero whenever the receiver is registered or unregistered, so a fresh instance reads 1
     * after onCreate and each onNewIntent adds one.
     */
    int launchCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("fullactivity", "full screen onCreate");
        registerDismissReceiver();
        // Runs after registerDismissReceiver's reset, so this increment is not lost.
        launchCount++;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("fullactivity", "full screen onNewIntent");
        launchCount++;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("fullactivity", "full screen onResume");
        // Removing 3301 here means the handler only gets it after a pause lasting over 200 ms.
        handler.removeMessages(3301);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("fullactivity", "full screen onPause");

        // Delayed so that a quick resume can cancel it again
        if (!handler.hasMessages(3301))
            handler.sendEmptyMessageDelayed(3301, 200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("fullactivity", "full screen onDestroy");
        unregisterDismissReceiver();
    }

    private void registerDismissReceiver() {
        // The null check keeps one receiver per instance.
        if (dismissReceiver == null) {
            dismissReceiver = new DismissReceiver(this);
            IntentFilter filter = new IntentFilter("com.fenronia.browser.floating.action.DISMISS_FULLSCREEN_ACTIVITY");
            registerReceiver(dismissReceiver, filter);
            launchCount = 0;
        }
    }

    private void unregisterDismissReceiver() {
        // The guard keeps unregisterReceiver from being called twice.
        if (dismissReceiver != null) {
            unregisterReceiver(dismissReceiver);
            dismissReceiver = null;
            launchCount = 0;
        }
    }
}
