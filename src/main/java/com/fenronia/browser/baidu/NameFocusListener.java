package com.fenronia.browser.baidu;

import android.view.View;

import com.fenronia.browser.R;

/** Marks the file name as invalid when the focus leaves it. */
class NameFocusListener implements View.OnFocusChangeListener {

    private final BaiduYidiskActivity activity;

    NameFocusListener(BaiduYidiskActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && !activity.isFileNameValid()) {
            activity.showNameError(R.string.name_invalid);
        }
    }
}
