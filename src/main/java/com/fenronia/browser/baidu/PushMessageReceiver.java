/*
 * Receives Baidu push service broadcasts. Payload messages and notification clicks are only
 * logged. Results of bind, set-tags and delete-tags calls either log success or schedule one
 * delayed retry. A non-zero error_msg marks a failed call, and a successful set-tags also stores
 * the device tags through BrowserSettings. Each retry is guarded by a static flag that is cleared
 * before the retry is posted.
 */
package com.fenronia.browser.baidu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.d.DeviceUtils;
import com.fenronia.browser.util.Logger;

public class PushMessageReceiver extends BroadcastReceiver {
    /**
     * Static so they outlast each receiver instance; this class only sets them to false, so after
     * a first failure of a kind later ones are only logged.
     */
    private static boolean tryReBind = true;
    private static boolean tryReSetTags = true;
    private static boolean tryReDelTags = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("pushreceiver", "PushMessageReceiver.onReceive, intent=" + intent);
        if (intent == null) {
            return;
        }

        if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
            Logger.d("pushreceiver",
                    "MSG-onMessage: msg=" + intent.getExtras().getString("message_string"));
            Logger.d("pushreceiver",
                    "MSG-onMessage: extra=" + intent.getExtras().getString("extra_extra_custom_content"));
        } else if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {
            // 处理Push服务方法调用的返回结果
            String method = intent.getStringExtra("method");
            // Read as an int with 0 as default, so a missing extra counts as success.
            int error = intent.getIntExtra("error_msg", 0);
            byte[] content = intent.getByteArrayExtra("content");
            Logger.d("pushreceiver", "RECEIVE-onMessage: method=" + method
                    + ", errcode=" + error + ", content=" + (content == null ? null : new String(content)));

            if (!TextUtils.isEmpty(method)) {
                BrowserSettings settings = BrowserSettings.getInstance();
                // 用户绑定，处理返回值
                if (method.equals("method_bind")) {
                    if (error != 0) {
                        reBind(context);
                    } else {
                        Logger.d("pushreceiver", "bind successed");
                    }
                } else if (method.equals("method_set_tags")) {
                    // The tags are computed before the result check so the same value is either
                    // retried or saved.
                    String tag = DeviceUtils.getTags(context);
                    if (error != 0) {
                        reSetTags(context, tag);
                    } else {
                        Logger.d("pushreceiver", "set tags successed, save to sp, tag="
                                + tag);
                        settings.saveTags(context, tag);
                    }
                } else if (method.equals("method_del_tags")) {
                    if (error != 0) {
                        reDelTags(context);
                    } else {
                        Logger.d("pushreceiver", "del tags successed");
                    }
                }
            }
        } else if (intent.getAction().equals(
                "com.baidu.android.pushservice.action.notification.CLICK")) {
            // 处理点击
            String title = intent.getStringExtra("notification_title");
            String content = intent.getStringExtra("notification_content");
            String customContentString = intent.getExtras().getString(
                    "extra_extra_custom_content");

            Logger.d("pushreceiver", "CLICK-onMessage: title=" + title);
            Logger.d("pushreceiver", "CLICK-onMessage: content=" + content);
            Logger.d("pushreceiver", "CLICK-onMessage: extra=" + customContentString);
        }
    }

    private void reBind(Context context) {
        Logger.d("pushreceiver", "re bind, sTryReBind=" + tryReBind);
        if (tryReBind) {
            tryReBind = false;
            Context appContext = context.getApplicationContext();
            // The Handler binds to the calling thread's looper, which for onReceive is the main
            // thread. The application context is passed because the context given to the receiver
            // is meant only for onReceive. The retry runs after 5 * 1000 = 5000 ms.
            new Handler().postDelayed(new RetryBindTask(this, appContext),
                    5 * 1000);
        }
    }

    private void reSetTags(Context context, String tag) {
        Logger.d("pushreceiver", "re set tags, tag=" + tag + ", sTryReSetTags="
                + tryReSetTags);
        if (tryReSetTags) {
            // Cleared before posting, so a second failure arriving within the delay cannot queue
            // another retry.
            tryReSetTags = false;
            Context appContext = context.getApplicationContext();
            new Handler().postDelayed(new RetryTagsTask(this, appContext,
                    tag), 5 * 1000);
        }
    }

    private void reDelTags(Context context) {
        Logger.d("pushreceiver", "re del tags, sTryReDelTags=" + tryReDelTags);
        if (tryReDelTags) {
            // Same one-shot guard as reBind, kept separately so a delete failure does not use up
            // the bind or tag retries.
            tryReDelTags = false;
            Context appContext = context.getApplicationContext();
            new Handler().postDelayed(new RetryDelTagsTask(this, appContext),
                    5 * 1000);
        }
    }
}
