/*
 * Uses ScaleAnimation only as a timer: each frame's interpolated time is handed to a ScaleTarget,
 * which takes the value and then relays out and redraws itself.
 */
package com.fenronia.browser.view;

import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

public class ProgressScaleAnimation extends ScaleAnimation {

	private ScaleTarget target;
	public interface ScaleTarget {
		public void setInterpolate(float interpolate);
		public void requestLayout();
		public void invalidate();
	}
	
	public ProgressScaleAnimation(float toXScale, ScaleTarget target, int duration) {
		this(1.0f, toXScale, 1.0f, 1.0f);
		this.target = target;
		setDuration(duration);
	}
	
	public ProgressScaleAnimation(float fromX, float toX, float fromY, float toY) {
		super(fromX, toX, fromY, toY);
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// super is not called, so the Transformation stays unchanged and the view itself is never
		// scaled.
		target.setInterpolate(interpolatedTime);
		target.requestLayout();
		target.invalidate();
	}
}
