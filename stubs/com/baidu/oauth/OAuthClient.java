package com.baidu.oauth;

import android.app.Activity;

/**
 * Stand-in for the cloud disk's sign-in client type: startOAuth() signs in for the scopes,
 * logout() forgets the session.
 */
public abstract class OAuthClient {

    public abstract void startOAuth(Activity activity, String[] scopes, OAuthListener callback);

    public abstract void logout();
}
