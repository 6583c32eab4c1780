/*
 * Catches Back before the input method can use it, but only while a search dialog is attached and
 * that dialog reports no web content. It turns one complete press and release into a call to the
 * dialog's onBackPressed. All other keys, and Back in other states, go through normal dispatch.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class SearchBar extends LinearLayout {
    private TitleBarDialog searchDialog;
    
    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public SearchBar(Context context) {
        super(context);
    }
    
    public void setSearchDialog(TitleBarDialog dialog) {
        searchDialog = dialog;

    }
    
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        if (searchDialog != null && !searchDialog.hasWebContent()
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            KeyEvent.DispatcherState state = getKeyDispatcherState();
            if (state != null) {
                final int action = event.getAction();
                if (action == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    // Tracking starts only on the first down, not on repeats. The later up then
                    // counts only if it belongs to that same press.
                    state.startTracking(event, this);
                    return true;
                } else if (action == KeyEvent.ACTION_UP
                        && !event.isCanceled() && state.isTracking(event)) {
                    searchDialog.onBackPressed();
                    return true;
                }
            }
        }
        
        return super.dispatchKeyEventPreIme(event);
    }
}
