package com.fenronia.browser.util;

import android.content.Context;
import android.os.Build;

/**
 * Toasts and the text-selection API checks of the older web view (view/DFWebView).
 */
public class Toaster {

    public static void show(Context context, int resId) {
        AppUtils.showToast(context, resId);
    }

    /** android.webkit.WebViewClassic exists on API 16 to 18 only. */
    public static boolean hasWebViewClassic() {
        return Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 18;
    }

    public static boolean usesHoneycombSelection() {
        return AppUtils.isHoneycombOrLater();
    }

    public static boolean hasSystemSelectionMenu() {
        return AppUtils.isIcsOrLater();
    }
}
