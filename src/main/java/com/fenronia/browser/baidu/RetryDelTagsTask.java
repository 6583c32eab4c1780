/*
 * Repeats a push tag delete: each run asks PushManager to delete a one-element list holding the
 * tag that DeviceUtils.getTags gives for the context. The receiver argument is not kept.
 */
package com.fenronia.browser.baidu;

import android.content.Context;

import com.baidu.android.pushservice.PushManager;
import com.fenronia.browser.d.DeviceUtils;

import java.util.Collections;

/** Deletes the device's push tag again after a failed delete. */
class RetryDelTagsTask implements Runnable {

    private final Context context;

    RetryDelTagsTask(PushMessageReceiver receiver, Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        PushManager.delTags(context, Collections.singletonList(DeviceUtils.getTags(context)));
    }
}
