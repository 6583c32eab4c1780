package com.fenronia.browser.d;

import android.content.Context;

import java.util.Locale;

/**
 * The device facts that the push service groups devices by.
 */
public class DeviceUtils {

    /** The push tag of this device: its language and country, e.g. "en_US". */
    public static String getTags(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.toString();
    }
}
