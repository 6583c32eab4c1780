/*
 * Runs each submitted Runnable on a shared cached thread pool, created, along with a started
 * handler thread, when the class first loads.
 */
package com.fenronia.browser;

import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {
    static HandlerThread sHandlerThread = new HandlerThread(
            "BackgroundHandler", 1);
    static ExecutorService pool;

    static {
        sHandlerThread.start();
        pool = Executors.newCachedThreadPool();
    }

    public static void execute(Runnable r) {
        pool.execute(r);
    }

}
