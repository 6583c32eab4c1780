/*
 * Static wrappers over android.util.Log. The full-name methods (verbose, debug, info, warn, error)
 * call Log directly. Each short or alternate name forwards to one of them, so changing the output
 * only touches those eight methods.
 */
package com.fenronia.browser.util;

import android.util.Log;

/**
 * Log output for the whole app. Several names stand for each level (verbose/trace, debug/d/log,
 * info/i, warn/w, error/e/exception/logException); each one writes through android.util.Log.
 */
public class Logger {

    public static void verbose(String tag, String msg) {
        // String.valueOf makes a null message log as the text null.
        Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, String.valueOf(msg), t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    /**
     * log is a debug-level alias, not a separate level.
     */
    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String msg, Throwable t) {
        debug(tag, msg, t);
    }

    /**
     * trace writes at verbose level.
     */
    public static void trace(String tag, String msg) {
        verbose(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    /**
     * exception and logException both log at error level with the throwable's stack trace.
     */
    public static void exception(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }
}
