package com.fenronia.browser.baidu;

/**
 * The cloud disk session of this process: the access token that the last sign-in granted.
 */
public class BaiduAuthorizer {

    private static final BaiduAuthorizer INSTANCE = new BaiduAuthorizer();

    private String token;

    public static BaiduAuthorizer getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    void setToken(String token) {
        this.token = token;
    }

    public void clearAuth() {
        token = null;
    }
}
