/*
 * Bottom toolbar for the download-history page, built on DFToolBar, with two buttons. The
 * constructor creates its listeners, and onFinishInflate binds them with the button texts before
 * super.onFinishInflate and hides the title text.
 */
package com.fenronia.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Bottom bar of Download history.
 */
public class DFDownloadBottomBar extends DFToolBar {
	private View.OnClickListener leftClickListener;
	private View.OnClickListener rightClickListener;
	
	public DFDownloadBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
        leftClickListener = new DownloadLeftListener(this);
        rightClickListener = new DownloadRightListener(this);
        // Uses the same background resource id as the bookmarks bottom bar.
        int id = BrowserUtils.resolveResource(getContext(), 2130837531);
        setBackgroundDrawable(getContext().getResources().getDrawable(id));
	}
	
	@Override
	protected void onFinishInflate() {
		getPrimaryButton().setText(2131296594);
		setLeftClickListener(leftClickListener);
		getSecondaryButton().setText(2131296537);
		setRightClickListener(rightClickListener);
		getPrimaryText().setVisibility(View.GONE);
		
		super.onFinishInflate();
	}
}
