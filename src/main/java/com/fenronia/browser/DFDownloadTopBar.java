/*
 * Top toolbar for the download-history page that shows only a title: onFinishInflate hides both
 * buttons, and no listeners are set.
 */
package com.fenronia.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Top bar of download history page.
 */
public class DFDownloadTopBar extends DFToolBar {
	
	public DFDownloadTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
        // Uses the same background resource id as the bookmarks top bar.
        int id = BrowserUtils.resolveResource(getContext(), 2130837782);
        setBackgroundDrawable(getContext().getResources().getDrawable(id));
	}
	
	@Override
	protected void onFinishInflate() {
		getPrimaryButton().setVisibility(View.GONE);
		getSecondaryButton().setVisibility(View.GONE);
		getPrimaryText().setText(2131296341);
		super.onFinishInflate();
	}
}
