package com.android.vending.billing;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the app store's in-app billing, which can't be had here. Nothing can be bought
 * through it: every purchase query answers unpaid and every purchase request fails.
 */
public class InAppStore {

    static InAppStore current = new InAppStore();

    public static InAppStore get() {
        return current;
    }

    /** Whether the product has been bought: always unpaid. */
    public boolean isPurchased(String productId) {
        return false;
    }

    /** Asks the store to sell the product; returns whether it is now bought. */
    public boolean purchase(Context context, String productId) {
        Log.w("InAppStore", "no store here, " + productId + " not bought");
        return false;
    }
}
