package com.fenronia.browser.browser;

import android.content.Context;
import android.os.StatFs;

/**
 * The web pages' application cache: its directory and the largest size WebSettings may give it
 * (setAppCacheMaxSize). A path that can't be measured throws IllegalArgumentException, and
 * BrowserSettings then tries the SD card.
 */
public class AppCache {

    public static class MemoryCache {
        public MemoryCache(String path) {
        }
    }

    /** The stored cache may take a quarter of the free space of its file system. */
    public static class StoreCache {
        final long maxSize;

        public StoreCache(String path) {
            // StatFs throws IllegalArgumentException for a path it can't read.
            this.maxSize = new StatFs(path).getAvailableBytes() / 4;
        }
    }

    private final StoreCache storeCache;

    public AppCache(Context context, MemoryCache memoryCache, StoreCache storeCache) {
        this.storeCache = storeCache;
    }

    public long getMaxSize() {
        return storeCache.maxSize;
    }
}
