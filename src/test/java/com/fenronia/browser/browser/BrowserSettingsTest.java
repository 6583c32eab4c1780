package com.fenronia.browser.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;


import com.fenronia.browser.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserSettingsTest {

    @Test
    public void resetKeepsTheKeptKeysAndRestoresDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("create_time", 42L).putBoolean("syncbookmark", false)
                .putString("saved_push_tag", "news").putLong("floating_trial_start", 7L)
                .putBoolean("enable_javascript", false).putString("homepage", "http://x.example/")
                .putBoolean("use_default_homepage", false).commit();
        BrowserSettings settings = BrowserSettings.getInstance();
        settings.init(context);
        ThemeManager.getInstance().init(context);
        assertFalse(settings.isJavascriptEnabled());
        assertEquals("http://x.example/", settings.getHomepage());

        settings.resetPreferences(context);

        assertEquals(42L, prefs.getLong("create_time", 0));
        assertFalse(prefs.getBoolean("syncbookmark", true));
        assertEquals("news", prefs.getString("saved_push_tag", null));
        assertEquals(7L, prefs.getLong("floating_trial_start", -1));
        assertFalse(prefs.contains("enable_javascript"));
        assertTrue(settings.isJavascriptEnabled());
        assertEquals("boat://home", settings.getHomepage());
    }
}
