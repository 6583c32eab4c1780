/*
 * Draws an on/off switch as an ImageView. The track image is one of four drawables, chosen by the
 * enabled and checked flags, and a cover bitmap is painted on top at a horizontal offset. A tap on
 * an enabled button that has a listener runs a 200 ms animation sliding the cover between 0 and
 * checkedOffset; checked flips and the listener is told only when the slide ends. Drawables come
 * from the current theme or the app's resources, and the view tag records their source so they
 * reload only when the source changes.
 */
package com.fenronia.browser.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.fenronia.browser.R;
import com.fenronia.browser.theme.Theme;
import com.fenronia.browser.theme.ThemeManager;

public class YesOrNoButton extends ImageView {

    public interface OnStatusChangedListener {
        void onStatusChanged(View view, Boolean status);
    }

    /**
     * Moves the cover toward the target state, setting currentOffset and redrawing on each frame;
     * with checkedOffset 35 and interpolated time 0.4, turning on draws at 14 and turning off at
     * 21.
     */
    private class ToggleAnimation extends Animation {

        private boolean targetState;

        public ToggleAnimation(boolean targetState) {
            this.targetState = targetState;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (targetState) {
                currentOffset = (int) (checkedOffset * interpolatedTime);
            } else {
                currentOffset = (int) (checkedOffset * (1 - interpolatedTime));
            }
            invalidate();
        }

        public boolean getTargetState() {
            return targetState;
        }
    }

    private Bitmap coverBitmap;
    private Drawable onDrawable;
    private Drawable offDrawable;
    private Drawable disabledOnDrawable;
    private Drawable disabledOffDrawable;
    private boolean checked;
    /**
     * Starts false, so a new button ignores taps and draws no cover until setYesNoEnabled(true).
     */
    private boolean enabled;
    private boolean useDefaultTheme;
    private Paint paint;
    /**
     * True from animation start to end; updateImage and toggle do nothing while it is set, so the
     * image cannot change mid-slide.
     */
    private boolean animating = false;
    private int checkedOffset;
    private int currentOffset;
    private Interpolator interpolator;
    private OnStatusChangedListener listener;
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            animating = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;
            ToggleAnimation a = (ToggleAnimation) animation;
            // A tap changes checked only here, after animating is cleared, so the updateImage call
            // below is not skipped.
            checked = a.getTargetState();
            if (listener != null) {
                listener.onStatusChanged(YesOrNoButton.this, a.getTargetState());
                updateImage();
            }
        }
    };

    public YesOrNoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YesOrNoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YesOrNoButton(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        // Only onFinishInflate calls initPaint in this class, so a button built in code must call
        // it before drawing or toggling.
        initPaint();
        super.onFinishInflate();
    }
    

	/**
	 * Reloads the drawables that match the current enabled state for the given theme; each load
	 * method skips the work when the tag shows the same source is already loaded.
	 */
	public void applyTheme(Theme theme) {
		if (enabled) {
			if (useDefaultTheme) {
				loadDefaultDrawables();
			} else {
				loadThemeDrawables(theme);
			}
		} else {
			if (useDefaultTheme) {
				loadDisabledDefaultDrawables();
			} else {
				loadDisabledThemeDrawables(theme);
			}
		}

		updateImage();
	}

	private void loadThemeDrawables(Theme theme) {
		if (onDrawable == null
				|| ThemeManager.differsFrom(theme, getTag())) {
			onDrawable = theme
					.getDrawable(R.drawable.bt_preference_content_item_onoff_on);
			offDrawable = theme
					.getDrawable(R.drawable.bt_preference_content_item_onoff_off);

			Drawable coverDrawable = theme.getDrawable(R.drawable.bt_preference_content_item_onoff_cover);
			if (coverDrawable instanceof BitmapDrawable) {
				coverBitmap = ((BitmapDrawable) coverDrawable).getBitmap();
			}

			// The cover travels 35% of the track width, so an on drawable 100 px wide gives
			// checkedOffset 35. currentOffset is set to that end, so it already has a value before
			// any animation.
			checkedOffset = (int) (onDrawable.getIntrinsicWidth() * 0.35f);
			currentOffset = checkedOffset;
			
			// Clearing the disabled pair makes it reload for this theme on the next switch to
			// disabled.
			disabledOnDrawable = null;
			setTag(theme.getPackageName());
		}
	}

	private void loadDefaultDrawables() {
		Resources res = getContext().getResources();
		if (onDrawable == null
				|| !"".equals(getTag())) {
			onDrawable = res.getDrawable(R.drawable.bt_preference_content_item_onoff_on);
			offDrawable = res.getDrawable(R.drawable.bt_preference_content_item_onoff_off);

			Drawable coverDrawable = res
					.getDrawable(R.drawable.bt_preference_content_item_onoff_cover);
			if (coverDrawable instanceof BitmapDrawable) {
				coverBitmap = ((BitmapDrawable) coverDrawable).getBitmap();
			}

			checkedOffset = (int) (onDrawable.getIntrinsicWidth() * 0.35f);
			currentOffset = checkedOffset;
			setTag("");
		}
	}
	
	private void loadDisabledThemeDrawables(Theme theme) {
		if (disabledOnDrawable == null
				|| ThemeManager.differsFrom(theme, getTag())) {
			disabledOnDrawable = theme
					.getDrawable(R.drawable.bt_preference_content_item_onoff_on_dis);
			disabledOffDrawable = theme
					.getDrawable(R.drawable.bt_preference_content_item_onoff_off_dis);
			
			// The disabled drawables share the tag with the enabled ones, so the enabled pair is
			// dropped and reloaded when the enabled state switches.
			onDrawable = null;
			setTag(theme.getPackageName());
		}
	}

	private void loadDisabledDefaultDrawables() {
		Resources res = getContext().getResources();
		if (disabledOnDrawable == null
				|| !"".equals(getTag())) {
			disabledOnDrawable = res
					.getDrawable(R.drawable.bt_preference_content_item_onoff_on_dis);
			disabledOffDrawable = res
					.getDrawable(R.drawable.bt_preference_content_item_onoff_off_dis);

			setTag("");
		}
	}

    public void initPaint() {
        paint = new Paint();
        interpolator = AnimationUtils.loadInterpolator(getContext(), android.R.anim.accelerate_interpolator);
    }

    public void setStatus(Boolean checked) {
        // Sets the state directly, with no animation and no listener call; an equal value does
        // nothing.
        if (checked != this.checked) {
            this.checked = checked;
            updateImage();
        }
    }

    public void setUseDefaultTheme(boolean useDefault) {
        useDefaultTheme = useDefault;
    }

    public void setYesNoEnabled(Boolean enabled) {
        // Only a real change reloads drawables; the set loaded matches the new state and comes
        // from the current theme or the default resources.
        if (enabled != this.enabled) {
            this.enabled = enabled;

            if (this.enabled) {
				if (useDefaultTheme) {
					loadDefaultDrawables();
				} else {
					loadThemeDrawables(ThemeManager.getInstance()
							.getCurrentTheme());
				}
			} else {
				if (useDefaultTheme) {
					loadDisabledDefaultDrawables();
				} else {
					loadDisabledThemeDrawables(ThemeManager.getInstance()
							.getCurrentTheme());
				}
			}
			updateImage();
		}
	}

	private void updateImage() {
        // Skipped while sliding; the end of the animation calls it again once checked holds its
        // new value.
        if (animating) {
            return;
        }
        
        Drawable toDraw = null;
        if (this.enabled) {
	        if (this.checked) {
	            toDraw = onDrawable;
	        } else {
	            toDraw = offDrawable;
	        }
        }
        else {
	        if (this.checked) {
	        	toDraw = disabledOnDrawable;
	        } else {
	        	toDraw = disabledOffDrawable;
	        }
        }
        setImageDrawable(toDraw);
    }

    public void setYesOrNoListener(OnStatusChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The cover is drawn only while enabled; disabled drawables show on their own.
        if (this.enabled) {
	        if (animating) {
	            canvas.drawBitmap(coverBitmap, currentOffset, 0, paint);
	            return;
	        }
	        if (checked) {
	            canvas.drawBitmap(coverBitmap, checkedOffset, 0, paint);
	        } else {
	            canvas.drawBitmap(coverBitmap, 0, 0, paint);
	        }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // Without a listener, or while disabled, the view behaves as a plain ImageView; otherwise
        // it consumes every event of the gesture and toggles on ACTION_UP.
        if (this.enabled && listener != null) {
            result = true;
            switch(event.getAction()) {
                case MotionEvent.ACTION_UP:
                   toggle();
                   break;
            }
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    public void toggle() {
        // Ignored while disabled, without a listener or mid-animation, so rapid taps start at most
        // one slide at a time.
        if (this.enabled && listener != null && !animating) {
            ToggleAnimation a = new ToggleAnimation(!this.checked);
            a.setDuration(200);
            a.setAnimationListener(animationListener);
            a.setInterpolator(interpolator);
            this.startAnimation(a);
        }
    }

}
