package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

/**
 * Stand-in for the push service, which can't be had here. No server is asked: each call is
 * answered at once with the service's result broadcast (action RECEIVE, extras "method",
 * "error_msg" = 0 and "content"), sent to this app as the service would.
 */
public class PushManager {

    public static void startWork(Context context, String apiKey) {
        answer(context, "method_bind", "bound");
    }

    public static void setTags(Context context, List<String> tags) {
        answer(context, "method_set_tags", String.valueOf(tags));
    }

    public static void delTags(Context context, List<String> tags) {
        answer(context, "method_del_tags", String.valueOf(tags));
    }

    private static void answer(Context context, String method, String content) {
        Log.d("PushManager", method + " " + content);
        Intent intent = new Intent("com.baidu.android.pushservice.action.RECEIVE")
                .setPackage(context.getPackageName())
                .putExtra("method", method)
                .putExtra("error_msg", 0)
                .putExtra("content", content.getBytes());
        context.sendBroadcast(intent);
    }
}
