/*
 * Closes the activity's popup dialog through dismissPopupDialog(null) when its button is clicked,
 * and does nothing else.
 */
package com.fenronia.browser.baidu;

import android.view.View;

/** The backup dialog's cancel button. */
class PopupCancelListener implements View.OnClickListener {

    private final BaiduYidiskActivity activity;

    PopupCancelListener(BaiduYidiskActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dismissPopupDialog(null);
    }
}
