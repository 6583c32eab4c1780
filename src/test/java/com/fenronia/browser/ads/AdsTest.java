/*
 * Checks how the browser handles ads for unpaid and paid users, and how it saves the push-service
 * tags. Each test builds the browser or the bookmarks page through start-up, then idles the main
 * looper so posted work runs before any assertion. Reflection swaps the in-app store's static
 * current instance to fake a purchase, and resets it after each test. Reflection also reads the
 * activity's ads manager and its secondary exit ad. Timed retries are checked by advancing the
 * looper clock rather than by waiting in real time.
 */
package com.fenronia.browser.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppStore;
import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.DFBookmarksPage;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.d.DeviceUtils;
import com.fenronia.browser.theme.ThemeTest;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ThemeTest.restart(app);
    }

    /**
     * Runs after every test, so a purchased store set by one test cannot make the next test behave
     * as a paid user.
     */
    @After
    public void unpaid() throws Exception {
        setStore(new InAppStore());
    }

    /**
     * Replaces the private static field current of InAppStore; set(null, ...) is the form for a
     * static field. If that field is renamed, getDeclaredField throws NoSuchFieldException and the
     * test fails.
     */
    private static void setStore(InAppStore store) throws Exception {
        Field f = InAppStore.class.getDeclaredField("current");
        f.setAccessible(true);
        f.set(null, store);
    }

    /**
     * getDeclaredField looks only at the object's runtime class, so a field declared in a
     * superclass is not found and the call throws.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper
     * afterwards runs the tasks those steps posted before the caller asserts.
     */
    private BrowserActivity start() {
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void unpaidHomePageAsksForABannerAndNoFillLeavesThePageWhole() throws Exception {
        BrowserActivity a = start();
        ViewGroup banner = (ViewGroup) a.findViewById(R.id.banner_container);
        // The slot holds an AdView even though it stays hidden: the banner was asked for, but with
        // no fill the container is not made visible, so the home view keeps the page.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertNotEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(a.findViewById(R.id.home_view).isShown());
        // the exit ads were asked for, and none is ready after the empty answers
        AdsManager2 ads = (AdsManager2) field(a, "adsManager");
        assertFalse(((BaseInterstitialAds) field(ads, "exitAdSecondary")).isAdReady());
        // Both calls answer 0 here, while the exit test gets 2 from getShowResult once an ad is
        // shown, so 0 marks the case where nothing was shown.
        assertEquals(0, ads.showInterstitial("exit"));
        assertEquals(0, ads.getShowResult());
    }

    @Test
    public void paidUserGetsNoAdRequestAndNoSlot() throws Exception {
        // This subclass answers true for any product id, so every purchase check made during start
        // sees a paid user.
        setStore(new InAppStore() {
            @Override
            public boolean isPurchased(String productId) {
                return true;
            }
        });
        BrowserActivity a = start();
        ViewGroup banner = (ViewGroup) a.findViewById(R.id.banner_container);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
        AdsManager2 ads = (AdsManager2) field(a, "adsManager");
        // A null secondary exit ad shows the manager never created it for a paid user, rather than
        // creating it and failing to load it.
        assertEquals(null, field(ads, "exitAdSecondary"));
    }

    @Test
    public void exitShowsTheReadyExitAdOnceAndTheIntervalHoldsTheNext() throws Exception {
        BrowserActivity a = start();
        AdsManager2 ads = (AdsManager2) field(a, "adsManager");
        BaseInterstitialAds mopub = (BaseInterstitialAds) field(ads, "exitAdSecondary");
        mopub.onLoaded(); // as the network would deliver one
        // After exit(), the result 2 and a non-zero exit-interstitial setting show the ad was
        // shown and its time recorded, and the ad is used up, so it is no longer ready.
        a.exit();
        assertEquals(2, ads.getShowResult());
        assertTrue(BrowserSettings.getInstance().getExitInterstitial() > 0);
        assertFalse(mopub.isAdReady());
        // a second ad within the two-hour interval is not shown, however often it is asked
        mopub.onLoaded();
        assertEquals(0, ads.showInterstitial("exit"));
        assertEquals(0, ads.showInterstitial("exit"));
        // The ad is still ready after two refused calls, so the interval check refuses before the
        // ad is used and the loaded ad is kept.
        assertTrue(mopub.isAdReady());
    }

    /**
     * Counts log entries under this one tag whose message is exactly "event " plus the name; a
     * message with any extra text is not counted.
     */
    private static int events(String name) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            n += item.msg.equals("event " + name) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void bookmarkNativeAdIsRetriedOnceAfterNoFill() throws Exception {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // The package is registered with the shadow package manager before the page is built, so
        // the page sees it as installed.
        shadowOf(app.getPackageManager()).installPackage(facebook);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("syncbookmark", false).putBoolean("addaskbookmark", false).commit();
        Robolectric.buildActivity(DFBookmarksPage.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Worked timeline: one request right after start; advancing 45 s lets one retry run,
        // giving 2; a further 90 s adds none. So after a no-fill the native ad is retried exactly
        // once.
        assertEquals(1, events("fb_bookmark_request"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals(2, events("fb_bookmark_request"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(2, events("fb_bookmark_request"));
    }

    @Test
    public void browserStartGivesThePushServiceTheTagsItSaves() {
        // Start alone must store, under saved_push_tag, the same value DeviceUtils.getTags returns
        // for the app.
        start();
        assertEquals(DeviceUtils.getTags(app),
                PreferenceManager.getDefaultSharedPreferences(app).getString("saved_push_tag", null));
    }

    @Test
    public void pushSetTagsSavesTheTagAfterOneRetry() {
        // setPackage keeps the broadcast within this app's receivers. The error_msg and content
        // extras make the set-tags call look failed, so nothing may be saved at once.
        Intent failed = new Intent("com.baidu.android.pushservice.action.RECEIVE")
                .setPackage(app.getPackageName()).putExtra("method", "method_set_tags")
                .putExtra("error_msg", 30607).putExtra("content", "busy".getBytes());
        app.sendBroadcast(failed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(app).getString("saved_push_tag", null));
        // Advancing 5 s lets the delayed retry run, and the following idle() runs any task it
        // posts for now; only then is the tag saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DeviceUtils.getTags(app),
                PreferenceManager.getDefaultSharedPreferences(app).getString("saved_push_tag", null));
    }
}
