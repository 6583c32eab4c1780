/*
 * Maps a mime type to a drawable icon for files and folders. getFileIcon tests the type's prefix
 * in order and falls back to the generic file icon, and getIcon only forwards to it.
 */
package com.fenronia.browser.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.fenronia.browser.R;

/**
 * File-type icons for the download list and the file manager, chosen by mime type.
 */
public class HtmlOutput {

    private final Resources res;

    public HtmlOutput(Resources res) {
        this.res = res;
    }

    public Drawable getFolderIcon() {
        return res.getDrawable(R.drawable.ic_mime_folder);
    }

    public Drawable getFileIcon(String mimeType) {
        // The generic icon is the default, so a null type or an unmatched one such as text/plain
        // keeps it.
        int id = R.drawable.ic_mime_file;
        if (mimeType != null) {
            if (mimeType.startsWith("image/")) {
                id = R.drawable.ic_mime_image;
            } else if (mimeType.startsWith("audio/")) {
                id = R.drawable.ic_mime_audio;
            } else if (mimeType.startsWith("video/")) {
                id = R.drawable.ic_mime_video;
            } else if (mimeType.equals("application/vnd.android.package-archive")) {
                id = R.drawable.ic_mime_apk;
            }
        }
        return res.getDrawable(id);
    }

    public Drawable getIcon(String mimeType) {
        return getFileIcon(mimeType);
    }
}
