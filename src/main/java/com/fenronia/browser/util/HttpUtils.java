/*
 * Sends one HTTP request and reads its body as UTF-8 text. request first builds the query string
 * with encode and appends it to the URL for every method, POST included. It then opens the
 * connection, and the finally block disconnects it on every path.
 */
package com.fenronia.browser.util;

import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * One HTTP request: the Bundle's entries go in the query string; the answer body is returned as
 * UTF-8 text, or null when the status is not 2xx.
 */
public class HttpUtils {

    public static String request(String url, String method, Bundle params)
            throws MalformedURLException, IOException {
        String query = encode(params);
        if (query.length() > 0) {
            // Uses & when the URL already has a query, so a.com?x=1 plus k=v becomes
            // a.com?x=1&k=v.
            url += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod(method);
            int code = conn.getResponseCode();
            // Any status outside 200–299, such as 304 or 404, gives null instead of a body, so
            // callers must check for null.
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            in.close();
            return buf.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(Bundle params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Each key and value is percent-encoded. A null value becomes the text null
                // through String.valueOf.
                sb.append(Uri.encode(key)).append('=')
                        .append(Uri.encode(String.valueOf(params.get(key))));
            }
        }
        return sb.toString();
    }
}
