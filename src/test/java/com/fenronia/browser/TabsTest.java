/*
 * Robolectric tests of the browser activity's tabs: the toolbar's new-tab button, the limit of
 * BrowserConfig.MAX_TABS, and the tab list gallery, where a tap on a tab's image chooses it and an
 * upward drag removes it. Each test builds a fresh activity through start, which idles the main
 * looper so delayed start-up work has run before the test acts.
 */
package com.fenronia.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.fenronia.browser.browser.BrowserConfig;
import com.fenronia.browser.browser.Tab;
import com.fenronia.browser.view.GalleryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Tabs: new tab, the tab limit, the tab list. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    private static void idle() {
        // Runs the tasks the paused main looper has queued with delays of up to two seconds,
        // advancing its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static BrowserActivity start() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void newTabBecomesCurrentAndShowsItsCount() {
        BrowserActivity activity = start();
        activity.findViewById(R.id.newpage).performClick();
        // The activity starts with one tab, so the new tab is index 1 and becomes current with the
        // home page shown.
        assertEquals(2, activity.getTabControl().getTabCount());
        assertEquals(1, activity.getCurrentTabIndex());
        assertTrue(activity.isHomeShowing());
        // the toolbar's tabs button draws the number of open tabs, whichever is current
        activity.switchToTab(activity.getTabControl().getTab(0), false);
        // Reads the button's private tabIndex field by reflection; it stays 2 after switching to
        // tab 0, so it counts open tabs and does not follow the current index.
        assertEquals(2, (int) (Integer) org.robolectric.util.ReflectionHelpers.getField(
                activity.findViewById(R.id.tabs), "tabIndex"));
    }

    @Test
    public void pastTheLimitNoTabIsAdded() {
        BrowserActivity activity = start();
        // Adds tabs until the tab control refuses, so the count is at MAX_TABS before the list's
        // add button is pressed.
        while (activity.getTabControl().canAddTab()) {
            activity.openNewTab("test");
        }
        activity.showTabList();
        activity.findViewById(R.id.add_new_tab).performClick();
        assertEquals(BrowserConfig.MAX_TABS, activity.getTabControl().getTabCount());
        assertEquals(activity.getString(R.string.too_many_windows_dialog_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabListChoosesAndRemovesTabs() {
        BrowserActivity activity = start();
        Tab first = activity.getCurrentTab();
        activity.loadUrl(first, "http://one.example.com/");
        Tab second = activity.openTab("http://two.example.com/");
        Tab third = activity.openTab((String) null);
        assertSame(third, activity.getCurrentTab());

        activity.findViewById(R.id.tabs).performClick();
        assertTrue(activity.isTabListShowing());
        GalleryView gallery = (GalleryView) activity.findViewById(R.id.gallery);
        // The gallery holds one child per open tab, three here.
        assertEquals(3, gallery.getChildCount());

        // tap the first tab's image
        ((GalleryItem) gallery.getChildAt(0)).getTabImage().performClick();
        assertFalse(activity.isTabListShowing());
        assertSame(first, activity.getCurrentTab());
        assertEquals("http://one.example.com/", activity.getCurrentUrl());

        // drag the second tab's image upward: it is removed, the first stays current
        activity.showTabList();
        View image = ((GalleryItem) gallery.getChildAt(1)).getTabImage();
        long t = android.os.SystemClock.uptimeMillis();
        // A down at y 200 and an up at y 10, 50 ms later, with no move events between them: an
        // upward drag of 190 pixels.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The removal is posted rather than done at once, so the looper must run before the tab
        // count drops.
        idle();
        assertEquals(2, activity.getTabControl().getTabCount());
        // getTabIndex gives -1 for a tab no longer in the tab control.
        assertEquals(-1, activity.getTabControl().getTabIndex(second));
        assertEquals(2, gallery.getChildCount());
        activity.findViewById(R.id.done).performClick();
        assertSame(first, activity.getCurrentTab());
        // After the list closes, the removed tab no longer holds a main web view.
        assertNull(second.getMainWebView());
    }
}
