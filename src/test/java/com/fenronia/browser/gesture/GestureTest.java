/*
 * Drives the gesture feature end to end under Robolectric by dispatching synthetic touch strokes
 * to a web view or to the drawing overlay. Stored gestures and the gesture setting are reset
 * before each test. The in-app store is swapped by reflection through InAppStore's static
 * "current" field to choose the unpaid or paid path, and it is put back afterwards. One test
 * checks the preset back gesture and the on/off switch. The others check that creating a gesture
 * is gated behind the pro dialog, and that a paid user can record a URL gesture on
 * CreateGestureActivity that later opens the URL in a new BrowserActivity.
 */
package com.fenronia.browser.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppStore;
import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.view.BoatWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
    /**
     * A single stroke from right to left with a slight rise, close to the preset "back: left"
     * shape.
     */
    static final int[] BACK = {280, 200, 30, 190};
    /**
     * A closed triangle: up to the apex, down to the right corner, back to the start.
     */
    static final int[] TRIANGLE = {40, 260, 140, 40, 260, 260, 40, 260};
    /**
     * The same triangle, shifted and resized, so recognition must match the shape and not the
     * exact points that were saved.
     */
    static final int[] TRIANGLE_AGAIN = {50, 250, 160, 60, 250, 250, 40, 250};

    @Before
    public void resetStore() throws Exception {
        // GestureManager keeps its library in statics; each test has a fresh files folder.
        Field library = GestureManager.class.getDeclaredField("library");
        library.setAccessible(true);
        // A null library makes GestureManager load again from the fresh files folder, so the
        // previous test's saved gesture is not visible.
        library.set(null, null);
        Field gestures = GestureManager.class.getDeclaredField("gestures");
        gestures.setAccessible(true);
        ((ArrayList<?>) gestures.get(null)).clear();
        // The setting is held by the BrowserSettings singleton, and one test turns it off. Each
        // test therefore switches it back on.
        BrowserSettings.getInstance().setGestureEnabled(RuntimeEnvironment.getApplication(), true);
    }

    @After
    public void unpaid() throws Exception {
        // A plain InAppStore is the unpaid state. Restoring it keeps the paid override from one
        // test out of the next.
        setStore(new InAppStore());
    }

    static void setStore(InAppStore store) throws Exception {
        Field f = InAppStore.class.getDeclaredField("current");
        f.setAccessible(true);
        // The field is static, so the null target sets it for the whole process.
        f.set(null, store);
    }

    /** One stroke through the corners, as touch events on the view. */
    static void draw(View view, int[] xy) {
        long down = SystemClock.uptimeMillis();
        long t = down;
        view.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // i stops at the second-to-last corner pair, so a stroke of n corners has n-1 segments.
        // BACK has 4 values, so one segment.
        for (int i = 0; i + 3 < xy.length; i += 2) {
            // Each segment sends 20 MOVE events 10 ms apart. BACK therefore ends at down + 200 ms
            // and TRIANGLE at down + 600 ms, with UP 10 ms after that.
            for (int s = 1; s <= 20; s++) {
                float x = xy[i] + (xy[i + 2] - xy[i]) * s / 20f;
                float y = xy[i + 1] + (xy[i + 3] - xy[i + 1]) * s / 20f;
                view.dispatchTouchEvent(MotionEvent.obtain(down, t += 10, MotionEvent.ACTION_MOVE, x, y, 0));
            }
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, t + 10, MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
        // Advances the main looper two seconds, so work posted with a delay after the UP has run
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static BrowserActivity openPage(String url) {
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        // Runs the work posted during setup, such as the first page load, before the test touches
        // the web view.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The gesture screen, opened after the browser has started (it sets up the theme). */
    static GestureActivity openGestureScreen() {
        BrowserActivity browser = openPage("http://example.com/");
        return Robolectric.buildActivity(GestureActivity.class,
                new Intent(browser, GestureActivity.class)).setup().get();
    }

    static boolean showsText(View v, String text) {
        // Searches depth first and matches the whole text exactly. A view containing the text as a
        // substring does not count.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The first list under the view, such as a dialog's list of choices. */
    public static ListView findList(View v) {
        // Returns the first ListView in a depth-first walk, or null if there is none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void presetBackGestureGoesBackOnlyWhileGesturesAreOn() {
        BrowserActivity activity = openPage("http://example.com/2");
        BoatWebView webView = activity.getCurrentWebView();
        // Two history entries give the web view a page to go back to.
        shadowOf(webView).pushEntryToHistory("http://example.com/1");
        shadowOf(webView).pushEntryToHistory("http://example.com/2");

        draw(webView, BACK);
        // Exactly one goBack shows the back preset was recognised on the web view.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        BrowserSettings.getInstance().setGestureEnabled(activity, false);
        shadowOf(webView).pushEntryToHistory("http://example.com/3");
        draw(webView, BACK);
        // With gestures off, the same stroke triggers no further goBack, even though there is more
        // history to go back through.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void unpaidCreateShowsProDialogWhoseBuyOpensTheMarket() {
        GestureActivity activity = openGestureScreen();
        // With the default unpaid store, the create button raises the pro dialog and does not open
        // the choice list.
        activity.findViewById(R.id.bottom_bar_right_btn).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(showsText(dialog.getWindow().getDecorView(), activity.getString(R.string.gesture_pro_tips)));
        // The dialog's right button is the buy action. It starts an activity whose data is the
        // market URI checked below.
        dialog.findViewById(R.id.popup_dialog_button_right).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.fenronia.license.key", market.getDataString());
    }

    @Test
    public void paidUserSavesUrlGestureThatOpensItsUrl() throws Exception {
        setStore(new InAppStore() {
            @Override
            public boolean isPurchased(String productId) {
                return true;
            }
        });
        GestureActivity list = openGestureScreen();
        int before = GestureManager.getGestures(list).size();
        list.findViewById(R.id.bottom_bar_right_btn).performClick();
        ListView choices = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Position 1 of the choice dialog is the URL option. Choosing it starts
        // GetGestureForUrlActivity with the intent read next.
        choices.performItemClick(choices.getChildAt(1), 1, 0);
        Intent next = shadowOf(list).getNextStartedActivity();

        GetGestureForUrlActivity urlScreen = Robolectric.buildActivity(GetGestureForUrlActivity.class, next).setup().get();
        ((TextView) urlScreen.findViewById(R.id.url)).setText("http://example.com/g");
        // Confirming the URL starts CreateGestureActivity, carrying it on in the intent passed to
        // the next screen.
        urlScreen.findViewById(R.id.base_bottom_bar_right_btn).performClick();
        next = shadowOf(urlScreen).getNextStartedActivity();

        CreateGestureActivity create = Robolectric.buildActivity(CreateGestureActivity.class, next).setup().get();
        draw(create.findViewById(R.id.gestures_overlay), TRIANGLE);
        create.findViewById(R.id.bottom_bar_right_btn).performClick();
        assertTrue(create.isFinishing());
        // Saving finishes the screen and adds exactly one gesture to GestureManager's list.
        assertEquals(before + 1, GestureManager.getGestures(create).size());

        BrowserActivity browser = openPage("http://example.com/start");
        BoatWebView webView = browser.getCurrentWebView();
        draw(webView, TRIANGLE_AGAIN);
        // A new BrowserActivity recognises the slightly different triangle as the saved gesture
        // and loads its URL.
        assertEquals("http://example.com/g", shadowOf(browser.getCurrentWebView()).getLastLoadedUrl());
    }
}
