package com.fenronia.browser.search;

import android.content.Context;

public class SearchEngines {

    public static SearchEngine create(Context context, String name) {
        return new SearchEngine(name);
    }
}
