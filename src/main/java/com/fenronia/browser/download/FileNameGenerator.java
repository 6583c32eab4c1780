package com.fenronia.browser.download;

import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names for downloaded files, from a Content-Disposition header or the URL.
 */
public class FileNameGenerator {

    private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile(
            "attachment\\s*;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * Returns the file name of an attachment header such as
     * {@code attachment; filename="a.pdf"}, or null when the header names none.
     */
    public static String parseContentDisposition(String contentDisposition) {
        if (contentDisposition == null) {
            return null;
        }
        Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
        return m.find() ? m.group(2) : null;
    }

    /**
     * The given name, else one guessed from the URL, header and type. An index above 0 is put
     * before the extension, so "a.pdf" with index 2 gives "a-2.pdf".
     */
    public static String guessFileName(String url, String contentDisposition, String mimeType,
            String fileName, int index) {
        String name = TextUtils.isEmpty(fileName)
                ? URLUtil.guessFileName(url, contentDisposition, mimeType) : fileName;
        if (index > 0) {
            int dot = name.lastIndexOf('.');
            name = dot > 0 ? name.substring(0, dot) + "-" + index + name.substring(dot)
                    : name + "-" + index;
        }
        return name;
    }
}
