/*
 * Tab-count button that draws a 1-based number centered over its drawable, in a color taken from
 * the current theme. setIndex takes a 0-based index and stores it plus one, so setIndex(2) draws
 * "3".
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenronia.browser.R;
import com.fenronia.browser.theme.ThemeManager;

public class TabImageView extends ImageView {

	private int textOffset = 0;
	private int tabIndex = 1;

	public TabImageView(Context context) {
		super(context);
		loadDimensions(context);
	}

	public TabImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadDimensions(context);
	}

	public TabImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadDimensions(context);
	}

	private void loadDimensions(Context context) {
		Resources r = context.getResources();
		// Pixel amount added below the vertical center to place the number's baseline.
		textOffset = r.getDimensionPixelSize(R.dimen.tabindex_y_offset);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A new Paint is built on each draw, so a theme color change shows on the next redraw.
		Paint mTextPaint = new Paint();
		ThemeManager tm = ThemeManager.getInstance();
		mTextPaint.setColor(tm
				.getColor2(R.color.cl_browser_toolbar_tabs_num));

		mTextPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.tabindex_textSize));
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setAntiAlias(true);
		canvas.save();
		int w = getWidth();
		int h = getHeight();
		// With center alignment, x is the text's midpoint and y is its baseline, so textOffset
		// moves the number down from the middle; the -1 shifts it one pixel left.
		canvas.drawText(String.valueOf(tabIndex), w / 2 - 1, h / 2
				+ textOffset, mTextPaint);

		canvas.restore();
		return;
	}

	public void setIndex(int index) {
		tabIndex = index + 1;
		invalidate();
	}

}
