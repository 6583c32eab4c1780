package com.fenronia.browser.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import com.fenronia.browser.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void typedAddressesGetTheirScheme() {
        assertEquals("http://example.com", AppUtils.fixUrl(" example.com "));
        assertEquals("http://localhost:8080/a", AppUtils.fixUrl("localhost:8080/a"));
        assertEquals("https://example.com/x", AppUtils.fixUrl("HTTPS:/example.com/x"));
        assertEquals("http://example.com", AppUtils.fixUrl("http:example.com"));
        assertEquals("about:blank", AppUtils.fixUrl("about:blank"));
        assertEquals("example.com", AppUtils.getHost("http://example.com/path?q=1"));
    }

    @Test
    public void searchInputIsToldFromAddresses() {
        // full-width letters and the ideographic full stop typed by an input method
        assertEquals("www.a.com", UrlUtils.normalizeInput("ｗｗｗ。ａ.com"));
        assertTrue(UrlUtils.SCHEME_PATTERN.matcher("javascript:void(0)").matches());
        assertTrue(AppUtils.isSpecialUrl("boat://home"));
        assertFalse(AppUtils.isSpecialUrl("https://a.com"));
        assertTrue(UrlUtils.isHomeUrl("about:home"));
        assertTrue(UrlUtils.isExcludedFromProvider("file:///android_asset/a.html"));
    }

    @Test
    public void fileNamesAndTypes() throws Exception {
        assertEquals("gz", AppUtils.getFileExtension("a.tar.gz"));
        assertEquals("", AppUtils.getFileExtension("dir.d/readme"));
        assertTrue(AppUtils.isExtensionChanged("a.mp3", "a.txt"));
        assertFalse(AppUtils.isExtensionChanged("a.MP3", "b.mp3"));
        assertFalse(AppUtils.isValidFileName("a/b"));
        assertFalse(AppUtils.isValidFileName(".."));
        assertTrue(AppUtils.isValidFileName("report 1.pdf"));
        assertEquals("image/png", MimeTypes.getMimeType("PNG"));
        assertNull(MimeTypeUtils.getMimeTypeFromExtension(""));
        assertEquals("text/plain", new DataUrlParser("data:;base64,QQ==").getMimeType());
        assertEquals("image/gif", new DataUrlParser("data:image/gif;base64,R0").getMimeType());
        try {
            new DataUrlParser("data:no-comma");
            throw new AssertionError("accepted a data url without payload");
        } catch (MalformedURLException expected) {
        }
    }

    @Test
    public void onlineConfigFallsBackToDefaults() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(7, Analytics.getConfigInt(ctx, "admob_banner_prob", 7));
        ctx.getSharedPreferences("mobclick_online_config", 0).edit()
                .putString("admob_banner_prob", "30").putString("bad", "x").commit();
        assertEquals(30, Analytics.getConfigInt(ctx, "admob_banner_prob", 7));
        assertEquals(7, Analytics.getConfigInt(ctx, "bad", 7));
        assertTrue(AppUtils.isBannerProbEnabled(ctx));
    }

    @Test
    public void aLocalFileLoadsThroughTheProvider() throws Exception {
        File file = File.createTempFile("page", ".html");
        Files.write(file.toPath(), "<p>local</p>".getBytes("UTF-8"));
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        activity.loadUrl(activity.getCurrentTab(), "file://" + file.getAbsolutePath());

        String loaded = shadowOf(activity.getCurrentWebView()).getLastLoadedUrl();
        assertEquals("content://com.fenronia.browser.localfileprovider" + file.getAbsolutePath(), loaded);
        Scanner in = new Scanner(activity.getContentResolver().openInputStream(Uri.parse(loaded)), "UTF-8");
        assertEquals("<p>local</p>", in.nextLine());
    }
}
