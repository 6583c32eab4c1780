package com.fenronia.browser.download;

import android.net.WebAddress;

/**
 * A web address split into scheme, host, port and path; the constructor throws on a bad URL.
 */
public class UrlWrapper extends WebAddress {

    public UrlWrapper(String address) {
        super(address);
    }
}
