package com.baidu.a;

/**
 * Stand-in for the cloud disk's sign-in callback (an obfuscated name in the SDK the code was
 * written against).
 */
public interface d {

    void onComplete(String accessToken);

    void onError(String message);

    void onCancel();
}
