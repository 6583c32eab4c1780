package com.fenronia.browser.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * URL checks and clean-up for typed input and loaded pages. Internal pages use the boat: and
 * about: schemes; boat://home and about:home are the home page.
 */
public class UrlUtils {

    /** Input that starts with a scheme the browser opens as it is. */
    public static final Pattern SCHEME_PATTERN = Pattern.compile(
            "(?i)(?:(?:https?|ftp|file|content|boat)://|(?:about|javascript|data|mailto|tel|market|geo):).*",
            Pattern.DOTALL);

    public static boolean isLocalFile(String url) {
        return url != null && url.regionMatches(true, 0, "file://", 0, 7);
    }

    /**
     * Files inside the app's assets and data folder load as file URLs; other local files go
     * through the local file provider.
     */
    public static boolean isExcludedFromProvider(String url) {
        return url != null && (url.startsWith("file:///android_asset/")
                || url.startsWith("file:///android_res/")
                || url.startsWith("file:///data/data/com.fenronia.browser/"));
    }

    /** Anything that is not a plain web page (http or https). */
    public static boolean isSpecialUrl(String url) {
        return TextUtils.isEmpty(url) || !(url.regionMatches(true, 0, "http://", 0, 7)
                || url.regionMatches(true, 0, "https://", 0, 8));
    }

    public static boolean isInternalUrl(String url) {
        return url != null && (url.regionMatches(true, 0, "boat:", 0, 5)
                || url.regionMatches(true, 0, "about:", 0, 6));
    }

    public static boolean isBlankUrl(String url) {
        return TextUtils.isEmpty(url) || "about:blank".equalsIgnoreCase(url);
    }

    public static boolean isHomeUrl(String url) {
        return "boat://home".equalsIgnoreCase(url) || "about:home".equalsIgnoreCase(url);
    }

    public static boolean isHomeViewUrl(String url) {
        return isHomeUrl(url);
    }

    /**
     * Turns full-width characters that an input method may give (letters, digits, dots, the
     * ideographic full stop and space) into their plain forms.
     */
    public static String normalizeInput(String input) {
        if (input == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c >= '\uFF01' && c <= '\uFF5E') {
                c = (char) (c - 0xFEE0);
            } else if (c == '\u3002') {
                c = '.';
            } else if (c == '\u3000') {
                c = ' ';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Gives a typed address a scheme: the scheme it has (lower-cased, with a missing "//"
     * after http/https put back), or https:// when secure is set, else http://.
     */
    public static String formatUrl(String url, boolean secure) {
        if (url == null) {
            return null;
        }
        String s = url.trim();
        int colon = s.indexOf(':');
        if (colon > 0 && s.substring(0, colon).matches("[a-zA-Z][a-zA-Z0-9+.\\-]*")
                && !s.substring(colon + 1).matches("\\d+(?:[/?#].*)?")) {
            String scheme = s.substring(0, colon).toLowerCase();
            String rest = s.substring(colon + 1);
            if ((scheme.equals("http") || scheme.equals("https")) && !rest.startsWith("//")) {
                rest = "//" + (rest.startsWith("/") ? rest.substring(1) : rest);
            }
            return scheme + ":" + rest;
        }
        return s.length() == 0 ? s : (secure ? "https://" : "http://") + s;
    }
}
