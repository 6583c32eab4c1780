/*
 * Bottom toolbar for the bookmarks page, built on DFToolBar, that switches between add, edit and
 * select layouts. The constructor creates three click listeners once. Each show method applies a
 * ToolBarButton layout and rebinds the left and/or right button to one of those same instances.
 */
package com.fenronia.browser;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * Bookmarks bottom bar.
 */
public class DFBookmarksBottomBar extends DFToolBar {
	
	private View.OnClickListener leftClickListener;
	private View.OnClickListener rightClickListener;
	private View.OnClickListener editClickListener;

	
	public DFBookmarksBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
        leftClickListener = new BottomBarLeftListener(this);
        rightClickListener = new BottomBarRightListener(this);
        editClickListener = new BottomBarEditListener(this);
        int id = BrowserUtils.resolveResource(getContext(), 2130837531);
        setBackgroundDrawable(getContext().getResources().getDrawable(id));
	}
	
	@Override
	protected void onFinishInflate() {
		// Texts and listeners are set before super.onFinishInflate, so the bar first appears in
		// the same layout and wiring that showEditState applies.
		getPrimaryButton().setText(2131296536);
		setLeftClickListener(leftClickListener);
		getSecondaryButton().setText(2131296537);
		setRightClickListener(editClickListener);
		getPrimaryText().setVisibility(View.GONE);
		
		super.onFinishInflate();
	}
	
	/*
	 * Show add state.
	 */
	public final void showAddState() {
		// Only the right button is rebound here, to rightClickListener; the left listener keeps
		// whatever was set before.
		ToolBarButton btn = new ToolBarButton(
				SlideDirection.HOLD_GROUND, 0, 2131296537, 0);
		applyState(btn);
        setRightClickListener(rightClickListener);
	}
	
	/*
	 * Show edit state.
	 */
	public final void showEditState() {
		ToolBarButton btn = new ToolBarButton(
				SlideDirection.HOLD_GROUND, 2131296536, 2131296537, 0);
		applyState(btn);
        setLeftClickListener(leftClickListener);
        setRightClickListener(editClickListener);
	}
	
	/*
	 * Show select state.
	 */
	public final void showSelectState() {
		ToolBarButton btn = new ToolBarButton(
				SlideDirection.LEFT_TO_RIGHT, 0, 2131296537, 0);
		applyState(btn);
        setRightClickListener(rightClickListener);
	}
	
	/*
	 * Disable primary button.
	 */
	public final void disablePrimaryButton() {
		Button btn = getPrimaryButton();
		if (btn != null) {
			btn.setEnabled(false);
			// Integer.MAX_VALUE read as an ARGB colour is 0x7FFFFFFF, a half-transparent white, so
			// a disabled button looks dimmed next to the opaque white set by enablePrimaryButton.
			btn.setTextColor(Integer.MAX_VALUE);
		}
	}
	
	/*
	 * Enable primary button.
	 */
	public final void enablePrimaryButton() {
		Button btn = getPrimaryButton();
		if (btn != null) {
			btn.setEnabled(true);
			btn.setTextColor(Color.WHITE);
		}
	}
}
