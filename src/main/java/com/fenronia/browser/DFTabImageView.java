/*
 * Draws a white, bold, 1-based number over the image's drawable, placing it from the view and
 * drawable sizes. setIndex takes a 0-based index and redraws.
 */
package com.fenronia.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Customized image view with tab index
 */
public class DFTabImageView extends ImageView
{
    /**
     * The value shown, which is one more than the index given to setIndex.
     */
    private int index = 1;

    /**
     * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        //call super
        super.onDraw(canvas);

        //draw index
        final Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.TabNumberSize));

        final float offsetY = getContext().getResources().getDimension(R.dimen.TabNumberOffsetY);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextAlign(Paint.Align.CENTER);
        p.setAntiAlias(true);

        canvas.save();

        final int pWidth = getWidth();
        // getDrawable must return a drawable. The text is placed as if the drawable were centered
        // in the view.
        final int dWidth = getDrawable().getIntrinsicWidth();

        final int pHeight = getHeight();
        final int dHeight = getDrawable().getIntrinsicHeight();

        // Example: view 100×100 and drawable 60×60 give x = 20+30+4 = 54 (integer division) and
        // baseline y = offsetY + 20+40. The center alignment centers the text on x.
        canvas.drawText(
                index + "",
                (pWidth - dWidth) / 2 + (dWidth / 2) + (dWidth/15),
                offsetY + ((pHeight - dHeight) / 2 + (dHeight * 2/3)),
                p);

        canvas.restore();
    }

    /**
     * Construct a new TabImageView
     */
    public DFTabImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Construct a new TabImageView
     */
    public DFTabImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Update label index of the image view
     */
    public final void setIndex(int newIndex)
    {
        // Index 0 is shown as 1.
        this.index = newIndex+1;
        invalidate();
    }

}
