/*
 * Stores a downloaded banner image's raw bytes in the shared cache under the given key, without
 * decoding them or touching any view; ImageLoadThread later finds them by the same key. Read
 * failures are logged and nothing is cached.
 */
package com.jalvedex.cross.promotion;

import com.jalvedex.cross.net.Request;
import com.jalvedex.cross.utils.Utils;

import java.io.InputStream;
import java.net.URLConnection;

final class PrepareCallback implements Request.Callback {
    private String key;

    PrepareCallback(String k) {
        key = k;
    }

    @Override
    public final void onFailure(int i) {
        Utils.log("BannerAdView image url connection failed statuscode = " + i);
    }

    @Override
    public final void onSuccess(URLConnection conn) {
        try {
            InputStream is = Utils.getInputStream(conn);
            byte[] data;
            try {
                data = Utils.readBytes(is);
            } finally {
                is.close();
            }
            BannerAdView.cache.put(key, data);
        } catch (Exception e) {
            Utils.logError(e, "failed to get image from connection");
        }
    }
}
