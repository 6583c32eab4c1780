package com.baidu.oauth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the cloud disk's sign-in (OAuth) service, which can't be had here. There is no
 * sign-in page: startOAuth() grants a new session token at once and hands it to the callback on the main
 * thread; the cloud disk stand-in (com.baidu.pcs.BaiduPCSClient) accepts any such token.
 */
public class BaiduOAuth extends OAuthClient {

    private final String apiKey;

    public BaiduOAuth(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public void startOAuth(Activity activity, String[] scopes, final OAuthListener callback) {
        final String token = "local-" + apiKey.hashCode() + "-" + UUID.randomUUID();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(token);
            }
        });
    }

    @Override
    public void logout() {
    }
}
