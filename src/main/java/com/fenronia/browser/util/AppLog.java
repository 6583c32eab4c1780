package com.fenronia.browser.util;

/**
 * The older name of {@link Logger}; its static methods are Logger's.
 */
public class AppLog extends Logger {
}
