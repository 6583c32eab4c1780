/*
 * Shows remote images in ImageViews. display checks the memory cache first. On a miss it sets the
 * placeholder, records the view's wanted URL in pending and runs load on BackgroundExecutor. The
 * result is posted back to the main thread and set only if the view still wants that URL. load
 * reads a file under the cache directory, downloading it first when it is absent. The singleton
 * takes its cache directory from the application context.
 */
package com.fenronia.browser.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.fenronia.browser.BackgroundExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images from URLs into ImageViews in the background, with a memory cache and a file
 * cache under cacheDir/imageCache. A view shows the placeholder until its latest URL arrives;
 * display(view) drops any pending URL for that view.
 */
public class ImageLoader {

    private static ImageLoader instance;

    private final File cacheDir;
    /**
     * sizeOf is not overridden, so the limit counts entries: at most 32 bitmaps stay in memory.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(32);
    /**
     * Weak keys let a discarded view drop out. The value is the only URL that view may still
     * receive.
     */
    private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ImageLoader(Context context) {
        cacheDir = new File(context.getApplicationContext().getCacheDir(), "imageCache");
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * Cancels a pending load for the view. The fetch still finishes and fills the caches, but its
     * bitmap is not set on this view.
     */
    public void display(ImageView view) {
        pending.remove(view);
    }

    public void display(final ImageView view, final String url, int placeholderRes) {
        Bitmap bmp = memory.get(url);
        if (bmp != null) {
            pending.remove(view);
            view.setImageBitmap(bmp);
            return;
        }
        view.setImageResource(placeholderRes);
        // A later call for the same view overwrites this entry. An older load that finishes
        // afterwards then fails the URL check below and is dropped.
        pending.put(view, url);
        BackgroundExecutor.execute(new Runnable() {
            public void run() {
                final Bitmap loaded = load(url);
                handler.post(new Runnable() {
                    public void run() {
                        if (loaded != null && url.equals(pending.get(view))) {
                            pending.remove(view);
                            view.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String url) {
        // The file name is the URL's hashCode, so URLs with equal hashes map to the same file.
        File file = new File(cacheDir, String.valueOf(url.hashCode()));
        try {
            if (!file.exists()) {
                cacheDir.mkdirs();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                try {
                    AppUtils.copy(conn.getInputStream(), new FileOutputStream(file));
                } finally {
                    conn.disconnect();
                }
            }
            // A file that does not decode gives null. It is not put in memory, and it stays on
            // disk.
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bmp != null) {
                memory.put(url, bmp);
            }
            return bmp;
        } catch (Exception e) {
            Logger.warn("imageloader", "load failed: " + url, e);
            // Deleting on any failure keeps a partial download from being decoded on the next
            // call.
            file.delete();
            return null;
        }
    }

    public void clearCache() {
        memory.evictAll();
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
