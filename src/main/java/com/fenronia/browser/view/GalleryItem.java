package com.fenronia.browser.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.GalleryView;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.Tab;

/**
 * Browser gallery item: container and attachment point of the TabImage layer for tab
 */
public class GalleryItem extends RelativeLayout
{

	/** reference to browser activity */
	BrowserActivity activity;

	/** tab image */
	TabImage tabImage;

	/** tab container view */
	private FrameLayout container;

	/** tab thumbnail image */
	ImageView thumbnail;

	/** fader drawable shown in the thumbnail */
	private Drawable background;

	/** reference to related tab */
	Tab tab;

	int leftOffset;
	int topOffset;

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// Find views
		this.tabImage = (TabImage) findViewById(R.id.image);

		// Give the tab image its parent so that setTab can attach the tab's web view here when a
		// snapshot must be taken.
		this.tabImage.setParentItemView(this);

		this.container = (FrameLayout) findViewById(R.id.webwrapper);

		this.thumbnail = (ImageView) findViewById(R.id.thumbnailWindow);

		// If loading the fader runs out of memory, background stays null and thumbnailHeight keeps
		// its default of 30; updateAlpha checks for null before using it.
		try
		{
			// Load fader drawable
			this.background = getResources().getDrawable(R.drawable.fader_tab_main_portrait).mutate();

			// Get height of fader drawable
			this.thumbnailHeight = background.getIntrinsicHeight();
		}
		catch (OutOfMemoryError e)
		{
			System.gc();
			e.printStackTrace();
		}

		// Set fader into thumbnail
		this.thumbnail.setImageDrawable(background);

		this.tabImage.setOnTouchListener(new GalleryItemTouchListener(this));

		this.tabImage.setOnClickListener(new TabImageClickListener(this));

		this.thumbnail.setOnClickListener(new ThumbnailClickListener(this));
	}

	public GalleryItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		bindActivity(context);
	}

	public GalleryItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		bindActivity(context);
	}

	/** get reference to activity */
	private void bindActivity(Context context)
	{
		this.activity = (BrowserActivity) context;
	}

	/** thumbnail height */
	int thumbnailHeight = 30;

	/**
	 * Add Tab web view
	 */
	public final void attachWebView(BoatWebView t)
	{
		// Add web page
		if (t != null)
		{
			t.lockTouch();
			// Both -1 values mean MATCH_PARENT, so the web view fills the container. The tab image
			// is hidden while a live web view is shown.
			container.addView(t, -1, -1);

			// Set to invisible
			tabImage.setVisibility(View.GONE);
		}

	}

	/**
	 * Detach web view
	 */
	public final void detachWebView(BoatWebView t)
	{
		// Remove web page of the current tab
		if (t != null)
		{
			this.container.removeView(t);
			// Set visible
			this.tabImage.setVisibility(View.VISIBLE);

			t.unlockTouch();
		}

	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Alpha is recomputed on every draw so the fade follows the gallery scroll without a
		// separate scroll listener.
		updateAlpha();
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Always reports the touch as consumed, even when no child handled it.
		super.dispatchTouchEvent(ev);
		return true;
	}

	/**
	 * Clear thumbnail
	 */
	public final void clearThumbnail()
	{
		thumbnail.setImageDrawable(null);
	}

	/**
	 * Update alpha of tab thumbnail based on position
	 */
	private void updateAlpha()
	{
		// Set parent as gallery view
		GalleryView gallery = (GalleryView) getParent();

		int thumbnailWidth = getWidth();
		int left = getLeft();

		int right = left + thumbnailWidth;
		int scrollX = gallery.getScrollX();

		// The item fades only when it sticks out of the visible window. Example: screen 480, fade
		// offset 20, left 100, width 300, scrollX 150 gives aligned 50 + 20 = 70. Alpha is then 1
		// - 70/300 = 0.767, so setAlpha gets 196.
		if (scrollX > left || right > scrollX + activity.getScreenWidth())
		{
			int aligned = 0;
			if (scrollX > left)
			{
				aligned = scrollX - left;
				aligned += gallery.getCenterOffset();
			}
			else if (left < scrollX + activity.getScreenWidth())
			{
				aligned = right - scrollX;
				aligned += gallery.getCenterOffset();
				aligned -= activity.getScreenWidth();
			}

			// A negative overshoot after adding the offset means fully opaque.
			if (aligned < 0)
			{
				aligned = 0;
			}

			float alpha = (float) aligned / thumbnailWidth;
			// Overshoot wider than the item clamps to fully transparent.
			if (alpha > 1.0f)
			{
				alpha = 1.0f;
			}

			alpha = 1.0f - alpha;

			if (background != null)
			{
				background.setAlpha(Math.round(alpha * 255));
			}

		}
		else
		{
			if (background != null)
			{
				background.setAlpha(255);
			}
		}

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		updateAlpha();
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Attach a new tab to this item
	 */
	public final void setTab(Tab tab)
	{
		this.tab = tab;
		this.tabImage.setTab(tab);
	}

	/**
	 * @return the tab image
	 */
	public final View getTabImage()
	{
		return tabImage;
	}

	/**
	 * @return the tab
	 */
	public final Tab getTab()
	{
		return tab;
	}

	/**
	 * Get Left location.
	 */
	public final int getLeftPosition()
	{
		// This sums three parent-relative offsets, so the result is in the gallery's coordinate
		// space.
		return getLeft() + tabImage.getLeft() + container.getLeft();
	}

	/**
	 * Get Top location.
	 */
	public final int getTopPosition()
	{
		return getTop() + tabImage.getTop() + container.getTop();
	}

	/**
	 * Release the tab shown by the tab image
	 */
	public final void recycle()
	{
		tabImage.clearImage();
	}

	/**
	 * Keeps where a touch went down; a drag upward by a quarter of the item's height removes its
	 * tab from the tab list.
	 */
	static class GalleryItemTouchListener implements View.OnTouchListener
	{
		private final GalleryItem item;

		GalleryItemTouchListener(GalleryItem item)
		{
			this.item = item;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				item.leftOffset = Math.round(event.getX());
				item.topOffset = Math.round(event.getY());
				break;
			case MotionEvent.ACTION_UP:
				if (item.topOffset - event.getY() > v.getHeight() / 4
						&& !item.activity.isTabAnimating())
				{
					item.activity.removeTabFromList(item.tab);
					return true;
				}
				break;
			}
			return false;
		}
	}

	/** A tap on the tab image chooses that tab. */
	static class TabImageClickListener implements View.OnClickListener
	{
		private final GalleryItem item;

		TabImageClickListener(GalleryItem item)
		{
			this.item = item;
		}

		@Override
		public void onClick(View v)
		{
			item.activity.switchToTab(item.tab, true);
		}
	}

	/** A tap on the fader over the image chooses the tab too. */
	static class ThumbnailClickListener implements View.OnClickListener
	{
		private final GalleryItem item;

		ThumbnailClickListener(GalleryItem item)
		{
			this.item = item;
		}

		@Override
		public void onClick(View v)
		{
			item.activity.switchToTab(item.tab, true);
		}
	}
}
