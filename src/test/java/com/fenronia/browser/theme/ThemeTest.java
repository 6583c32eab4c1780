/*
 * Checks theme handling under Robolectric with native graphics, so drawables can be compared by
 * their top-left pixel. restart() clears the ThemeManager and BrowserSettings singletons by
 * reflection and initialises both again before each test. The tests cover mini themes that take a
 * suffixed drawable when there is one, ThemeApi.getCompatibility, and the manifest receivers that
 * add and drop an installed theme package. When the current theme is removed, the test expects the
 * fallback to "_green" and the removed package kept as the pending theme.
 */
package com.fenronia.browser.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeTest {
    private Application app;

    /** Starts the settings and the theme manager afresh, as a new process does. */
    public static void restart(Context context) throws Exception {
        Field f = ThemeManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Clearing both static fields makes the next getInstance calls build new objects, so
        // settings and themes from earlier tests do not carry over.
        f.set(null, null);
        f = BrowserSettings.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        BrowserSettings.getInstance().init(context);
        ThemeManager.getInstance().init(context);
    }

    /** An installed theme package as the scan finds it. */
    public static PackageInfo themePackage(String pkg, String title, int version) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = version;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.metaData = new Bundle();
        // The title stored under this metadata key is what getTitle returns for the scanned
        // package.
        pi.applicationInfo.metaData.putString("BOAT_MINI_THEME", title);
        return pi;
    }

    private static int pixel(Drawable d) {
        // Only works for BitmapDrawable. Any other drawable type fails the cast.
        return ((BitmapDrawable) d).getBitmap().getPixel(0, 0);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        restart(app);
    }

    @Test
    public void miniThemeTakesItsColourDrawableElseTheBaseOne() {
        // The suffix "_black" makes getDrawable look for the resource named with that ending.
        // bg_base_toolbar resolves to bg_base_toolbar_black.
        Theme black = new Theme(app, 1, "_black");
        assertEquals(ThemeManager.THEME_TYPE_MINI, black.getType());
        assertEquals(1, black.getThemeId());
        int base = pixel(app.getDrawable(R.drawable.bg_base_toolbar));
        assertEquals(pixel(app.getDrawable(R.drawable.bg_base_toolbar_black)),
                pixel(black.getDrawable(R.drawable.bg_base_toolbar)));
        // The black and base toolbars differ in colour, so the equality check above cannot pass by
        // chance.
        assertNotEquals(base, pixel(black.getDrawable(R.drawable.bg_base_toolbar)));
        // no _black form of this one: the base drawable
        assertEquals(pixel(app.getDrawable(R.drawable.popup_dialog_alert)),
                pixel(black.getDrawable(R.drawable.popup_dialog_alert)));
        // the theme without a suffix keeps the base
        assertEquals(base, pixel(new Theme(app, 0, "").getDrawable(R.drawable.bg_base_toolbar)));
        // the stored default is the green one
        assertEquals("_green", ThemeManager.getInstance().getCurrentTheme().getPackageName());
    }

    @Test
    public void compatibilityFollowsTheDeviceSdk() {
        assertEquals(0, ThemeApi.getCompatibility("com.example.theme.sea", 1, 14, 0));
        // Only the third argument differs between the two calls, and it alone moves the result
        // from 0 to 1.
        assertEquals(1, ThemeApi.getCompatibility("com.example.theme.sea", 1, 99, 0));
    }

    /** Hands the system's package broadcast to the receivers the manifest registers for it. */
    private void broadcast(Intent intent) {
        // Package broadcasts are not dispatched here by themselves, so onReceive is called
        // directly, one receiver at a time, on the test thread.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
            receiver.onReceive(app, intent);
        }
    }

    @Test
    public void receiverAddsAndDropsAThemePackage() {
        String pkg = "com.example.theme.sea";
        ThemeManager tm = ThemeManager.getInstance();
        shadowOf(app.getPackageManager()).installPackage(themePackage(pkg, "Sea", 1));
        // The data URI "package:<name>" is how the receiver learns which package changed.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        Theme sea = tm.findTheme(pkg);
        assertNotNull(sea);
        assertEquals(ThemeManager.THEME_TYPE_FULL, sea.getType());
        assertEquals("Sea", sea.getTitle());

        // Making the new theme current means its removal also exercises the fallback for the
        // current theme.
        tm.setCurrentTheme(sea, true);
        shadowOf(app.getPackageManager()).removePackage(pkg);
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        assertNull(tm.findTheme(pkg));
        // the current theme falls back to the default and is kept for a reinstall
        assertEquals("_green", tm.getCurrentTheme().getPackageName());
        // The removed package's name is kept as the pending theme in BrowserSettings.
        assertEquals(pkg, BrowserSettings.getInstance().getPendingApplyTheme());
    }
}
