package com.fenronia.browser.gesture;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BoatGestureOverlayView extends GestureOverlayView {
    // On by default, as over the page; the create screen turns it off to draw on the overlay itself.
    private boolean backgroundView = true;
	private boolean viewTouched;

    public BoatGestureOverlayView(Context context) {
        super(context);
    }

    public BoatGestureOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoatGestureOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIsBackgroundView(boolean bgView) {
        backgroundView = bgView;
    }
    
    /**
     * Returns whether the view was touched.
     *
     * @return True if view was touched, false otherwise
     */
	public boolean isViewTouched() {
		return viewTouched;
	}
	
	public void setViewTouched(boolean touched) {
		viewTouched = touched;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch counts, including ones that draw nothing; the activity reads this to tell
		// whether an edited gesture was changed.
		viewTouched = true;
		return super.onTouchEvent(event);
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A background overlay refuses every event, so touches pass to views behind it;
        // forwardTouchEvent is the only way to feed it then.
        if (backgroundView) {
            return false;
        }
        boolean value = super.dispatchTouchEvent(ev);
        // Runs after the overlay has handled the event so the dot is added to the path of the
        // gesture just started.
        addTouchDot(ev);
        return value;
    }

    /**
     * Dispatches a touch event to the overlay, ignoring the background flag.
     */
    public void forwardTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        addTouchDot(ev);
    }

    /**
     * A tap alone draws no stroke, so a filled circle of half the stroke width marks the
     * touch-down point.
     */
    private void addTouchDot(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            getGesturePath().addCircle(ev.getX(), ev.getY(),
                    getGestureStrokeWidth() / 2, Path.Direction.CW);
        }
    }
}
