package com.fenronia.browser.util;

import android.content.Context;

/**
 * The ad screen's names for {@link AppUtils#canOpenUrlInApp} and {@link AppUtils#openInMarket}.
 */
public class PackageUtils {

    public static boolean canOpenInPackage(Context context, String url, String pkg) {
        return AppUtils.canOpenUrlInApp(context, url, pkg);
    }

    public static void openMarketUrl(Context context, String url) {
        AppUtils.openInMarket(context, url);
    }
}
