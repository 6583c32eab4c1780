/*
 * Receives the sign-in result. A granted token is stored in the process-wide BaiduAuthorizer, then
 * the sync client is built and the signed-in buttons shown. An error logs and shows a toast, and a
 * cancel changes nothing.
 */
package com.fenronia.browser.baidu;

import com.fenronia.browser.R;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;

/**
 * The sign-in's answer: a granted token becomes the session and the signed-in buttons show.
 */
class AuthResultCallback implements com.baidu.oauth.OAuthListener {

    private final BaiduYidiskActivity activity;

    AuthResultCallback(BaiduYidiskActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(String accessToken) {
        // The token is stored before the sync client is set up.
        BaiduAuthorizer.getInstance().setToken(accessToken);
        activity.remotePath = accessToken;
        activity.initSyncClient();
        activity.showLoggedInButtons();
    }

    @Override
    public void onError(String message) {
        Logger.e("baudiyidisk", "auth failed: " + message);
        AppUtils.showToast(activity, R.string.pcs_auth_fail);
    }

    @Override
    public void onCancel() {
    }
}
