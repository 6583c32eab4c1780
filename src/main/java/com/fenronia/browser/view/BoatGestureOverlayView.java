/*
 * Gesture overlay that takes no touches from normal view dispatch and only sees events another
 * component hands it through forwardTouchEvent.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BoatGestureOverlayView extends GestureOverlayView
{

    public BoatGestureOverlayView(Context context)
    {
        super(context);
    }

    public BoatGestureOverlayView(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
    }

    public BoatGestureOverlayView(Context context, AttributeSet attributeset, int i)
    {
        super(context, attributeset, i);
    }

    // Touches reach the overlay only through forwardTouchEvent.
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionevent)
    {
        // Returning false also reports the event as unconsumed, so other views can still handle
        // it.
        return false;
    }

    public void forwardTouchEvent(MotionEvent motionevent)
    {
        // Goes straight to GestureOverlayView's dispatch, bypassing the override above that drops
        // events.
        super.dispatchTouchEvent(motionevent);
    }
}
