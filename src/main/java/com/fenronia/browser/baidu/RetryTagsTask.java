/*
 * Repeats a push tag set: each run asks PushManager to set a one-element list holding the tag
 * given at construction. The receiver argument is not kept.
 */
package com.fenronia.browser.baidu;

import android.content.Context;

import com.baidu.android.pushservice.PushManager;

import java.util.Collections;

/** Sets the device's push tag again after a failed set. */
class RetryTagsTask implements Runnable {

    private final Context context;
    private final String tag;

    RetryTagsTask(PushMessageReceiver receiver, Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    @Override
    public void run() {
        PushManager.setTags(context, Collections.singletonList(tag));
    }
}
