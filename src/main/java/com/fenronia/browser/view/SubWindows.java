/*
 * The header of the sub-window gallery. It shows the page title, its URL and a row of page dots,
 * and colours the text from the current theme. onFinishInflate binds the child views and applies
 * the colours. refresh applies the colours again and reloads the dot images after a theme change.
 * updatePage redraws the dots for a given page and count.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenronia.browser.R;
import com.fenronia.browser.theme.ThemeManager;

public class SubWindows extends LinearLayout {

    private PageIndicatorView pageIndicator;
    private TextView titleView;
    private TextView urlView;
    private String defaultTitle;

    public SubWindows(Context context) {
        this(context, null);
    }

    public SubWindows(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The fallback title is read once here and used whenever a title is empty.
        defaultTitle = getContext().getString(R.string.gallery_default_title);
        pageIndicator = (PageIndicatorView) findViewById(R.id.page_no);
        titleView = (TextView) findViewById(R.id.gallery_title);
        urlView = (TextView) findViewById(R.id.gallery_url);

        applyColors();
    }

    private void applyColors() {
        ThemeManager tm = ThemeManager.getInstance();
        titleView.setTextColor(tm.getColor2(R.color.cl_browser_subwindow_gallery_title));
        urlView.setTextColor(tm.getColor2(R.color.cl_browser_subwindow_gallery_url));
    }

    public void refresh() {
        applyColors();
        // Reloading only replaces the shared dot images. The visible dots change on the next
        // updatePage call.
        pageIndicator.loadIndicators();
    }

    public void setTitleAndUrl(String title, String url) {
        // A null or empty title shows the default title instead. The URL is shown exactly as
        // given.
        if (TextUtils.isEmpty(title)) {
            title = defaultTitle;
        }
        titleView.setText(title);
        urlView.setText(url);
    }

    public void updatePage(int index, int total) {
        pageIndicator.drawIndicators(index, total);
    }    
}
