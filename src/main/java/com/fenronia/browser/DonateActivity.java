package com.fenronia.browser;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.fenronia.browser.theme.Theme;

public class DonateActivity extends BaseActivity {

    private LinearLayout contentLayout;
    private Drawable icon;

    @Override
    public void setupViews() {
        super.setupViews();

        // setup title
        titleView.setText(R.string.donate);
        iconView.setImageDrawable(icon);

        // Inflated without a parent and added with width -1 (match parent) and height -2 (wrap
        // content).
        contentLayout = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.donate_view, null, false);
        contentFrame.addView(contentLayout, -1, -2);
    }

    @Override
    public void applyTheme(Theme resource) {
        super.applyTheme(resource);
        // The icon is read here; setupViews uses it, so it is null there if the theme has not been
        // applied first.
        icon = resource.a(R.drawable.ic_donate_logo);
    }

    @Override
    public void onRightButtonClicked() {
        super.onRightButtonClicked();
        finishWithCode(RESULT_OK);
    }

    private void finishWithCode(int code) {
        setResult(code);
        finish();
    }

}
