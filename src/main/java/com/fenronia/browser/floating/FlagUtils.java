/*
 * True only when every bit of flag2check is set in flags.
 */
package com.fenronia.browser.floating;

public class FlagUtils {

    public static boolean hasFlag(int flags, int flag2check) {
        return (flags & flag2check) == flag2check;
    }

}
