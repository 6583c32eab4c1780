/*
 * Holds one directory listing: its path and entries, each with a name, a file flag and an icon.
 */
package com.fenronia.browser.download;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class FileListResult {

    String path;
    ArrayList<FileEntry> entries;

    static class FileEntry {
        String name;
        boolean isFile;
        Drawable icon;
    }
}
