package com.fenronia.browser.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;

import android.os.Bundle;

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
        assertTrue(WebPatterns.ADDRESS.matcher("www.a.com").matches());
        assertFalse(WebPatterns.ADDRESS.matcher("two words").matches());
        assertTrue(UrlUtils.SCHEME_PATTERN.matcher("javascript:void(0)").matches());
        assertTrue(AppUtils.isSpecialUrl("boat://home"));
        assertFalse(AppUtils.isSpecialUrl("https://a.com"));
        assertTrue(UrlUtils.isHomeUrl("about:home"));
        assertTrue(UrlUtils.isExcludedFromProvider("file:///android_asset/a.html"));
        assertFalse(UrlUtils.isExcludedFromProvider("file:///sdcard/a.html"));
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
    public void httpRequestSendsParamsAndReadsTheBody() throws Exception {
        final ServerSocket server = new ServerSocket(0);
        final String[] requestLine = new String[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < 2; i++) {
                        Socket s = server.accept();
                        InputStream in = s.getInputStream();
                        StringBuilder sb = new StringBuilder();
                        while (!sb.toString().endsWith("\r\n\r\n")) {
                            sb.append((char) in.read());
                        }
                        if (i == 0) {
                            requestLine[0] = sb.substring(0, sb.indexOf("\r\n"));
                        }
                        String body = i == 0 ? "[]" : "";
                        OutputStream out = s.getOutputStream();
                        out.write(((i == 0 ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found")
                                + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes("UTF-8"));
                        s.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
        String base = "http://localhost:" + server.getLocalPort() + "/theme";
        Bundle params = new Bundle();
        params.putString("package", "a b");
        assertEquals("[]", HttpUtils.request(base, "GET", params));
        assertEquals("GET /theme?package=a%20b HTTP/1.1", requestLine[0]);
        assertNull(HttpUtils.request(base, "GET", null));
        t.join(5000);
        server.close();
    }
}
