/*
 * Uses animation progress rather than a scale: each frame passes the interpolated time (0 to 1
 * over 200 ms) to the PageFractionListener target, then asks it to lay out again and redraw.
 */
package com.fenronia.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

public class DFScaleAnimation extends ScaleAnimation
{
	private PageFractionListener target;

	public DFScaleAnimation(PageFractionListener target)
	{
		this();
		this.target = target;
		setDuration(200);
	}

	private DFScaleAnimation()
	{
		super(1.0f, 0.0f, 1.0f, 1.0f);
	}

	public DFScaleAnimation(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * The superclass is not called, so the 1→0 x-scale from the private constructor is never
	 * applied to the transformation.
	 */
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		target.setFraction(interpolatedTime);
		target.requestLayout();
		target.invalidate();
	}

}
