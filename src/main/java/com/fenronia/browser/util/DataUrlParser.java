package com.fenronia.browser.util;

import java.net.MalformedURLException;

/**
 * Reads the header of a data: URL ("data:[mime][;charset=..][;base64],payload").
 */
public class DataUrlParser {

    private final String mimeType;

    public DataUrlParser(String url) throws MalformedURLException {
        if (!isDataUrl(url) || url.indexOf(',') < 0) {
            throw new MalformedURLException("not a data url: " + url);
        }
        String header = url.substring(5, url.indexOf(','));
        int semi = header.indexOf(';');
        String mime = (semi < 0 ? header : header.substring(0, semi)).trim();
        // RFC 2397: an empty media type means text/plain
        mimeType = mime.length() == 0 ? "text/plain" : mime;
    }

    public static boolean isDataUrl(String url) {
        return url != null && url.regionMatches(true, 0, "data:", 0, 5);
    }

    public String getMimeType() {
        return mimeType;
    }

    /** A data URL carries no file name, so one is made from the time. */
    public static String generateFileName() {
        return "data_" + System.currentTimeMillis();
    }
}
