/*
 * Checks how Browser reports the pro unlock to its listeners, with the store swapped by reflection
 * on InAppStore's static current field. A plain InAppStore leaves pro locked and calls no
 * listener. A store whose purchase succeeds unlocks pro and notifies once with true. tearDown
 * removes the listener and puts back a plain store, so no test sees another's store or listener.
 */
package com.fenronia.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.vending.billing.InAppStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserProStateTest {

    private final List<Boolean> heard = new ArrayList<Boolean>();
    private final Browser.ProStateListener listener = new Browser.ProStateListener() {
        public void onProStateChanged(boolean proUnlocked) {
            heard.add(proUnlocked);
        }
    };

    /**
     * Writes the private static field directly, so the swap holds for every caller until tearDown
     * resets it.
     */
    private static void setStore(InAppStore store) throws Exception {
        Field f = InAppStore.class.getDeclaredField("current");
        f.setAccessible(true);
        f.set(null, store);
    }

    @After
    public void tearDown() throws Exception {
        Browser.removeProStateListener(listener);
        setStore(new InAppStore());
    }

    @Test
    public void buyingProWithoutAStoreLeavesItLocked() {
        Browser.addProStateListener(listener);
        Browser.startBuyProActivity(RuntimeEnvironment.getApplication(), "pro_from_menu");
        assertFalse(Browser.isProUnlocked());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void aPurchaseTellsTheListeners() throws Exception {
        // a store that sells, set up by the test alone
        setStore(new InAppStore() {
            // Starts false, so isPurchased reports locked until purchase runs.
            boolean bought;

            public boolean isPurchased(String productId) {
                return bought;
            }

            public boolean purchase(Context context, String productId) {
                bought = true;
                return true;
            }
        });
        Browser.addProStateListener(listener);
        Browser.startBuyProActivity(RuntimeEnvironment.getApplication(), "pro_from_menu");
        assertTrue(Browser.isProUnlocked());
        assertEquals(1, heard.size());
        assertTrue(heard.get(0));
    }
}
