package com.fenronia.browser;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;

import com.android.vending.billing.InAppStore;
import com.fenronia.browser.util.Analytics;

import java.util.ArrayList;

/**
 * App-wide state: the pro version (a purchase of the "pro" product, asked of the store each
 * time), listeners told when it changes, and display size helpers.
 */
public class Browser {

    private static final String PRO_PRODUCT_ID = "pro";

    /** Orientation last applied to a window; -1 until one is applied again. */
    public static int lastOrientation = -1;

    public interface ProStateListener {
        void onProStateChanged(boolean proUnlocked);
    }

    private static final ArrayList<ProStateListener> proListeners = new ArrayList<ProStateListener>();

    public static boolean isProUnlocked() {
        return InAppStore.get().isPurchased(PRO_PRODUCT_ID);
    }

    public static void addProStateListener(ProStateListener listener) {
        if (listener != null && !proListeners.contains(listener)) {
            proListeners.add(listener);
        }
    }

    public static void removeProStateListener(ProStateListener listener) {
        proListeners.remove(listener);
    }

    /**
     * Opens the store's purchase of the pro version; source tells where the user came from.
     * When the store reports it bought, every listener hears of the new state.
     */
    public static void startBuyProActivity(Context context, String source) {
        Analytics.onEvent(context, source);
        boolean before = isProUnlocked();
        if (InAppStore.get().purchase(context, PRO_PRODUCT_ID) && !before) {
            for (ProStateListener l : new ArrayList<ProStateListener>(proListeners)) {
                l.onProStateChanged(isProUnlocked());
            }
        }
    }

    public static int getDisplayWidth(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public static int getDisplayHeight(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /** One of Surface.ROTATION_0/90/180/270. */
    public static int getDisplayOrientation(Display display) {
        return display.getRotation();
    }
}
