package com.fenronia.browser.floating;

/**
 * Stand-in for the floating-window library's window flags (see StandOutWindow), under the short
 * names the code calls; StandOutWindow.a(int id) returns a set of them.
 */
public class b {
    /** The window can be minimized. */
    public static final int a = 1;
    /** A tap on the window gives it the focus. */
    public static final int e = 1 << 1;
    /** The window is kept inside the screen. */
    public static final int f = 1 << 2;
    /** The window moves with a drag of its title bar. */
    public static final int g = 1 << 3;
    /** The frame of a moved, resized or closed window is kept for the next one. */
    public static final int h = 1 << 4;
    /** The window is resized by dragging its corner. */
    public static final int i = 1 << 5;
}
