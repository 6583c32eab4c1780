/*
 * Top toolbar for the bookmarks page, built on DFToolBar, with normal, select, empty and edit
 * layouts. The constructor creates five listeners once. Each show method applies a ToolBarButton
 * layout and rebinds the buttons, except showEmpty, which leaves the listeners from the previous
 * state bound.
 */
package com.fenronia.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * Bookmarks top bar.
 */
public class DFBookmarksTopBar extends DFToolBar {	

	private View.OnClickListener leftClickListener;
	private View.OnClickListener rightClickListener;
	private View.OnClickListener secondaryClickListener;
    
    private View.OnClickListener editLeftClickListener;
    private View.OnClickListener editRightClickListener;
	
	public DFBookmarksTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
        leftClickListener = new BookmarksTopLeftListener(this);
        rightClickListener = new BookmarksTopRightListener(this);
        secondaryClickListener = new BookmarksTopSecondaryListener(this);
        editLeftClickListener = new BookmarksTopEditLeftListener(this);
        editRightClickListener = new BookmarksTopEditRightListener(this);

        int id = BrowserUtils.resolveResource(getContext(), 2130837782);
        setBackgroundDrawable(getContext().getResources().getDrawable(id));
	}
	
	@Override
	protected void onFinishInflate() {
		// By default, the top bar is the normal mode
		getPrimaryButton().setVisibility(View.GONE);
		Button btn = getSecondaryButton();
		btn.setText(2131296639);
		btn.setOnClickListener(secondaryClickListener);
		getPrimaryText().setText(2131296338);
		
		super.onFinishInflate();
	}
		
	/*
	 * Show normal state.
	 */
	public final void showNormal() {
		ToolBarButton btn = new ToolBarButton(SlideDirection.HOLD_GROUND, 
				0, 2131296639, 2131296259);
		applyState(btn);
		// Re-enables the secondary button, which setSecondaryButtonEnabled may have disabled, and
		// restores its default listener on the right.
		getSecondaryButton().setEnabled(true);
        setRightClickListener(secondaryClickListener);
	}

	/*
	 * Show select state.
	 */
	public final void showSelect() {
		ToolBarButton btn = new ToolBarButton(SlideDirection.RIGHT_TO_LEFT, 
				2131296269, 2131296537, 2131296536);
		applyState(btn);
        setLeftClickListener(leftClickListener);
        setRightClickListener(rightClickListener);
	}

	/*
	 * Show empty state.
	 */
	public final void showEmpty() {
		ToolBarButton btn = new ToolBarButton(SlideDirection.LEFT_TO_RIGHT, 
				0, 0, 2131296259);
		applyState(btn);
	}

	/*
	 * Show edit state.
	 */
	public final void showEdit() {
		ToolBarButton btn = new ToolBarButton(SlideDirection.HOLD_GROUND, 
				2131296269, 2131296537, 2131296304);
		applyState(btn);
        setLeftClickListener(editLeftClickListener);
        setRightClickListener(editRightClickListener);
	}

	/*
	 * Set the enable/disable status of second button.
	 */
	public final void setSecondaryButtonEnabled(boolean enabled) {
		Button btn = this.getSecondaryButton();
		// The null check makes calls that come before the button exists do nothing.
		if (btn != null) {
			btn.setEnabled(enabled);
		}
	}
}
