package com.fenronia.browser.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.net.URLConnection;
import java.util.Locale;

/**
 * Mime type of a file extension: the platform's table first, then the Java runtime's.
 */
public class MimeTypeUtils {

    public static String getMimeTypeFromExtension(String extension) {
        if (TextUtils.isEmpty(extension)) {
            return null;
        }
        String ext = extension.toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (TextUtils.isEmpty(mime)) {
            mime = URLConnection.guessContentTypeFromName("file." + ext);
        }
        return mime;
    }
}
