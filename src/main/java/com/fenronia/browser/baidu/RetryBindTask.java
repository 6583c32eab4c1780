package com.fenronia.browser.baidu;

import android.content.Context;

import com.baidu.android.pushservice.PushManager;

/** Binds to the push service again after a failed bind. */
class RetryBindTask implements Runnable {

    private final Context context;

    RetryBindTask(PushMessageReceiver receiver, Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        PushManager.startWork(context, "YOUR_BAIDU_API_KEY");
    }
}
