/*
 * Shows a static donate layout under a title bar that carries a themed icon, and finishes with
 * RESULT_OK when the bar's right button is clicked.
 */
package com.fenronia.browser;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.fenronia.browser.theme.Theme;

public class DonateActivity extends BaseBarActivity {

    private LinearLayout contentLayout;
    private Drawable icon;

    @Override
    public void initContent() {
        super.initContent();

        // setup title
        titleView.setText(R.string.donate);
        titleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        contentLayout = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.donate_view, null, false);
        // -1 and -2 are the MATCH_PARENT width and WRAP_CONTENT height values.
        content.addView(contentLayout, -1, -2);
    }

    @Override
    public void applyTheme(Theme resource) {
        super.applyTheme(resource);
        // The icon is read here; initContent uses it after the theme has been applied.
        icon = resource.getDrawable(R.drawable.ic_donate_logo);
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
        // The result is set before finish so the caller receives RESULT_OK.
        finishWithCode(RESULT_OK);
    }

    private void finishWithCode(int code) {
        setResult(code);
        finish();
    }

}
