package com.baidu.a;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the cloud disk's sign-in (OAuth) service, which can't be had here. There is no
 * sign-in page: a() grants a new session token at once and hands it to the callback on the main
 * thread; the cloud disk stand-in (com.baidu.b.a_2) accepts any such token.
 */
public class b extends a_2 {

    private final String apiKey;

    public b(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public void a(Activity activity, String[] scopes, final d callback) {
        final String token = "local-" + apiKey.hashCode() + "-" + UUID.randomUUID();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(token);
            }
        });
    }

    @Override
    public void b() {
    }
}
