package com.fenronia.browser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The address bar text field that owns the dropdown
 */
@SuppressWarnings("deprecation")
public class DFTextView extends TextView {

	private BrowserActivity activity;
    private Drawable progressDrawable;
    /**
     * -1 draws nothing, 1 to 100 draws the bar, and 101 is the settled value set after completion.
     */
    int progress = -1;

    private final int mode = 1;

    private Drawable stopIcon    = null;
    private Drawable reloadIcon  = null;
    private int iconWidth = 30;


    public DFTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindActivity(context);
    }

    public DFTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindActivity(context);
    }

    private void bindActivity(Context context) {
        activity = (BrowserActivity) context;
        Resources resource = activity.getResources();

        progressDrawable = activity.getResources().getDrawable(
                R.drawable.progress_bar);
        
        iconWidth = resource.getDimensionPixelSize(R.dimen.ReloadBtnWidth);

        loadIcons();
    }

    /**
     * Load the action icons for the current theme.
     */
    public final void loadIcons()
    {
        final Resources r = activity.getResources();

        // Stop button - "X"
        stopIcon = r.getDrawable(BrowserUtils.getThemedResource(activity, R.drawable.navbar_stop));
        stopIcon.setBounds(0, 0, stopIcon.getIntrinsicWidth(), stopIcon.getIntrinsicHeight());

        // Reload button
        reloadIcon = r.getDrawable(BrowserUtils.getThemedResource(activity, R.drawable.navbar_refresh));
        reloadIcon.setBounds(0, 0, reloadIcon.getIntrinsicWidth(), reloadIcon.getIntrinsicHeight());

        // We need to update the icon resources here to reflect the new theme.
        updateIcon();
    }

    /**
     * Update the icon on the right side of the URL Field to either Stop or
     * reload based on the current load progress.
     */
    public final void updateIcon()
    {
        if (isLoading())
        {
            setCompoundDrawables(null, null, stopIcon, null);
        }
        else
        {
            setCompoundDrawables(null, null, reloadIcon, null);
        }
    }

    /**
     * Set the progress bar (loading indicator) for the dashboard
     */
    public final void setProgress(final int newProgress)
    {
        this.progress = newProgress;
    }

    /**
     * Return true if the page is currently loading.
     */
    private boolean isLoading()
    {
        // Both 0 and 100 count as not loading, so the reload icon shows at completion.
        return (this.progress > 0) && (this.progress < 100);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (progress > 0 && progress <= 100)
        {        	
            // paint progress bar here
            canvas.save();
            // The bar width is proportional to progress. Example: progress 40 on a 300 px field
            // gives bounds ending at 120.
            progressDrawable.setBounds(0, 1, progress * getWidth() / 100, this.getHeight());
            progressDrawable.setAlpha(180);
            progressDrawable.draw(canvas);
            canvas.restore();
        }
        super.onDraw(canvas);

        // last call settle down the progress
        if(progress == 100)
        {
        	// At 100 the full bar stays drawn until this message moves progress to 101, about 300
        	// ms later. Each draw at 100 queues one more message.
        	handler.sendEmptyMessageDelayed(1, 300);
        }
    }

    private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			progress = 101;
			invalidate();
		}
    };

    public final boolean handleIconTouch(float touchX)
    {
    	boolean skipOriginalEventHandling = false;
        Drawable[] compoundDrawables = getCompoundDrawables();
        boolean iconAreaTouched = false;

        // Index 2 of compound drawables is the right-hand one, the stop or reload icon.
        if ((compoundDrawables != null) && (compoundDrawables[2] != null))
        {
            int rightEdge = getRight();
            // The hit area is iconWidth plus the right compound padding, measured back from
            // getRight().
            int leftEdge = rightEdge - getCompoundPaddingRight() - iconWidth;

            iconAreaTouched = (leftEdge <= touchX) && (touchX <= rightEdge);
        }

        if (iconAreaTouched)
        {
            skipOriginalEventHandling = true;

            // Reset the state
            setPressed(false);

            // The same tap stops a loading page or reloads an idle one, matching the icon
            // updateIcon shows.
            if (isLoading())
            {
                activity.stopLoading();
            }
            else
            {
                activity.reload();
            }
        }

        return skipOriginalEventHandling;
    }

}
