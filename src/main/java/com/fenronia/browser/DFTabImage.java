/*
 * Draws a tab's page snapshot as a gallery thumbnail, or an image resource as a placeholder.
 * setTab registers a PictureUpdateListener on the tab's sub web view if one exists, else on its
 * main one, captures a picture and sizes the view. clearTab undoes that registration. When the
 * capture is empty for a loaded external page whose web view has no parent, the web view is
 * attached to the gallery item and a handler captures it again 100 ms later, with loading true
 * meanwhile. onDraw maps the picture through the web view's zoom and scroll.
 */
package com.fenronia.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

/**
 * Customized image view for gallery to show tab content
 */
public class DFTabImage extends ImageView
{
    /** snapshot picture */
    Picture picture;

    /** true if showing placeholder */
    private boolean showingPlaceholder;

    /** related tab */
    Tab tab;

    /** true if loading web page */
    boolean loading;

    /** reference to BrowserActivity */
    BrowserActivity activity;

    /** web view width of rendered image */
    private int imageWidth;

    /** draw filter used when painting the snapshot */
    private final DrawFilter mDrawFilter = new PaintFlagsDrawFilter(Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG, Paint.LINEAR_TEXT_FLAG);

    /** parent gallery item */
    DFGalleryItem galleryItem;

    /** true if a snapshot has to be created for the page **/
    boolean pictureMissing;

    /** Handler that finishes a delayed snapshot **/
    private Handler refreshHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // msg.obj is the web view queued by setTab, now attached to the gallery item.
            DFWebView view = (DFWebView) msg.obj;
            picture = view.capturePicture();
            loading = false;
            invalidate();
        }

    };

    public DFTabImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        bindActivity(context);
    }

    public DFTabImage(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        bindActivity(context);
    }

    /** get reference to activity */
    private void bindActivity(Context context)
    {
        this.activity = (BrowserActivity) context;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Placeholder mode lets ImageView draw the resource set by setImageResource.
        if (showingPlaceholder)
        {
            super.onDraw(canvas);
        }
        else
        {
            canvas.save();

            canvas.drawColor(Color.WHITE);

            // Without a tab or a picture, only the white fill is drawn. picture stays null while a
            // delayed snapshot is pending.
            if (this.tab != null && this.picture != null)
            {
                final WebView webView = tab.getWebView();
                if (webView == null)
                {
                    // The early return must still match the save above.
                    canvas.restore();
                    return;
                }

                // Picture units times zoom give screen pixels, and dividing by the web view width
                // fits that width into imageWidth. Example: imageWidth 300, zoom 1.5 and width 600
                // give 0.75.
                final float scale = imageWidth * webView.getScale() / webView.getWidth();
                canvas.scale(scale, scale);

                canvas.setDrawFilter(mDrawFilter);

                // In title bar mode 0, the bar height is first taken off the vertical scroll.
                // Example: scrollY 500, bar 100 and zoom 2 give 200 page units. Any other mode
                // uses no vertical offset.
                final float oHeight = activity.getTitleBarMode(webView) == 0 ? (webView.getScrollY() - activity.getTitleBarHeight())
                        / webView.getScale() : 0;

                // Scroll offsets are in screen pixels, so they are divided by zoom to shift in
                // page units.
                canvas.translate(-webView.getScrollX() / webView.getScale(), -oHeight);

                canvas.drawPicture(this.picture);
            }

            canvas.restore();
        }
    }

    @Override
    public void setImageResource(int resid)
    {
        // Dropping the tab also unregisters its picture listener.
        this.showingPlaceholder = true;
        clearTab();
        super.setImageResource(resid);
    }

    /**
     * Attach a new tab to show
     */
    public final void setTab(Tab t)
    {
        this.showingPlaceholder = false;
        this.tab = t;

        // Without a main web view nothing is registered or captured, but the sizing below still
        // runs.
        if ((this.tab != null) && (this.tab.getMainWebView() != null))
        {
            final PictureUpdateListener pictureListener = new PictureUpdateListener(this);
            //register to listen picture update
            if (tab.getSubWebView() != null)
            {
                tab.getSubWebView().setPictureListener(pictureListener);
            }
            else
            {
                tab.getMainWebView().setPictureListener(pictureListener);
            }

            // This local tab is the web view and shadows the field. this.tab is still the Tab.
            DFWebView tab = this.tab.getWebView();
            if (tab != null)
            {
                this.picture = tab.capturePicture();
                String heightInfo = "setTab mPicture getHeight = " + picture.getHeight();
                String widthInfo = "setTab mPicture getWidth = " + picture.getWidth();
                String urlInfo = "setTab mPicture t.getRealUrl = " + tab.getUrl();

                String url = tab.getUrl();
                // An empty capture triggers the delayed snapshot only for a non-empty,
                // non-internal URL, a tab that is not loading, and a web view with no parent.
                // Otherwise the capture is kept.
                if ((picture.getHeight() == 0) && (!UrlUtils.isInternalUrl(url)) && (!TextUtils.isEmpty(url))
                                && (!this.tab.isLoading()) && (tab.getParent() == null))
                {
                    //indicate we need to create snapshot for current page
                    pictureMissing = true;

                    //indicate web page is loading
                    loading = true;

                    //add webview to gallery item before take snapshot
                    galleryItem.attachWebView(tab);

                    // galleryItem must already be set through setGalleryItem. Message 1 carries
                    // the web view to refreshHandler.
                    Message msg = refreshHandler.obtainMessage(1, tab);
                    refreshHandler.sendMessageDelayed(msg, 100);

                    // Keeps onDraw blank until the handler supplies the new capture.
                    this.picture = null;
                }
                else
                {
                    //snapshot already exist
                    this.pictureMissing = false;
                }
            }
        }

        // Tablets size the view from screen fractions. Example: landscape 1280x800 gives a width
        // of round(0.791×1280)=1012 and a height of round(0.438×800)=350.
        if (BrowserUtils.isTablet(activity))
        {
            final ViewGroup.LayoutParams lp = this.getLayoutParams();
            if (activity.isLandscape())
            {
                this.imageWidth = Math.round(0.791f * activity.getScreenWidth());
                lp.width = this.imageWidth;
                lp.height = Math.round(0.438f * activity.getScreenHeight());
            }
            else
            {
                this.imageWidth = Math.round(0.656f * activity.getScreenWidth());
                lp.width = this.imageWidth;
                lp.height = Math.round(0.583f * activity.getScreenHeight());
            }
            this.setLayoutParams(lp);
        }
        else
        {
            // Handsets take imageWidth from a dimension and leave the layout params unchanged.
            this.imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.HandsetImageWidth);
        }
    }

    /**
     * Set referenced gallery item
     */
    public final void setGalleryItem(DFGalleryItem item)
    {
        this.galleryItem = item;
    }

    /**
     * Clean up tab reference and unregister listener
     */
    public final void clearTab()
    {
        if (this.tab != null)
        {
            // Unregisters from the same view that setTab chose: the sub web view first.
            if (tab.getSubWebView() != null)
            {
                this.tab.getSubWebView().setPictureListener(null);
            }
            else if (this.tab.getMainWebView() != null)
            {
                this.tab.getMainWebView().setPictureListener(null);
            }
        }

        // Both fields are cleared even when no tab was set.
        this.picture = null;
        this.tab = null;
    }

    /**
     * True from when a delayed snapshot is scheduled until refreshHandler captures it.
     */
    public final boolean isLoading()
    {
        return loading;
    }
}
