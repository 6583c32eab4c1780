/*
 * A FrameLayout that catches exceptions thrown during window visibility dispatch, touch dispatch
 * and view removal, prints the stack trace and carries on. A touch whose dispatch throws is
 * reported as handled. recomputeViewAttributes is passed through the hosting Activity's
 * runOnUiThread, so the context must be an Activity; a failed cast is caught as well.
 */
package com.fenronia.browser.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

// Swallows exceptions thrown by the framework while dispatching to child views
public class MyCustomView extends FrameLayout {
	public MyCustomView(Context context) {
		super(context);
	}

	public MyCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyCustomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void dispatchWindowVisibilityChanged(int visibility) {
		try {
			super.dispatchWindowVisibilityChanged(visibility);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Stays true when super throws, so a failed touch counts as consumed.
		boolean re = true;
		try {
			re = super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return re;
	}

	@Override
	public void removeView(View view) {
		try {
			super.removeView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void recomputeViewAttributes(final View child) {
		// runOnUiThread runs the call at once on the UI thread, and posts it there from any other
		// thread.
		try {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					superRecomputeViewAttributes(child);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void superRecomputeViewAttributes(View child) {
		super.recomputeViewAttributes(child);
	}
}
