/*
 * Receives a banner image for ImageLoadThread, decodes it into the view's bitmap and lets
 * generateView round it, post it and advance the shown ad.
 */
package com.jalvedex.cross.promotion;

import android.graphics.BitmapFactory;

import com.jalvedex.cross.net.Request;
import com.jalvedex.cross.utils.Utils;

import java.io.InputStream;
import java.net.URLConnection;

final class ImageCallback implements Request.Callback {
    private ImageLoadThread loader;
    private String key;

    ImageCallback(ImageLoadThread imageLoadThread, String k) {
        loader = imageLoadThread;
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
            // The stream is closed in finally even when reading throws.
            try {
                data = Utils.readBytes(is);
            } finally {
                is.close();
            }
            // generateView runs even if decoding returns null; it then only logs.
            loader.view.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            loader.view.generateView(loader.view.roundRadius);

            // The bytes are cached under the URL key only when they decoded, so a bad image is
            // fetched again next time.
            if (loader.view.bitmap != null) {
                BannerAdView.cache.put(key, data);
            }

        } catch (Exception e) {
            Utils.logError(e, "failed to get image from connection");
        }
    }
}
