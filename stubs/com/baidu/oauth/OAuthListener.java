package com.baidu.oauth;

/**
 * Stand-in for the cloud disk's sign-in callback.
 */
public interface OAuthListener {

    void onComplete(String accessToken);

    void onError(String message);

    void onCancel();
}
