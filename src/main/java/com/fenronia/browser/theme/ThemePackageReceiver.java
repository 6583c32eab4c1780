package com.fenronia.browser.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Adds an installed theme package to ThemeManager and drops a removed one. Before ThemeManager.init
 * has run there is nothing to update: the next init and scan find the packages.
 */
public class ThemePackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ThemeManager tm = ThemeManager.getInstance();
        if (intent.getData() == null || tm.getCurrentTheme() == null) {
            return;
        }
        String pkg = intent.getData().getSchemeSpecificPart();
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            tm.installTheme(context, pkg);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            // A removed current theme is kept pending, so an update (remove, then add) applies it again.
            tm.uninstallTheme(context, pkg, true);
        }
    }
}
