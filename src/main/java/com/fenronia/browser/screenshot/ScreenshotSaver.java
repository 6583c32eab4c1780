/*
 * Writes a bitmap to a PNG file at a given path, makes time-stamped names in the browser's
 * download folder, and offers a saved file's Uri to the system share chooser. The three methods do
 * not call one another; share takes a Uri such as the one save returns.
 */
package com.fenronia.browser.screenshot;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes screenshots as PNG files and shares them.
 */
public class ScreenshotSaver {

    /**
     * Returns the file's Uri, or null when it could not be written.
     */
    public static Uri save(Bitmap bitmap, String path, boolean recycle) {
        File file = new File(path);
        FileOutputStream out = null;
        try {
            File dir = file.getParentFile();
            // If the folder can't be made, the FileOutputStream constructor throws
            // FileNotFoundException, an IOException, so save returns null.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect; a false result from
            // compress also gives null.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            Logger.warn("ScreenshotSaver", "save failed: " + e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            // Done in finally, so with recycle true the bitmap is freed whether the write worked
            // or not, and the caller must not draw it afterwards.
            if (recycle) {
                bitmap.recycle();
            }
        }
    }

    /**
     * A new time-stamped file in the download folder.
     */
    public static String getDefaultPath() {
        // The pattern uses the device's default time zone and a 24-hour clock, so names from one
        // day sort in the order they were taken.
        String name = "screenshot_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
        return new File(BrowserSettings.getInstance().getDownloadDir(), name).getAbsolutePath();
    }

    public static void share(Context context, Uri uri, String mime) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mime);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            // When no app can receive ACTION_SEND, the exception is caught and the share does
            // nothing.
            context.startActivity(Intent.createChooser(send, context.getString(R.string.choosertitle_sharevia)));
        } catch (ActivityNotFoundException e) {
        }
    }
}
