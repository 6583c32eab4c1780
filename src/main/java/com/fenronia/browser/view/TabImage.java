/*
 * Draws a browser tab's thumbnail for a gallery item, either from the home view's drawing cache or
 * from a captured Picture of the tab's top web view. Depending on AppUtils.useBitmapSnapshot, a
 * capture is either rendered once into a scaled Bitmap (snapshot) or kept as a Picture and
 * replayed in onDraw. When a capture comes back with zero height, setTab attaches the web view to
 * the parent GalleryItem for a while and posts a delayed message to capture again. A
 * PictureListener also refreshes the image as new pictures arrive, and it tells the activity when
 * progress reaches 100.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.graphics.Bitmap;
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

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.Tab;
import com.fenronia.browser.util.UrlUtils;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;

public class TabImage extends ImageView {

	private Tab tab;
	private Picture picture;
	private BrowserActivity activity;
	private Bitmap snapshot;
	private Bitmap drawingCache;
	private GalleryItem parentItem;
	private int tabWidth;
	private boolean waitingForLoad;
	/**
	 * True from the moment setTab attaches a web view for a recapture until the handler message or
	 * the first new picture detaches it, whichever comes first; clearing it in both places keeps
	 * detachWebView from running twice.
	 */
	private boolean capturePending;
	private final DrawFilter drawFilter = new PaintFlagsDrawFilter(Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG, Paint.LINEAR_TEXT_FLAG);  
	/**
	 * Set by renderPicture and setImageResource; onDraw hands drawing to ImageView only when this
	 * is true and drawingCache is non-null, which only setTab's home-page branch provides.
	 */
	private boolean imageReady;
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Message 1 is the recapture that setTab posts after 100 ms; msg.obj is the web view
			// that was attached to the parent item.
			case 1:
				if(capturePending){
					capturePending = false;
					BoatWebView webView = (BoatWebView) msg.obj;
					if(AppUtils.useBitmapSnapshot()){
						snapshot = renderPicture(webView, webView.capturePicture());
					}
					else{
						picture = webView.capturePicture();
					}
					parentItem.detachWebView(webView);
				}
				break;
			}
		}
	};
	
	private Bitmap renderPicture(WebView view, Picture picture) {
		// Marked ready before any checks, so it stays true even when this method returns null.
		imageReady = true;
		if (picture == null || view == null) return null;    

		int width = view.getWidth();
		int height = view.getHeight();
		Bitmap bmp = null;
		// Fail early
		if (width == 0 && height == 0) {
			return bmp;
		}
		// Only one dimension can be zero at this point; it is filled in from the activity's
		// current web view, and if that is still zero the method returns null below.
		WebView webView = activity.getCurrentWebView();
		if (webView != null) {
			if (width == 0) width = webView.getWidth();
			if (height == 0) height = webView.getHeight();
		}
		// Fail early
		if (width == 0 || height == 0) {
			return bmp;
		}
		try {
			bmp = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError ex) {
			Logger.log("lizhong","OutOfMemoryError catched----------------------");
			ex.printStackTrace();
			System.gc();
			return bmp;
		}
		Canvas canvas = new Canvas(bmp);
		// The capture is in unzoomed content units, so multiplying by the zoom scale gives view
		// pixels and dividing by view width fits them into tabWidth; for example, tabWidth 200,
		// width 800 and zoom 1.0 give 0.25. Because the canvas is already scaled, the translate
		// below divides the scroll offsets by the zoom to put them in content units.
		float scale = tabWidth * view.getScale() / width;
		canvas.scale (scale, scale);
		canvas.setDrawFilter(drawFilter);      
		float scrollY=0;
		// With an embedded, non-floating title bar, the raw scroll offset is used; otherwise, when
		// the title bar state is 0, the title bar height is taken off the scroll offset first. For
		// any other state scrollY stays 0.
		if(AppUtils.hasEmbeddedTitleBar()&&!activity.isTitleBarFloating()){
			scrollY = view.getScrollY() / view.getScale();
		}else if (activity.getTitleBarState(view) == 0) {
			scrollY = (view.getScrollY() - activity.getTitleBarHeight()) / view.getScale(); 
		}
		canvas.translate(-view.getScrollX() / view.getScale(),-scrollY);
		canvas.drawPicture (picture);
		return bmp; 
	}

	/**
	 * On large screens both sizes come from screen fractions; for example, landscape on 1280x800
	 * gives width round(0.791*1280)=1012 and height round(0.438*800)=350. This needs non-null
	 * layout params, so the view must already sit in a layout. Other screens only set tabWidth
	 * from a dimension and leave the layout untouched.
	 */
	public void updateSize() {
		if(AppUtils.isLargeScreen(activity)){
			ViewGroup.LayoutParams lp = getLayoutParams();
			if(activity.isLandscape()){
				tabWidth = Math.round(0.791f * activity.getScreenWidth());
				lp.width =tabWidth;
				lp.height = Math.round(0.438f * activity.getScreenHeight());
			}else{
				tabWidth = Math.round(0.656f * activity.getScreenWidth());
				lp.width =tabWidth;
				lp.height = Math.round(0.583f * activity.getScreenHeight());
			}
			setLayoutParams(lp);
		}else{
			tabWidth = activity.getResources().getDimensionPixelSize(R.dimen.gallery_item_tab_width);
		}
	}

	public TabImage(Context context) {
		super(context);
		bindActivity(context);
	}

	public TabImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		bindActivity(context);
	}

	public TabImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		bindActivity(context);
	}

	private void bindActivity(Context context) {
		activity = (BrowserActivity) context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Home-page tabs skip the white fill so their cached bitmap shows unchanged.
		if (tab == null || !tab.isHomePage()) {
			canvas.drawColor(Color.WHITE);
		}
		if (imageReady&&drawingCache!=null) {
			super.onDraw(canvas);
		}else{
			if(AppUtils.useBitmapSnapshot()){
				if(snapshot!=null&&!snapshot.isRecycled()){
					canvas.save();
					canvas.drawBitmap(snapshot, 0, 0, null);
					canvas.restore();
				}
			}else{
				// Replays the Picture with the same scale and translate that renderPicture uses,
				// but without the embedded-title-bar case; if the tab has no top web view, only
				// the white fill is drawn.
				if (tab != null&&picture!=null) {
					WebView view = tab.getTopWebView();
					if(view==null){
						canvas.restore();
						return;
					}
					float scale = tabWidth * view.getScale() / view.getWidth();
					canvas.scale(scale, scale);
					canvas.setDrawFilter(drawFilter);
					float scrollY=0;
					if (activity.getTitleBarState(view) == 0) {
						scrollY = (view.getScrollY() - activity.getTitleBarHeight()) / view.getScale(); 
					}
					canvas.translate(-view.getScrollX() / view.getScale(),-scrollY);
					canvas.drawPicture(picture);
				}
			}
		}
		canvas.restore();
	}

	@Override
	public void setImageResource(int resid) {
		imageReady = true;
		// Dropping the tab makes onDraw paint the white fill and keeps clearImage from touching
		// that tab's web views.
		tab=null;
		super.setImageResource(resid);
	}

	public void setTab(Tab tab) {
		updateSize();
		// Ready state and cache are reset on every call, so a reused view never shows the previous
		// tab's home-page bitmap.
		this.imageReady = false;
		this.drawingCache = null;
		this.tab = tab;
		if (this.tab != null && this.tab.isHomePage()) {
			imageReady = true;
			setScaleType(ScaleType.FIT_XY);
			drawingCache = activity.getHomeView().getMyDrawingCache();
			setImageBitmap(drawingCache);
		} else if (tab != null && tab.getMainWebView() != null) {
			// The listener goes on the sub web view when there is one, otherwise on the main one;
			// clearImage removes it by the same rule.
			PictureWatcher watcher = new PictureWatcher();
			if (tab.getSubWebView() != null) {
				tab.getSubWebView().setPictureListener(watcher);
			} else {
				tab.getMainWebView().setPictureListener(watcher);
			}
			BoatWebView view = this.tab.getTopWebView();
			if (view != null) {
				picture = view.capturePicture();	
				if(AppUtils.useBitmapSnapshot()){
					snapshot = renderPicture(view, picture);
				}
				String url = view.getUrl();
				// Recaptures only when the page captured at zero height, the URL is non-empty and
				// not internal, the tab is not loading and the view has no parent. Picture is then
				// set to null, so nothing is replayed until a new picture arrives.
				if (picture != null&&picture.getHeight()==0&&!UrlUtils.isInternalUrl(url)&&!TextUtils.isEmpty(url)&&!tab.isLoading()&&view.getParent()==null) {
					waitingForLoad = true;
					capturePending = true;
					parentItem.attachWebView(view);
					Message msg = handler.obtainMessage(1, view);
					handler.sendMessageDelayed(msg, 100);
					picture = null;
				} else {
					waitingForLoad = false;
				}
			}
		}
	}

	/**
	 * Must be called before setTab reaches its recapture branch, which calls
	 * parentItem.attachWebView.
	 */
	public void setParentItemView(GalleryItem galleryItemView) {
		parentItem = galleryItemView;
	}

	/**
	 * Recycles the snapshot bitmap; onDraw checks isRecycled before drawing it, so a recycled
	 * snapshot is never drawn.
	 */
	public void clearImage() {
		if (tab != null) {
			if (tab.getSubWebView() != null) {
				tab.getSubWebView().setPictureListener(null);
			} else if ( tab.getMainWebView() != null) {
				tab.getMainWebView().setPictureListener(null);
			}
		}
		picture = null;
		tab = null;
		if(snapshot!=null)snapshot.recycle();
		snapshot = null;
	}

	private class PictureWatcher implements WebView.PictureListener {
		@Override
		public void onNewPicture(WebView view, Picture p) {
			Logger.trace ("gallery_tab_image", "view = " + view.getUrl());
			int progress = view.getProgress ();
			Logger.trace ("gallery_tab_image", "p = " + progress);
			// While waiting, every new picture updates the thumbnail and the first one detaches
			// the attached web view; otherwise only the picture at progress 100 is used. In both
			// cases the listener removes itself at 100.
			if (waitingForLoad) {
				if (AppUtils.useBitmapSnapshot()) {
					snapshot = renderPicture(view, p);
				}else{
					picture = p;
				}
				invalidate();
				if(capturePending){
					capturePending = false;
					parentItem.detachWebView((BoatWebView) view);
				}
				if(progress == 100){
					activity.onTabPictureLoaded(tab);
					view.setPictureListener (null);
				}
			} else {
				if(progress == 100){
					activity.onTabPictureLoaded(tab);
					view.setPictureListener (null);
					if (AppUtils.useBitmapSnapshot()) {
						snapshot = renderPicture(view, p);
					}else{
						picture = p;
					}
					invalidate();					
				}
			}
		}		
	}

	/**
	 * Lets the parent item check whether a temporarily attached web view is still waiting to be
	 * detached.
	 */
	public boolean isCapturePending() {
		return capturePending;
	}

	public int getTabImageWidth() {
		return tabWidth;
	}

}
