/*
 * Base dialog for the browser's popups, with a tiled background from the theme and a show that
 * prints and drops any exception instead of throwing it.
 */
package com.fenronia.browser.widget;

import android.app.Dialog;
import android.content.Context;

import com.fenronia.browser.R;
import com.fenronia.browser.theme.ThemeManager;

public class BrowserDialog extends Dialog {
    public BrowserDialog(Context context, int theme) {
        super(context, theme);
    }
    
    @Override public void show() {
        try{
            super.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public void applyTheme()
    {
        ThemeManager themeManager = ThemeManager.getInstance();
        // Reads the current theme on each call, so calling it again after a theme change refreshes
        // the background.
        getWindow().setBackgroundDrawable(ThemeManager.enableTiling(themeManager.getDrawable2(R.drawable.bg_browser_popup_dialog)));
    }
}
