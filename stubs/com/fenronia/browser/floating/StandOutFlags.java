package com.fenronia.browser.floating;

/**
 * Stand-in for the floating-window library's window flags (see StandOutWindow);
 * StandOutWindow.getFlags(int id) returns a set of them.
 */
public class StandOutFlags {
    /** The window can be minimized. */
    public static final int FLAG_HIDE_ENABLE = 1;
    /** A tap on the window gives it the focus. */
    public static final int FLAG_FOCUS_ON_TAP = 1 << 1;
    /** The window is kept inside the screen. */
    public static final int FLAG_EDGE_LIMITS_ENABLE = 1 << 2;
    /** The window moves with a drag of its title bar. */
    public static final int FLAG_MOVE_ENABLE = 1 << 3;
    /** The frame of a moved, resized or closed window is kept for the next one. */
    public static final int FLAG_SAVE_FRAME = 1 << 4;
    /** The window is resized by dragging its corner. */
    public static final int FLAG_RESIZE_ENABLE = 1 << 5;
}
