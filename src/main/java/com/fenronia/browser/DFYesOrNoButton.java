/*
 * An image-based on/off switch: the view's own image is the track, and onDraw paints a knob bitmap
 * over it at one of two x offsets, or at dragOffset while dragging is set. onFinishInflate must
 * run before drawing, because it loads the knob, works out the "on" offset and starts the switch
 * checked. A touch release calls toggle, which starts a 200 ms linear SwitchAnimation aimed at the
 * opposite state and wired to the shared animationListener. setEnabledState swaps the track and
 * knob for their disabled images, and while disabled, touches and toggle do nothing.
 */
package com.fenronia.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;

public class DFYesOrNoButton extends ImageView  {
    
    private boolean enabled = true;
    /**
     * While true, onDraw places the knob at dragOffset rather than at a checked or unchecked
     * position, and toggle returns without animating.
     */
    boolean dragging = false;
    float dragOffset;
    private Paint paint;
    private Bitmap knobBitmap;
    /**
     * The knob's x when checked. It is set in onFinishInflate to the track width minus the knob
     * width, so the knob sits flush right: a 100 px track with a 40 px knob gives 60.
     */
    int onOffset;
    int offOffset = 0;
    boolean checked;
    OnToggleListener listener;
    /**
     * A single listener instance is attached to every toggle animation.
     */
    private Animation.AnimationListener animationListener = new SwitchAnimationListener(this);
    private Interpolator interpolator;

    
    /**
     * Constructor.
     * @param context The current context
     * @param attrs The attribute set defined in XML
     */
    public DFYesOrNoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * @param context The current context
     * @param attrs The attribute set defined in XML
     * @param defStyle The currently selected style
     */
    public DFYesOrNoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onFinishInflate()
     */
    @Override
    protected void onFinishInflate() {
        setImageResource(R.drawable.df_background_mask);
        paint = new Paint();
        knobBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.df_slider_knob);

        // Both images are loaded as drawables only to read their intrinsic widths for onOffset.
        Drawable track = getContext().getResources().getDrawable(R.drawable.df_background_mask);
        Drawable knob = getContext().getResources().getDrawable(R.drawable.df_slider_knob);
        this.onOffset = track.getIntrinsicWidth() - knob.getIntrinsicWidth();

        // A freshly inflated switch starts checked, so it first draws with the knob at onOffset.
        this.checked = true;
        interpolator = AnimationUtils.loadInterpolator(getContext(),
                android.R.anim.linear_interpolator);
        super.onFinishInflate();
    }
    
    /**
     * Sets the state directly, with no animation and no listener call; postInvalidate schedules
     * the redraw.
     */
    public final void setChecked(Boolean checked) {
        this.checked = checked;
        postInvalidate();
    }
    
    public final void setEnabledState(Boolean enabled) {
        // The drawables are decoded again only when the enabled state actually changes.
        if (enabled != this.enabled) {
            this.enabled = enabled;
            if (this.enabled) {
                this.setImageResource(R.drawable.df_background_mask);
                knobBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.df_slider_knob);
            } else {
                this.setImageResource(R.drawable.df_background_mask_disabled);
                knobBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.df_slider_knob_disabled);
            }
        }
    }

    /**
     * Set the listener for the switch
     * @param listener The listener
     */
    public final void setListener(OnToggleListener listener) {
        this.listener = listener;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Render the base
        super.onDraw(canvas);
        
        // Render the knob
        if (knobBitmap != null) {
            // Dragging takes precedence over the checked state when choosing the knob position.
            if (dragging) {
                canvas.drawBitmap(knobBitmap, dragOffset, 0, this.paint);
            } else if (checked) {
                canvas.drawBitmap(knobBitmap, onOffset, 0, this.paint);
            } else {
                canvas.drawBitmap(knobBitmap, offOffset, 0, this.paint);
            }
        }
    }
    
    /**
     * Capture touch events
     */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch event is consumed, even while disabled. Only ACTION_UP acts, so any tap that
		// ends on the view toggles it.
		if (enabled) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            	toggle();
            	break;
            }
		}
        return true;
	}
    
    /**
     * Toggle the switch
     */
    public final void toggle() {
        if (!enabled || dragging) {
            return;
        }
    	
		// toggle does not assign checked itself; it passes the negated value to the animation.
		SwitchAnimation anim = new SwitchAnimation(this, !this.checked);
		anim.setDuration(200);
		anim.setAnimationListener(animationListener);
		anim.setInterpolator(this.interpolator);
		this.startAnimation(anim);
    }
}
