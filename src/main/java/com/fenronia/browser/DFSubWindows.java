/*
 * Holds the sub-window panel. After inflation it finds the gallery, the page indicator and the two
 * title labels, hands the indicator and labels to the gallery, and colors the panel and labels for
 * the current theme. refresh repeats the coloring and reloads the indicator dots.
 */
package com.fenronia.browser;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DFSubWindows extends LinearLayout
{

	private GalleryView gallery;
	private TextView leftLabel;
	private TextView rightLabel;
	private PageIndicatorView pageIndicator;

	public DFSubWindows(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		pageIndicator = (PageIndicatorView) findViewById(R.id.pageIndicatorView);

		leftLabel = (TextView) findViewById(R.id.leftLabel);
		rightLabel = (TextView) findViewById(R.id.rightLabel);

		gallery = (GalleryView) findViewById(R.id.subwindows);

		// Linking is done here because the child views exist only once inflation has finished, not
		// in the constructor.
		gallery.setPageIndicator(pageIndicator);

		gallery.setTitleViews(leftLabel, rightLabel);

		applyColors();
	}

	private void applyColors()
	{
		final Context c = getContext();


		// getThemedResource maps the base color id to the current theme's id, and getColor then
		// resolves that id to a color value.
		int theBgColor  = BrowserUtils.getThemedResource(c, R.color.secondaryBg);

		final Resources r = getContext().getResources();

		this.setBackgroundColor(r.getColor(theBgColor));

		int leftLbColor  = BrowserUtils.getThemedResource(c, R.color.leftLabel);
		leftLabel.setTextColor(r.getColor(leftLbColor));

		int rightLbColor = BrowserUtils.getThemedResource(c, R.color.rightLabel);
		rightLabel.setTextColor(r.getColor(rightLbColor));
	}

	/**
	 * Reapply theme colors and reload the page indicator
	 */
	public final void refresh()
	{
		applyColors();
		pageIndicator.loadDots();
	}
}
