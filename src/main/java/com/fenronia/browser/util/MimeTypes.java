package com.fenronia.browser.util;

/**
 * The file manager's name for {@link MimeTypeUtils#getMimeTypeFromExtension}.
 */
public class MimeTypes {

    public static String getMimeType(String extension) {
        return MimeTypeUtils.getMimeTypeFromExtension(extension);
    }
}
