package com.fenronia.browser.util;

import java.util.regex.Pattern;

/**
 * Web address pattern, the same one as {@link AppUtils#URL_PATTERN}.
 */
public class WebPatterns {

    public static final Pattern ADDRESS = AppUtils.URL_PATTERN;
}
