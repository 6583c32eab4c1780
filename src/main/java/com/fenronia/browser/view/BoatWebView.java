/*
 * A WebView subclass that adds touch-driven text selection, pinch-zoom anchoring, fling edge
 * tracking and local-file URL rewriting, largely by reaching non-public WebView, WebSettings and
 * ZoomManager members through reflection. Touches pass through dispatchTouchEvent to the activity
 * and through onTouchEvent. In the custom selection mode onTouchEvent moves the handles itself
 * through moveSelection and toContentX/toContentY; otherwise it forwards to WebView and the scale
 * detector. One Handler runs all delayed work: sharing or searching copied text after a selection
 * ends, a debounced zoom-anchor update after a pinch or zoom button, and fling edge-state messages
 * posted from computeScroll. Reflected members are cached in static fields, either in the static
 * initializer or on first use, and the wrappers swallow failures and fall back to 0, null, false
 * or no action.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.OverScroller;
import android.widget.Scroller;
import android.widget.ZoomButtonsController;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.browser.BrowserHelper;
import com.fenronia.browser.util.UrlUtils;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class BoatWebView extends WebView {
	/**
	 * Title bar view last handed to WebView through attachTitleBar. It is null when none is
	 * embedded, and setTitleBar always clears it on Jelly Bean and later. onDraw and
	 * getTitleHeight read its height.
	 */
	private View embeddedTitleBar;
	/**
	 * Changed only through setAutoReflowEnabled. While true, the scale detector exists,
	 * onTouchEvent feeds it, and zoomIn/zoomOut schedule a zoom-center update.
	 */
	private boolean autoReflowEnabled;
	private ScaleGestureDetector scaleDetector;
	/**
	 * Last pinch focus in view coordinates, written by ScaleGestureListener.onScale. setZoomAnchor
	 * stores it raw as the zoom center and converted to content coordinates as the anchor.
	 */
	private float scaleFocusX;
	private float scaleFocusY;
	/**
	 * Reflected handles cached by their wrappers on first use. The wrapper repeats the null check
	 * on every call, so a lookup that failed is tried again next time.
	 */
	private static Method setJsFlagsMethod;
	private static Method getWebChromeClientMethod;
	private static Method getContentWidthMethod;
	private static Method selectTextMethod;
	private static Method setEmbeddedTitleBarMethod;
	private static Method setPageCacheCapacityMethod;
	private static Method setWorkersEnabledMethod;
	/**
	 * Zoom reflection handles filled by applyZoomCenter. From ICS on they point into the
	 * ZoomManager object held in WebView's mZoomManager field; below ICS they point into WebView
	 * itself. A null zoomManagerField or textWrapScaleField means the lookup for that path has not
	 * succeeded yet.
	 */
	protected static Field zoomManagerField;
	protected static Method sendViewSizeZoomMethod;
	protected static Field textWrapScaleField;
	private static Field anchorXField;
	private static Field anchorYField;
	protected static Field zoomCenterXField;
	private static Field zoomCenterYField;
	private static Field lastHeightSentField;
	
	/**
	 * Custom selection mode used on API 7 and 8 (beginSelection). While it is set, onTouchEvent
	 * drives the handles and never passes events on to WebView.
	 */
	private boolean textSelectMode = false;
	/**
	 * Selection flag for API 9 and later. selectTextLegacy or the result of trySelectText sets it;
	 * endLegacySelection or clearSelectTextFlag clears it.
	 */
	private boolean selectTextActive = false;
	private BrowserActivity activity;
	/**
	 * Position of the previous touch event in view coordinates. ACTION_MOVE compares against it to
	 * report drags of more than 3 pixels.
	 */
	private int lastTouchX;
	private int lastTouchY;
	/**
	 * Handle anchor points in view coordinates. beginSelection zeroes both, and ACTION_DOWN reads
	 * "both at (0,0)" as "no selection placed yet".
	 */
	private Point selectStart = new Point();
	private Point selectEnd = new Point();
	/**
	 * Hit rectangles of the two handle popups, supplied by the activity through
	 * setStartHandleBounds/setEndHandleBounds. ACTION_DOWN uses them to measure where inside a
	 * handle the finger landed.
	 */
	private Rect startHandleBounds = new Rect();
	private Rect endHandleBounds = new Rect();
	/**
	 * Offset between the finger and the grabbed handle's anchor, captured on ACTION_DOWN. MOVE and
	 * UP apply it so the handle keeps its position relative to the finger instead of jumping under
	 * it.
	 */
	private int handleOffsetX = 0;
	private int handleOffsetY = 0;
	/**
	 * Which handle the current gesture drags: 0 for the start handle, 1 for the end handle, the
	 * same encoding nearestHandle returns.
	 */
	private int draggedHandle;
	
	/**
	 * Non-public WebView members resolved once in the static initializer. Each stays null when the
	 * running platform does not declare it.
	 */
	private static Field extendSelectionField;
	private static Field touchSelectionField;
	private static Field selectingTextField;
	private static Field shiftIsPressedField;
	private static Method setFindIsUpMethod;
	private static Method viewToContentXMethod;
	private static Method viewToContentYMethod;
	private static Method nativeMoveSelectionMethod;
	private static Method commitCopyMethod;
	private static Method selectionDoneMethod;
	private static Method contentToViewDimensionMethod;
	private static Method getVisibleTitleHeightMethod;
	private static Method notifyFindDialogDismissedMethod;
	private static Method copySelectionMethod;
	private static Method updateDefaultZoomDensityMethod;
	private static Method getZoomButtonsControllerMethod;
	private static Method setFindDialogHeightMethod;
	/**
	 * When true, onTouchEvent returns false at once, before the velocity tracker or selection
	 * state is touched. lockTouch/unlockTouch write it under the instance monitor; onTouchEvent
	 * reads it without locking.
	 */
	private boolean touchLocked = false;
	/**
	 * The single handler for all delayed messages. Its no-argument Handler constructor binds it to
	 * the looper of the thread that constructs the view.
	 */
	private ViewMessageHandler messageHandler = new ViewMessageHandler();
	/**
	 * Codes 1 and 2 act on clipboard text after a selection is copied, 3 applies the zoom anchor,
	 * and 4 to 7 drive the fling edge state.
	 */
	private static final int MSG_SHARE_URL = 1;
	private static final int MSG_SEARCH_URL = 2;
	private static final int MSG_APPLY_ZOOM_CENTER = 3;
	private static final int MSG_UPDATE_AT_EDGE = 4;
	private static final int MSG_RESET_AT_EDGE = 5;
	private static final int MSG_TOP_SCROLLER_FINISHED = 6;
	private static final int MSG_BOTTOM_SCROLLER_FINISHED = 7;
	/**
	 * WebView's own scroller, read from its private mScroller field by initScroller below Jelly
	 * Bean: an OverScroller from Gingerbread, a Scroller before that. From Jelly Bean on both stay
	 * null, so computeScroll does no edge checks there.
	 */
	protected OverScroller overScroller = null;
	private Scroller scroller = null;
	/**
	 * Vertical fling velocity in pixels per second, merged on each ACTION_UP. resetFling,
	 * stopFling and goBackOrForward set it back to 0.
	 */
	private int flingVelocity = 0;
	/**
	 * Start at Integer.MAX_VALUE so no velocity can cross them until setupFromContext sets the
	 * real, density-scaled values.
	 */
	private int flingThresholdDown = Integer.MAX_VALUE;
    private int flingThresholdUp = Integer.MAX_VALUE;
    /**
     * True between onScaleBegin and onScaleEnd. The handler ignores edge updates while it is set.
     */
    private boolean scaling = false;
    private VelocityTracker velocityTracker = null;
    /**
     * Last value passed to activity.onFlingEdgeChanged. scheduleEdgeCheck uses it to choose which
     * scroller-finished message to post.
     */
    private boolean atEdge = false;
	
	static {
		// Each member is looked up in its own try block, so one missing member does not stop the
		// rest from resolving. setAccessible lets the subclass call the declared members.
		try {
			extendSelectionField = WebView.class
					.getDeclaredField("mExtendSelection");
			extendSelectionField.setAccessible(true);
		} catch (NoSuchFieldException e) {
		}

		try {
			touchSelectionField = WebView.class
					.getDeclaredField("mTouchSelection");
			touchSelectionField.setAccessible(true);
		} catch (NoSuchFieldException e) {
		}

		try {
			selectingTextField = WebView.class
					.getDeclaredField("mSelectingText");
			selectingTextField.setAccessible(true);
		} catch (NoSuchFieldException e) {
		}

		try {
			shiftIsPressedField = WebView.class
					.getDeclaredField("mShiftIsPressed");
			shiftIsPressedField.setAccessible(true);
		} catch (NoSuchFieldException e) {
		}

		try {
			setFindIsUpMethod = WebView.class.getDeclaredMethod(
					"setFindIsUp", new Class[] { boolean.class });
			setFindIsUpMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
		}

		try {
			viewToContentXMethod = WebView.class.getDeclaredMethod(
					"viewToContentX", new Class[] { int.class });
			viewToContentXMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
		}

		try {
			viewToContentYMethod = WebView.class.getDeclaredMethod(
					"viewToContentY", new Class[] { int.class });
			viewToContentYMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
		}

		try {
			nativeMoveSelectionMethod = WebView.class.getDeclaredMethod(
					"nativeMoveSelection", new Class[] { int.class, int.class,
							boolean.class });
			nativeMoveSelectionMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
		}

		try {
			commitCopyMethod = WebView.class
					.getDeclaredMethod("commitCopy");
			commitCopyMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
		}

		// Looked up only from Gingerbread on. Its only caller, endLegacySelection, null-checks it
		// first.
		if (AppUtils.isGingerbreadOrLater()) {// selectionDone
			try {
				selectionDoneMethod = WebView.class
						.getDeclaredMethod("selectionDone",
								new Class[] {});
				selectionDoneMethod.setAccessible(true);
			} catch (NoSuchMethodException e) {
			}
		}

		try {
			contentToViewDimensionMethod = WebView.class.getDeclaredMethod(
					"contentToViewDimension", new Class[] { int.class });
			contentToViewDimensionMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
		}

		try {
			getVisibleTitleHeightMethod = WebView.class
					.getDeclaredMethod("getVisibleTitleHeight");
			getVisibleTitleHeightMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
		}

		try {
			notifyFindDialogDismissedMethod = WebView.class
					.getDeclaredMethod("notifyFindDialogDismissed");
			notifyFindDialogDismissedMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
		}

		try {
			copySelectionMethod = WebView.class
					.getDeclaredMethod("copySelection");
			copySelectionMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
		}

		try {
			updateDefaultZoomDensityMethod = WebView.class.getDeclaredMethod(
					"updateDefaultZoomDensity", new Class[] { int.class });
			updateDefaultZoomDensityMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
		}

		try {
			getZoomButtonsControllerMethod = WebView.class
					.getDeclaredMethod("getZoomButtonsController");
			getZoomButtonsControllerMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
		}

		try {
			setFindDialogHeightMethod = WebView.class.getDeclaredMethod(
					"setFindDialogHeight", new Class[] { int.class });
			setFindDialogHeightMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
		}
	}

	/**
	 * Every constructor ends in setupFromContext, which casts the context to BrowserActivity. A
	 * context of any other type throws ClassCastException.
	 */
	public BoatWebView(Context context) {
		super(context);
		setupFromContext(context);
	}

	public BoatWebView(Context context, AttributeSet attrs) {
		// Passes the platform's default webViewStyle attribute, as WebView's own two-argument
		// constructor does.
		super(context, attrs, android.R.attr.webViewStyle);
		setupFromContext(context);
	}

	public BoatWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupFromContext(context);
	}

	public BoatWebView(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		// Uses WebView's four-argument constructor, which takes a private-browsing flag.
		super(context, attrs, defStyle, privateBrowsing);
		setupFromContext(context);
	}
	
	@Override
	public void addView(View child) {
		// A child whose class name matches this one plugin surface class, and which is a
		// SurfaceView, has setZOrderOnTop(false) applied before it is added. That keeps its
		// surface from being placed above the window.
		if (child.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")) {
			if (child instanceof SurfaceView) {
				((SurfaceView) child).setZOrderOnTop(false);
			}
		}
		super.addView(child);
	}

	/**
	 * Fling thresholds scale with screen density. For example, density 2.0 on ICS gives 5600 px/s
	 * down and 4800 px/s up; below ICS it gives 3332 both ways on a large screen and 2800
	 * otherwise.
	 */
	private void setupFromContext(Context context) {
		activity = (BrowserActivity) context;
		float density = activity.getResources().getDisplayMetrics().density;
		if (AppUtils.isIcsOrLater()) {
			flingThresholdDown = (int) (2800 * density);
			flingThresholdUp = (int) (2400 * density);
		} else {
			if (AppUtils.isLargeScreen(context)) {
				flingThresholdDown = (int) (1666 * density);
				flingThresholdUp = (int) (1666 * density);
			} else {
				flingThresholdDown = (int) (1400 * density);
				flingThresholdUp = (int) (1400 * density);
			}
		}
	}

	public void lockTouch() {
		synchronized (BoatWebView.this) {
			touchLocked = true;
		}
	}

	public void unlockTouch() {
		synchronized (BoatWebView.this) {
			touchLocked = false;
		}
	}

	/**
	 * WebView handles the event first. The activity then receives every event, except while a
	 * selection is active, so its own gesture handling does not act on selection drags.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean ret = super.dispatchTouchEvent(event);
		if (!this.isTextSelecting()) {
			activity.handleWebViewTouch(event);
		}

		return ret;
	}

	/**
	 * Handles touches in three ways: drives the custom selection handles, tracks vertical fling
	 * velocity, and forwards to WebView and the pinch detector when not in the custom selection
	 * mode.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		if (touchLocked)
			return false;
		
		// A null event is logged and reported as handled.
		if (event == null) {
			Logger.error("DFWebView", "Warning, touch event to DFWebView is null");
			return true;
		} else {
			// The tracker is obtained lazily and recycled on ACTION_UP. Every event of the
			// gesture, DOWN and MOVE included, is added so UP can compute a velocity.
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}
			velocityTracker.addMovement(event);
			activity.setWebViewTouched(true);
	        int x = (int) event.getX();
	        int y = (int) event.getY();
	        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	// In custom selection mode, ACTION_DOWN hides the menu, sets WebView's
	        	// touch-selection and extend-selection fields, then picks the handle to drag.
	        	if (textSelectMode) {
	        		activity.hideSelectionMenu();
					setTouchSelection(true);
					setExtendSelection(true);
					// First touch after beginSelection: both handles go to the finger and the end
					// handle is dragged. For example, a touch at (120,300) sets both points to
					// (120,300) with draggedHandle 1, so the next MOVE stretches the end.
					if (selectStart.x == 0 && selectStart.y == 0 && selectEnd.x == 0 && selectEnd.y == 0) {
						handleOffsetX = 0;
						handleOffsetY = 0;
						selectStart.x = x;
						selectStart.y = y;
						selectEnd.x = x;
						selectEnd.y = y;
						draggedHandle = 1;
					} else {
						// Otherwise the handle nearer to the finger, by squared distance, is
						// grabbed.
						draggedHandle = nearestHandle(x, y);
						if (draggedHandle == 0) {
							// The start handle's anchor is taken at the right edge of its box. For
							// example, box right 200 and top 400 with a touch at (180,420) gives
							// offsets (20,20), and the start point stays at (200,400).
							if (startHandleBounds.contains(x, y)) {
								handleOffsetX = startHandleBounds.right - x;
								handleOffsetY =  y - startHandleBounds.top;
							} else {
								handleOffsetX = 0;
								handleOffsetY = 0;
							}
							selectStart.x = x + handleOffsetX;
							selectStart.y = y - handleOffsetY;
						} else {
							// The end handle's anchor is taken at the left edge of its box. For
							// example, box left 300 and top 500 with a touch at (310,515) gives
							// offsets (10,15), and the end point stays at (300,500).
							if (endHandleBounds.contains(x, y)) {
								handleOffsetX = x - endHandleBounds.left;
								handleOffsetY =  y - endHandleBounds.top;
							} else {
								handleOffsetX = 0;
								handleOffsetY = 0;
							}
							selectEnd.x = x - handleOffsetX;
							selectEnd.y = y - handleOffsetY;
						}
					}
					// Each handle popup is moved if already showing, or shown otherwise, at the
					// point just computed.
					if (activity.getStartHandle() != null && activity.getStartHandle().isShowing()) {
						activity.moveStartHandle(selectStart.x, selectStart.y);
					} else {
						activity.showStartHandle(selectStart.x, selectStart.y);
					}
					
					if (activity.getEndHandle() != null && activity.getEndHandle().isShowing()) {
						activity.moveEndHandle(selectEnd.x, selectEnd.y);
					} else {
						activity.showEndHandle(selectEnd.x, selectEnd.y);
					}
					
					// Both ends are resent, the start with false and the end with true. MOVE and
					// UP use the same pairing.
					moveSelection(selectStart.x, selectStart.y, false);
					moveSelection(selectEnd.x, selectEnd.y, true);
					
				} else if (selectTextActive) {
					activity.hideSelectionMenu();
				}
	        	break;
	        case MotionEvent.ACTION_MOVE:
	        	// The delta is measured from the previous event. Any axis moving more than 3
	        	// pixels tells the activity the view is being dragged.
	        	int dx = x - lastTouchX;
				int dy = y - lastTouchY;

				if ((Math.abs(dx) > 3) || (Math.abs(dy) > 3)) {
					((BrowserActivity) this.getContext()).onWebViewDragged();
				}
				
				if (textSelectMode) {
					// Only the dragged handle follows the finger, less its offset. Both ends are
					// then resent so the native selection spans the pair.
					if (draggedHandle == 1) {
						selectEnd.x = x - handleOffsetX;
						selectEnd.y = y - handleOffsetY;
						moveSelection(selectStart.x, selectStart.y, false);
						moveSelection(selectEnd.x, selectEnd.y, true);
					} else {
						selectStart.x = x + handleOffsetX;
						selectStart.y = y - handleOffsetY;
						moveSelection(selectStart.x, selectStart.y, false);
						moveSelection(selectEnd.x, selectEnd.y, true);
					}
					
					activity.moveStartHandle(selectStart.x, selectStart.y);
					activity.moveEndHandle(selectEnd.x, selectEnd.y);
				}
				break;
	        // Folds this gesture's vertical velocity into flingVelocity. With the same sign, or
	        // either value 0, the larger magnitude is kept; an opposite sign replaces it. For
	        // example, -3000 then -4000 gives -4000; -3000 then -2000 keeps -3000; -3000 then
	        // +1500 gives +1500.
	        case MotionEvent.ACTION_UP:
	        	velocityTracker.addMovement(event);
	        	// The unit argument 1000 makes the velocity pixels per second.
	        	velocityTracker.computeCurrentVelocity(1000);
				int vY = (int)velocityTracker.getYVelocity();
				if (this.flingVelocity * vY >= 0) {
					if (Math.abs(vY) > Math.abs(this.flingVelocity)) {
						this.flingVelocity = vY;
					}
				} else {
					this.flingVelocity = vY;
				}
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}

	        	// Lifting the finger shows the selection menu and commits the dragged handle's
	        	// final position.
	        	if (textSelectMode) {
					activity.showSelectionMenu();
	        		if (draggedHandle == 1) {
	        			selectEnd.x = x - handleOffsetX;
	        			selectEnd.y = y - handleOffsetY;
	        		} else {
	        			selectStart.x = x + handleOffsetX;
	        			selectStart.y = y - handleOffsetY;
	        		}
	        		moveSelection(selectStart.x, selectStart.y, false);
	    			moveSelection(selectEnd.x, selectEnd.y, true);
	        	} else if (selectTextActive) {
	        		activity.showSelectionMenu();
	        	}
	        	break;
	        default:
	        	break;
	        }
	        // Stored after the switch, so the next MOVE measures its delta from this event.
	        lastTouchX = x;
	        lastTouchY = y;

			// In custom selection mode the event never reaches WebView, so dragging handles does
			// not scroll the page.
			if (textSelectMode) {
				return result;
			}

			// The pinch detector sees an event only when WebView consumed it and reflow is on. If
			// WebView throws, the error is printed and result keeps its initial true.
			try {
				result = super.onTouchEvent(event);
				if (result && autoReflowEnabled){
				    if(null != scaleDetector){
				        scaleDetector.onTouchEvent(event);
				    }
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (UnsatisfiedLinkError e){
			    e.printStackTrace();
			}
			return result;
		}

	}

	/**
	 * Records the pinch focus but does not change the scale itself. On gesture end it debounces a
	 * zoom-center update through scheduleZoomUpdate.
	 */
	private class ScaleGestureListener implements
			ScaleGestureDetector.OnScaleGestureListener {

		public boolean onScale(ScaleGestureDetector detector) {
			scaleFocusX = detector.getFocusX();
			scaleFocusY = detector.getFocusY();
			return true;
		}

		public boolean onScaleBegin(ScaleGestureDetector detector) {
			scaling = true;
			return true;
		}

		public void onScaleEnd(ScaleGestureDetector detector) {
			scaling = false;
			scheduleZoomUpdate();
		}
	}
	
	

	/**
	 * For the activity's current web view with an embedded title bar, clips drawing to the area
	 * below the bar. The clip is as wide and tall as the larger of the viewport and the scaled
	 * content. For example, bar 80, viewport 720x1100 and content 1440x3000 give the clip
	 * (0,80)-(1440,3080).
	 */
	protected void onDraw(Canvas canvas) {
		canvas.save();
		if (activity.getCurrentWebView() == this) {
			int titleH = embeddedTitleBar == null ? 0 : embeddedTitleBar
					.getHeight();
			int screenH = contentToView(getContentHeight());
			int screenW = contentToView(contentWidth());
			int webH = Math.max(activity.getViewportHeight(), screenH);
			int webW = Math.max(activity.getViewportWidth(), screenW);
			if (titleH > 0) {
				canvas.clipRect(0, titleH, webW, webH + titleH);
			}

		}

		// Exceptions from WebView's drawing are printed, so canvas.restore still runs and the clip
		// does not leak into later drawing.
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}

		canvas.restore();
	}

	/**
	 * Exposes onDraw to outside callers, with the same title-bar clipping.
	 */
	public void drawContent(Canvas canvas) {
		onDraw(canvas);
	}

	protected void onDetachedFromWindow() {
		// Detaching ends whichever selection mode is active with menuId 0, which hides handles and
		// menu without copying.
		if (this.textSelectMode) {
			endSelection(0);
		} else if (selectTextActive) {
			endLegacySelection(0);
		}

		super.onDetachedFromWindow();
	}

	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// Losing focus ends an active selection before WebView processes the focus change.
		if (!focused && this.isTextSelecting()) {
			stopSelection();
		}

		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// While selecting, window focus changes are not passed to WebView at all.
		if (!isTextSelecting()) {
			try {
				super.onWindowFocusChanged(hasFocus);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any exception from WebView's focus request is reported as a refused focus.
	 */
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		boolean ret;
		try {
			ret = super.requestFocus(direction, previouslyFocusedRect);
		} catch (Exception e) {
			ret = false;
		}

		return ret;
	}

	/**
	 * While either selection flag is set, BACK and MENU downs are consumed so onKeyUp can end the
	 * selection. A StackOverflowError from WebView's key handling is logged and treated as
	 * handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if ((keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU)
				|| !textSelectMode && !selectTextActive) {
			try {
				ret = super.onKeyDown(keyCode, event);
			} catch (java.lang.StackOverflowError e) {
				ret = true;
				Logger.error("DFWebView",
						"catch StackOverflowError for webview", new Throwable());
			}
		} else {
			ret = true;
		}

		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// BACK or MENU ends the active selection without copying. Custom mode is checked before
		// the platform mode; any other key goes to WebView.
		boolean handled = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
				&& textSelectMode) {
			endSelection(0);
			handled = true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
				&& selectTextActive) {
			endLegacySelection(0);
			handled = true;
		}

		if (!handled)
			handled = super.onKeyUp(keyCode, event);
		
		return handled;
	}

	/**
	 * The rewritten URL is loaded, but the original string is what trackLoadedUrl checks.
	 */
	public void loadUrl(String url) {
		super.loadUrl(rewriteUrl(url));
		trackLoadedUrl(url);
	}

	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		// When AppUtils reports header loads unsupported, the URL is loaded as given, without
		// rewriting, and the headers are not sent.
		if (AppUtils.isHeaderLoadUnsupported()) {
			super.loadUrl(url);
		} else {
			super.loadUrl(rewriteUrl(url), additionalHttpHeaders);
		}
		trackLoadedUrl(url);
	}

	private void trackLoadedUrl(String url) {
		// Counts loads whose URL starts with "http", which includes https, and skips them in
		// private browsing.
		if (!activity.isPrivateBrowsing() && !TextUtils.isEmpty(url)
				&& url.startsWith("http")) {
			BrowserHelper.onHttpUrlLoaded();
		}
	}

	// Local files are served through the app's content provider
	private String rewriteUrl(String url) {
		if (AppUtils.isLocalFileUrl(url) && !UrlUtils.isExcludedFromProvider(url)) {
			Uri u = Uri.parse(url);
			return "content://com.fenronia.browser.localfileprovider" + u.getEncodedPath();
		}
		return url;
	}

	/**
	 * Moves the shared title bar view into this web view; a null argument detaches the current
	 * one. From Jelly Bean on, nothing is embedded and the activity is told so.
	 */
	public void setTitleBar(BrowserTitlebar title) {
		if (AppUtils.isJellyBeanOrLater()){
			embeddedTitleBar = null;
			activity.onTitleBarNotEmbedded();
			return;
		}
		
		Logger.debug("DFWebView", "setEmbeddedTitleBar mActivity.isInHomeView() = "
				+ activity.isInHomeView());
		// Passing the bar that is already embedded does nothing.
		if (title != embeddedTitleBar) {
			boolean okay = true;
			if (title != null) {
				ViewGroup titleBarParent = (ViewGroup) title.getParent();
				if (titleBarParent != null) {
					// When the bar sits in another BoatWebView, that view detaches it and forgets
					// it first, so the bar has a single parent.
					if (titleBarParent instanceof BoatWebView) {
						((BoatWebView) title.getParent()).attachTitleBar(null);
						((BoatWebView) titleBarParent).embeddedTitleBar = null;
						Logger.debug("DFWebView",
								"setEmbeddedTitleBar success from other webview");
					} else if (!activity.isInHomeView()) {
						titleBarParent.removeView(title);
						Logger.debug("DFWebView",
								"setEmbeddedTitleBar success from homeview");
					} else {
						okay = false;
					}
				} else {
					okay = true;
				}
			} else {
				Logger.debug("DFWebView", "setEmbeddedTitleBar success null");
			}

			if (okay) {
				Logger.debug("DFWebView",
						"setEmbeddedTitleBar success ------------");
				// WebView receives the bar before the field is updated.
				this.attachTitleBar(title);
				embeddedTitleBar = title;
			}

		}
	}

	/**
	 * Height of the embedded bar, 0 when none.
	 */
	public int getTitleHeight() {
		return this.embeddedTitleBar != null ? this.embeddedTitleBar
				.getHeight() : 0;
	}

	public View getEmbeddedTitleBar() {
		return this.embeddedTitleBar;
	}

	/**
	 * No null check is made. When the method is missing, the resulting NullPointerException is
	 * caught and the call does nothing.
	 */
	public void setFindIsUp(boolean up) {
		try {
			setFindIsUpMethod.invoke(this, up);
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Writes WebView's private field; does nothing when the field is absent.
	 */
	public void setTouchSelection(boolean v) {
		if (touchSelectionField != null) {
			try {
				touchSelectionField.set(this, v);
			} catch (IllegalArgumentException e) {
				;
			} catch (IllegalAccessException e) {
				;
			}
		}

	}

	public void setExtendSelection(boolean v) {
		if (extendSelectionField != null) {
			try {
				extendSelectionField.set(this, v);
			} catch (IllegalArgumentException e) {
				;
			} catch (IllegalAccessException e) {
				;
			}
		}

	}

	/**
	 * Reads WebView's own selecting flag; false when the field is absent or unreadable.
	 */
	public boolean getSelectingText() {
		boolean ret = false;
		if (selectingTextField != null) {
			try {
				ret = ((Boolean) selectingTextField.get(this)).booleanValue();
			} catch (IllegalArgumentException e) {
				;
			} catch (IllegalAccessException e) {
				;
			}
		}

		return ret;
	}

	public void setShiftIsPressed(boolean v) {
		if (shiftIsPressedField != null) {
			try {
				shiftIsPressedField.set(this, v);
			} catch (IllegalArgumentException e) {
				;
			} catch (IllegalAccessException e) {
				;
			}
		}

	}

	/**
	 * The horizontal scroll offset is added before the reflected conversion. For example, view x
	 * 100 with scrollX 300 passes 400. The result is 0 when the method is missing or fails.
	 */
	public int toContentX(int viewX) {
		Integer ret = null;
		if (viewToContentXMethod != null) {
			try {
				ret = (Integer) viewToContentXMethod.invoke(this,
						new Object[] { viewX + this.getScrollX() });
			} catch (SecurityException e) {
				;
			} catch (IllegalAccessException e) {
				;
			} catch (IllegalArgumentException e) {
				;
			} catch (InvocationTargetException e) {
				;
			}
		}

		return ret != null ? ret.intValue() : 0;
	}

	/**
	 * Same as toContentX on the vertical axis, adding scrollY.
	 */
	public int toContentY(int viewY) {
		Integer ret = null;
		if (this.viewToContentYMethod != null) {
			try {
				ret = (Integer) this.viewToContentYMethod.invoke(this,
						new Object[] { viewY + this.getScrollY() });
			} catch (SecurityException e) {
				;
			} catch (IllegalAccessException e) {
				;
			} catch (IllegalArgumentException e) {
				;
			} catch (InvocationTargetException e) {
				;
			}
		}

		return ret != null ? ret.intValue() : 0;
	}

	/**
	 * Converts the view point to content coordinates, moves one end of the native selection, and
	 * invalidates so the highlight redraws. Does nothing when the native method is missing.
	 */
	public void moveSelection(int x, int y, boolean startOrEnd) {
		if (nativeMoveSelectionMethod != null) {
			int contentX = this.toContentX(x);
			int contentY = this.toContentY(y);

			try {
				this.nativeMoveSelectionMethod.invoke(this, new Object[] {
						Integer.valueOf(contentX), Integer.valueOf(contentY),
						Boolean.valueOf(startOrEnd) });
			} catch (SecurityException e) {
				;
			} catch (IllegalArgumentException e) {
				;
			} catch (InvocationTargetException e) {
				;
			} catch (IllegalAccessException e) {
				;
			}

			this.invalidate();
		}

	}

	/**
	 * Custom selection start for API 7 and 8: shift emulation, mode on, both points zeroed so the
	 * first ACTION_DOWN places them, and touch selection off until then.
	 */
	public void beginSelection() {
		this.emulateShiftHeld();
		this.textSelectMode = true;
		this.selectEnd.x = this.selectStart.x = 0;
		this.selectEnd.y = this.selectStart.y = 0;
		this.setTouchSelection(false);
	}

	/**
	 * menuId 0 cancels: WebView's selection fields are cleared without copying. A nonzero id
	 * commits the copy; 2 shares and 3 searches the copied text when the handler reads the
	 * clipboard 100 ms later, and other ids only copy.
	 */
	public void endSelection(int menuId) {
		this.textSelectMode = false;
		this.activity.hideStartHandle();
		this.activity.hideEndHandle();
		if (menuId != 0) {
			if (this.commitCopyMethod != null) {
				try {
					this.commitCopyMethod.invoke(this, new Object[0]);
				} catch (SecurityException e) {
					;
				} catch (IllegalAccessException e) {
					;
				} catch (IllegalArgumentException e) {
					;
				} catch (InvocationTargetException e) {
					;
				}
			}

			switch (menuId) {
			case 2:
				this.sendDelayed(MSG_SHARE_URL, 100);
				break;
			case 3:
				this.sendDelayed(MSG_SEARCH_URL, 100);
			}
		} else {
			this.setTouchSelection(false);
			this.setExtendSelection(false);
			this.setShiftIsPressed(false);
		}

		this.activity.hideSelectionMenu();
		this.invalidate();
	}

	/**
	 * Returns the clipboard text, or an empty string when it holds none.
	 */
	public String getClipboardText() {
		ClipboardManager clip = (ClipboardManager) this.getContext()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence cs = clip.getText();
		return cs == null ? "" : cs.toString();
	}

	/**
	 * startTextSelection empties the clipboard on API 7 to 10 before selecting.
	 */
	public void clearClipboard() {
		ClipboardManager clip = (ClipboardManager) this.getContext()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText("");
	}

	/**
	 * Scales a content-unit size to view pixels through WebView's conversion. The result is 0 when
	 * unavailable, in which case onDraw clips to the viewport size.
	 */
	public int contentToView(int val) {
		Integer ret = null;
		if (contentToViewDimensionMethod != null) {
			try {
				ret = (Integer) this.contentToViewDimensionMethod.invoke(this,
						new Object[] { Integer.valueOf(val) });
			} catch (SecurityException e) {
				;
			} catch (IllegalAccessException e) {
				;
			} catch (IllegalArgumentException e) {
				;
			} catch (InvocationTargetException e) {
				;
			}
		}

		return ret != null ? ret.intValue() : 0;
	}

	/**
	 * WebView's visible title height, or 0 when unavailable.
	 */
	public int getTitleBarVisibleHeight() {
		Integer ret = null;
		if (getVisibleTitleHeightMethod != null) {
			try {
				ret = (Integer) this.getVisibleTitleHeightMethod.invoke(this,
						new Object[0]);
			} catch (SecurityException e) {
				;
			} catch (IllegalAccessException e) {
				;
			} catch (IllegalArgumentException e) {
				;
			} catch (InvocationTargetException e) {
				;
			}
		}

		return ret != null ? ret.intValue() : 0;
	}

	/**
	 * Does nothing when the method is missing.
	 */
	public void notifyFindDismissed() {
		if (notifyFindDialogDismissedMethod != null) {
			try {
				this.notifyFindDialogDismissedMethod.invoke(this, new Object[0]);
			} catch (SecurityException e) {
				;
			} catch (IllegalAccessException e) {
				;
			} catch (IllegalArgumentException e) {
				;
			} catch (InvocationTargetException e) {
				;
			}
		}

	}

	/**
	 * Selection start for API 9 and 10. Shift emulation runs only if WebView is not already
	 * selecting; the flag is set either way.
	 */
	public void selectTextLegacy() {
		if (!this.getSelectingText()) {
			this.emulateShiftHeld();
		}

		this.selectTextActive = true;
	}

	/**
	 * Acts only while isTextSelecting is true, and always tells WebView the selection is done.
	 * Below ICS a nonzero menuId copies and then shares (2) or searches (3), and the menu is
	 * hidden; from ICS on, menuId has no effect.
	 */
	public void endLegacySelection(int menuId) {
		if (this.isTextSelecting()) {
			if (this.selectionDoneMethod != null) {
				try {
					this.selectionDoneMethod.invoke(this, new Object[0]);
				} catch (SecurityException e) {
					;
				} catch (IllegalAccessException e) {
					;
				} catch (IllegalArgumentException e) {
					;
				} catch (InvocationTargetException e) {
					;
				}
			}

			if (!AppUtils.isIcsOrLater()) {
				if (menuId != 0 && copySelectionMethod != null) {
					try {
						copySelectionMethod.invoke(this, new Object[0]);
					} catch (SecurityException e) {
						;
					} catch (IllegalAccessException e) {
						;
					} catch (IllegalArgumentException e) {
						;
					} catch (InvocationTargetException e) {
						;
					}

					switch (menuId) {
					case 2:
						this.sendDelayed(MSG_SHARE_URL, 100);
						break;
					case 3:
						this.sendDelayed(MSG_SEARCH_URL, 100);
					}
				}

				this.activity.hideSelectionMenu();
			}

			this.selectTextActive = false;
		}

	}

	/**
	 * Posts an empty message of the given code after delay milliseconds.
	 */
	private void sendDelayed(int what, int delay) {
		Message msg = this.messageHandler.obtainMessage(what);
		this.messageHandler.sendMessageDelayed(msg, (long) delay);
	}

	/**
	 * The flag depends on API level: ICS and later read WebView's own mSelectingText field,
	 * Gingerbread to Honeycomb use selectTextActive, and older levels use textSelectMode.
	 */
	public boolean isTextSelecting() {
		return AppUtils.isIcsOrLater() ? this.getSelectingText() : (AppUtils
				.isGingerbreadOrLater() ? this.selectTextActive : this.textSelectMode);
	}

	public int getLastTouchX() {
		return this.lastTouchX;
	}

	public int getLastTouchY() {
		return this.lastTouchY;
	}

	/**
	 * The live Point is returned, so a caller's changes alter the selection state.
	 */
	public Point getSelectStart() {
		return this.selectStart;
	}

	public Point getSelectEnd() {
		return this.selectEnd;
	}

	public void setStartHandleBounds(int left, int top, int right, int bottom) {
		this.startHandleBounds.set(left, top, right, bottom);
	}

	public void setEndHandleBounds(int left, int top, int right, int bottom) {
		this.endHandleBounds.set(left, top, right, bottom);
	}

	/**
	 * Starts selection only when none is active. API 7-8 use the custom mode and 9-10 the
	 * shift-based mode, both after clearing the clipboard; later levels call WebView's selectText
	 * and show a toast when it does not succeed.
	 */
	public void startTextSelection() {
		if (!this.isTextSelecting()) {
			switch (Build.VERSION.SDK_INT) {
			case 7:
			case 8:
				this.clearClipboard();
				this.beginSelection();
				break;
			case 9:
			case 10:
				this.clearClipboard();
				this.selectTextLegacy();
				break;
			default:
				this.trySelectText();
				if (!this.selectTextActive) {
					Logger.warn("DFWebView", "select text failed, notify user");
					AppUtils.showToast(this.getContext(),
							R.string.select_text_failed);
				}
			}
		}

	}

	/**
	 * Ends with menuId 0, so nothing is copied. Gingerbread and later end through
	 * endLegacySelection, older levels through endSelection.
	 */
	public void stopSelection() {
		if (this.isTextSelecting()) {
			if (AppUtils.isGingerbreadOrLater()) {
				this.endLegacySelection(0);
			} else {
				this.endSelection(0);
			}
		}

	}

	/**
	 * Ends any selection and notifies the activity before navigating.
	 */
	public void goBack() {
		if (this.isTextSelecting()) {
			this.stopSelection();
		}
		
		activity.onHistoryNavigation();
		super.goBack();
	}

	public void goForward() {
		if (this.isTextSelecting()) {
			this.stopSelection();
		}

		activity.onHistoryNavigation();
		super.goForward();
	}
	/**
	 * Only the fling velocity is reset here. Selection and activity notification are left alone.
	 */
	public void goBackOrForward(int steps) {
		super.goBackOrForward(steps);
		this.flingVelocity = 0;
	}

	/**
	 * Ends any selection first. With reflow on, schedules the same debounced zoom-center update a
	 * pinch end does.
	 */
	public boolean zoomIn() {
		if (this.isTextSelecting()) {
			this.stopSelection();
		}

		boolean ret = super.zoomIn();
		if (autoReflowEnabled) {
			scheduleZoomUpdate();
		}

		return ret;
	}

	public boolean zoomOut() {
		if (this.isTextSelecting()) {
			this.stopSelection();
		}

		boolean ret = super.zoomOut();
		if (autoReflowEnabled) {
			scheduleZoomUpdate();
		}

		return ret;
	}

	/**
	 * Compares squared distances; a tie picks the end handle. For example, start (100,100), end
	 * (300,100) and a touch at (190,100) give 8100 against 12100, so the result is 0 (start).
	 */
	private int nearestHandle(int x, int y) {
		int disStart = (selectStart.x - x) * (selectStart.x - x)
				+ (selectStart.y - y) * (selectStart.y - y);
		int disEnd = (selectEnd.x - x) * (selectEnd.x - x)
				+ (selectEnd.y - y) * (selectEnd.y - y);
		return (disEnd > disStart) ? 0/* start */: 1/* end */;
	}

	/**
	 * An exception from WebView's layout is logged, and the frame is reported as unchanged.
	 */
	protected boolean setFrame(int left, int top, int right, int bottom) {
		boolean changed = false;
		try {
			changed = super.setFrame(left, top, right, bottom);
		} catch (Exception e) {
			Logger.error("DFWebView", "setFrame error",
					new Throwable());
		}

		return changed;
	}

	/**
	 * WebView's zoom buttons controller, or null when unavailable.
	 */
	public ZoomButtonsController getZoomButtons() {
		ZoomButtonsController controller = null;
		if (getZoomButtonsControllerMethod != null) {
			try {
				controller = (ZoomButtonsController) getZoomButtonsControllerMethod
						.invoke(this, new Object[0]);
			} catch (SecurityException e) {
				;
			} catch (IllegalAccessException e) {
				;
			} catch (IllegalArgumentException e) {
				;
			} catch (InvocationTargetException e) {
				;
			}
		}

		return controller;
	}

	public void setFindHeight(int h) {
		if (setFindDialogHeightMethod != null) {
			try {
				setFindDialogHeightMethod.invoke(this, new Object[] { h });
			} catch (SecurityException e) {
				;
			} catch (IllegalAccessException e) {
				;
			} catch (IllegalArgumentException e) {
				;
			} catch (InvocationTargetException e) {
				;
			}
		}

	}

	public void clearSelectTextFlag() {
		this.selectTextActive = false;
	}

	/**
	 * Looks up WebView's setJsFlags on first use and passes the string through; failures are
	 * printed.
	 */
	public void setJsFlags2(String js) {
		if (setJsFlagsMethod == null) {
			try {
				setJsFlagsMethod = WebView.class.getDeclaredMethod("setJsFlags",
						String.class);
				setJsFlagsMethod.setAccessible(true);
			} catch (NoSuchMethodException e) {
			}
		}

		if (setJsFlagsMethod != null) {
			
			try {
				setJsFlagsMethod.invoke(this, js);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the chrome client WebView holds, or null when the getter is missing or fails.
	 */
	public WebChromeClient chromeClient (){
		
		if (getWebChromeClientMethod == null) {
			try {
				getWebChromeClientMethod = WebView.class.getDeclaredMethod("getWebChromeClient");
				getWebChromeClientMethod.setAccessible(true);
			} catch (NoSuchMethodException e) {
			}
		}

		if (getWebChromeClientMethod != null) {
			
			try {
				WebChromeClient _ret = (WebChromeClient) getWebChromeClientMethod.invoke(this);
				return _ret;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}	
		
		return null;
	}
	
	/**
	 * Page width in content units, or 0 when the getter is unavailable. onDraw scales it with
	 * contentToView.
	 */
	public int contentWidth() {
		
		if (getContentWidthMethod == null) {
			try {
				getContentWidthMethod = WebView.class.getDeclaredMethod("getContentWidth");
				getContentWidthMethod.setAccessible(true);
			} catch (NoSuchMethodException e) {
			}
		}

		Integer ret = null;
		if (getContentWidthMethod != null) {
			
			try {
				ret = (Integer) getContentWidthMethod.invoke(this);
			} catch (IllegalArgumentException e) {
				ret = null;
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				ret = null;
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				ret = null;
				e.printStackTrace();
			}
		}	
		return  ret == null ? 0 : ret.intValue();
	}
	
	/**
	 * Stores the outcome in selectTextActive, which startTextSelection checks. It is false when
	 * the method is missing, throws or returns false.
	 */
	public boolean trySelectText(){
		if (selectTextMethod == null) {
			try {
				selectTextMethod = WebView.class.getDeclaredMethod("selectText");
				selectTextMethod.setAccessible(true);
			} catch (NoSuchMethodException e) {
			}
		}
		
		Boolean ret = null;
		if (selectTextMethod != null) {
			
			try {
				ret = (Boolean) selectTextMethod.invoke(this);
			} catch (IllegalArgumentException e) {
				ret = null;
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				ret = null;
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				ret = null;
				e.printStackTrace();
			}
		}
		
		selectTextActive = ret == null ? false : ret.booleanValue();
		return selectTextActive;
	}
	
	/**
	 * Below Jelly Bean only; a null view detaches the current bar.
	 */
	public void attachTitleBar(View title) {
		if (!AppUtils.isJellyBeanOrLater()){
			if (setEmbeddedTitleBarMethod == null) {
				try {
					setEmbeddedTitleBarMethod = WebView.class.getDeclaredMethod("setEmbeddedTitleBar", View.class);
					setEmbeddedTitleBarMethod.setAccessible(true);
				} catch (NoSuchMethodException e) {
				}
			}
	
			if (setEmbeddedTitleBarMethod != null) {
				
				try {
					setEmbeddedTitleBarMethod.invoke(this, title);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sets the page cache size on the given settings through the reflected setter; does nothing
	 * when it is absent.
	 */
	public void applyPageCacheCapacity (WebSettings settings, int pages) {
		if (setPageCacheCapacityMethod == null) {
			try {
				setPageCacheCapacityMethod = WebSettings.class.getDeclaredMethod("setPageCacheCapacity", int.class);
				setPageCacheCapacityMethod.setAccessible(true);
			} catch (NoSuchMethodException e) {
			}
		}
		
		if (setPageCacheCapacityMethod != null) {
			
			try {
				setPageCacheCapacityMethod.invoke(settings, pages);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Toggles workers on the given settings through the reflected setter; does nothing when it is
	 * absent.
	 */
	public void applyWorkersEnabled (WebSettings settings, boolean enabled) {
		if (setWorkersEnabledMethod == null) {
			try {
				setWorkersEnabledMethod = WebSettings.class.getDeclaredMethod("setWorkersEnabled", boolean.class);
				setWorkersEnabledMethod.setAccessible(true);
			} catch (NoSuchMethodException e) {
			}
		}
		
		if (setWorkersEnabledMethod != null) {
			
			try {
				setWorkersEnabledMethod.invoke(settings, enabled);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setAutoReflowEnabled(boolean enabled){
	    // Changes state only when the value differs and AppUtils reports the device supports
	    // reflow. Otherwise the call has no effect.
	    if (enabled != this.autoReflowEnabled && AppUtils.isAutoReflowSupported(getContext())){
	    	this.autoReflowEnabled = enabled;
		    if (this.autoReflowEnabled){
		      this.initScaleDetector();
		    } else{
		      this.releaseScaleDetector();
		    }
	    }
	}
	
	/**
	 * Creates the detector at most once; releaseScaleDetector drops it.
	 */
	private void initScaleDetector(){
	    if (this.scaleDetector == null) {
	      this.scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureListener());
	    }
	  }
	
	private void releaseScaleDetector()
	  {
	    this.scaleDetector = null;
	  }
	
	  /**
	   * Runs from the handler after a pinch ends or a zoom button is used. It stores the current
	   * scale as the text-wrap scale and the pinch focus as anchor and zoom center, then asks
	   * WebView to resend its view size.
	   */
	  private void applyZoomCenter(){
	    if (AppUtils.isIcsOrLater()){
	      if (zoomManagerField == null) {
	        try {
	          Class zoomManagerClass = Class.forName("android.webkit.ZoomManager");
	          textWrapScaleField = zoomManagerClass.getDeclaredField("mTextWrapScale");
	          textWrapScaleField.setAccessible(true);
	          anchorXField = zoomManagerClass.getDeclaredField("mAnchorX");
	          anchorXField.setAccessible(true);
	          anchorYField = zoomManagerClass.getDeclaredField("mAnchorY");
	          anchorYField.setAccessible(true);
	          zoomCenterXField = zoomManagerClass.getDeclaredField("mZoomCenterX");
	          zoomCenterXField.setAccessible(true);
	          zoomCenterYField = zoomManagerClass.getDeclaredField("mZoomCenterY");
	          zoomCenterYField.setAccessible(true);
	          // Reached only after all five ZoomManager fields were found. If one is missing,
	          // zoomManagerField stays null, applyZoomState returns without acting, and the lookup
	          // repeats next time.
	          initZoomFields();
	        }
	        catch (NoSuchFieldException e) {
	          e.printStackTrace();
	        }
	        catch (ClassNotFoundException e) {
	          e.printStackTrace();
	        }
	      }
	      
	      // The zoom state lives on the ZoomManager object, while sendViewSizeZoom is invoked on
	      // this view.
	      applyZoomState(getZoomManager(), getWebViewObj());
	    } else {
	      if (textWrapScaleField == null) {
	        try {
	          textWrapScaleField = WebView.class.getDeclaredField("mTextWrapScale");
	          textWrapScaleField.setAccessible(true);
	          anchorXField = WebView.class.getDeclaredField("mAnchorX");
	          anchorXField.setAccessible(true);
	          anchorYField = WebView.class.getDeclaredField("mAnchorY");
	          anchorYField.setAccessible(true);
	          zoomCenterXField = WebView.class.getDeclaredField("mZoomCenterX");
	          zoomCenterXField.setAccessible(true);
	          zoomCenterYField = WebView.class.getDeclaredField("mZoomCenterY");
	          zoomCenterYField.setAccessible(true);
	          lastHeightSentField = WebView.class.getDeclaredField("mLastHeightSent");
	          lastHeightSentField.setAccessible(true);
	          sendViewSizeZoomMethod = WebView.class.getDeclaredMethod("sendViewSizeZoom", new Class[0]);
	          sendViewSizeZoomMethod.setAccessible(true);
	        }
	        catch (NoSuchFieldException e) {
	          e.printStackTrace();
	        }
	        catch (NoSuchMethodException e) {
	          e.printStackTrace();
	        }
	      }
	      
	      // Below ICS the fields are on WebView itself. The order is: text-wrap scale, anchor,
	      // mLastHeightSent set to 0, then the no-argument sendViewSizeZoom.
	      if (textWrapScaleField != null) {
	        try {
	          textWrapScaleField.set(this, Float.valueOf(getScale()));
	        }
	        catch (Exception e)
	        {
	          e.printStackTrace();
	        }
	      }
	      setZoomAnchor(this, toContentX((int)scaleFocusX), toContentY((int)scaleFocusY));
	      
	      if (lastHeightSentField != null) {
	        try {
	          lastHeightSentField.set(this, Integer.valueOf(0));
	        }
	        catch (Exception e)
	        {
	          e.printStackTrace();
	        }
	      }
	      
	      if (sendViewSizeZoomMethod != null) {
	        try {
	          sendViewSizeZoomMethod.invoke(this, new Object[0]);
	        }
	        catch (Exception e)
	        {
	          e.printStackTrace();
	        }
	      }
	    }
	  }
	
	/**
	 * Does nothing unless the mZoomManager field was resolved and holds an object.
	 * sendViewSizeZoom takes one boolean here, passed true.
	 */
	protected void applyZoomState(Object zoomManager, Object webView){
	    if ((zoomManagerField == null) || (zoomManager == null)) {
	      return;
	    }
	    if (textWrapScaleField != null) {
	      try {
	        textWrapScaleField.set(zoomManager, Float.valueOf(getScale()));
	      }
	      catch (Exception e)
	      {
	        e.printStackTrace();
	      }
	    }
	    setZoomAnchor(zoomManager, toContentX((int)scaleFocusX), toContentY((int)scaleFocusY));
	    
	    
	    if (sendViewSizeZoomMethod != null) {
	      try {
	        sendViewSizeZoomMethod.invoke(webView, new Object[] { Boolean.valueOf(true) });
	      }
	      catch (Exception e)
	      {
	        e.printStackTrace();
	      }
	    }
	  }
	  
	  /**
	   * Anchors get content coordinates and centers get the raw float focus. For example, focus
	   * (360.7,500.2) sets anchor X to toContentX(360) and zoom center X to 360.7.
	   */
	  protected void setZoomAnchor(Object target, int x, int y)
	  {
	    if (target == null) {
	      return;
	    }
	    if (anchorXField != null) {
	      try {
	        anchorXField.set(target, Integer.valueOf(x));
	      }
	      catch (Exception e)
	      {
	        e.printStackTrace();
	      }
	    }
	    
	    if (anchorYField != null) {
	      try {
	        anchorYField.set(target, Integer.valueOf(y));
	      }
	      catch (Exception e)
	      {
	        e.printStackTrace();
	      }
	    }
	    
	    if (zoomCenterXField != null) {
	      try {
	        zoomCenterXField.set(target, Float.valueOf(scaleFocusX));
	      }
	      catch (Exception e)
	      {
	        e.printStackTrace();
	      }
	    }
	    
	    if (zoomCenterYField != null) {
	      try {
	        zoomCenterYField.set(target, Float.valueOf(scaleFocusY));
	      }
	      catch (Exception e)
	      {
	        e.printStackTrace();
	      }
	    }
	  }
	  
	  /**
	   * Resolves the ZoomManager holder and the boolean-argument sendViewSizeZoom used on ICS and
	   * later.
	   */
	  protected void initZoomFields() {
	    try {
	      zoomManagerField = WebView.class.getDeclaredField("mZoomManager");
	      zoomManagerField.setAccessible(true);
	      sendViewSizeZoomMethod = WebView.class.getDeclaredMethod("sendViewSizeZoom", new Class[] { Boolean.TYPE });
	      sendViewSizeZoomMethod.setAccessible(true);
	    }
	    catch (NoSuchFieldException e) {
	      e.printStackTrace();
	    }
	    catch (NoSuchMethodException e) {
	      e.printStackTrace();
	    }
	  }
	  
	  /**
	   * The ZoomManager object held by this view, or null when the field is unresolved or
	   * unreadable.
	   */
	  protected Object getZoomManager() {
	    Object zoomManager = null;
	    if (zoomManagerField != null) {
	      try {
	        zoomManager = zoomManagerField.get(this);
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	      }
	    }
	    return zoomManager;
	  }

	  /**
	   * The object applyZoomState invokes sendViewSizeZoom on.
	   */
	  protected Object getWebViewObj() {
	    return this;
	  }
	  
	  /**
	   * Any pending update is removed first, so a burst of zoom calls yields a single update 200
	   * ms after the last one.
	   */
	  private void scheduleZoomUpdate() {
	    this.messageHandler.removeMessages(MSG_APPLY_ZOOM_CENTER);
	    Message msg = this.messageHandler.obtainMessage(MSG_APPLY_ZOOM_CENTER);
	    this.messageHandler.sendMessageDelayed(msg, 200L);
	  }
	  
	 protected void initScroller(){
		    // While both scrollers are null, the lookup runs again on every computeScroll. From
		    // Jelly Bean on it reads nothing.
		    if ((this.overScroller == null) && (this.scroller == null)) {
		    	try {
		    		if (!AppUtils.isJellyBeanOrLater()) {
			    		Field mScroller = WebView.class.getDeclaredField("mScroller");
			    		mScroller.setAccessible(true);
			    		if (AppUtils.isGingerbreadOrLater()) {
			    			this.overScroller = (OverScroller)mScroller.get(this);
			    		} else {
			    			this.scroller = (Scroller)mScroller.get(this);
			    		}
		    		}
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    }
		  }
	 
	 
	 
	  /**
	   * After WebView advances its scroll, a running scroller checks the fling against the
	   * thresholds. An idle scroller schedules the edge-state follow-up.
	   */
	  public void computeScroll() {
		    initScroller();
		    try {
		      super.computeScroll();
		      if (this.overScroller != null) {
		    	  if (this.overScroller.computeScrollOffset() || !this.overScroller.isFinished()) {
		  	        checkFlingEdge();
		  	      } else {
		  	        scheduleEdgeCheck();
		  	      }
		      } else if (this.scroller != null) {
		    	  if (this.scroller.computeScrollOffset() || !this.scroller.isFinished()) {
		  	        checkFlingEdge();
		  	      } else {
		  	        scheduleEdgeCheck();
		  	      }
		      }
		      
		    } catch (Exception e) {
		      e.printStackTrace();
		    }
		  }
	  
	  /**
	   * The threshold depends on direction. For example, at density 2 on ICS, 6000 exceeds 5600
	   * and posts true; -5000 is compared against 4800 and posts false; 3000 posts nothing.
	   */
	  private void checkFlingEdge() {
		    int tmpThreshhold = this.flingThresholdDown;
		    if (this.flingVelocity < 0) {
		      tmpThreshhold = this.flingThresholdUp;
		    }
		    if (this.flingVelocity > tmpThreshhold) {
		      postEdgeMessage(true);
		    } else if (this.flingVelocity < -tmpThreshhold) {
		      postEdgeMessage(false);
		    }
		  }
	  
	  private void postEdgeMessage(boolean start) {
		    // For positive velocity the distance is mScrollY; otherwise it is the scaled content
		    // height minus mScrollY. A message is posted only when that distance is at least three
		    // view heights; for example, view height 1000 with mScrollY 2500 and positive velocity
		    // posts nothing.
		    int distanceToEdge = Math.round(getContentHeight() * getScale()) - mScrollY;
		    if (this.flingVelocity > 0) {
		      distanceToEdge = mScrollY;
		    }
		    if (distanceToEdge >= getHeight() * 3) {
		      // A true request cancels the scroller-finished and reset messages and posts one
		      // update 100 ms later; a false request does the reverse. A pending message of the
		      // same kind is not posted again.
		      if (start) {
		        this.messageHandler.removeMessages(MSG_TOP_SCROLLER_FINISHED);
		        this.messageHandler.removeMessages(MSG_BOTTOM_SCROLLER_FINISHED);
		        this.messageHandler.removeMessages(MSG_RESET_AT_EDGE);
		        if (!this.messageHandler.hasMessages(MSG_UPDATE_AT_EDGE)) {
		          this.messageHandler.sendEmptyMessageDelayed(MSG_UPDATE_AT_EDGE, 100L);
		        }
		      } else {
		        this.messageHandler.removeMessages(MSG_TOP_SCROLLER_FINISHED);
		        this.messageHandler.removeMessages(MSG_BOTTOM_SCROLLER_FINISHED);
		        this.messageHandler.removeMessages(MSG_UPDATE_AT_EDGE);
		        if (!this.messageHandler.hasMessages(MSG_RESET_AT_EDGE)) {
		          this.messageHandler.sendEmptyMessageDelayed(MSG_RESET_AT_EDGE, 100L);
		        }
		      }
		    }
		  }
	  
	  /**
	   * Records the state and reports it to the activity.
	   */
	  private void setAtEdge(boolean atEdge) {
		    this.atEdge = atEdge;
		    this.activity.onFlingEdgeChanged(atEdge);
		  }
		  
	  /**
	   * Called on each computeScroll while the scroller is idle. If an edge update or reset is
	   * pending, both scroller-finished messages are dropped. Otherwise one finished message,
	   * chosen by atEdge, is posted 100 ms out unless already pending. Both finished messages lead
	   * to resetFling.
	   */
	  private void scheduleEdgeCheck() {
		    if ((this.messageHandler.hasMessages(MSG_UPDATE_AT_EDGE)) || (this.messageHandler.hasMessages(MSG_RESET_AT_EDGE)))
		    {
		      this.messageHandler.removeMessages(MSG_TOP_SCROLLER_FINISHED);
		      this.messageHandler.removeMessages(MSG_BOTTOM_SCROLLER_FINISHED);
		    }
		    else if (this.atEdge) {
		      if (this.messageHandler.hasMessages(MSG_TOP_SCROLLER_FINISHED)) {
		        this.messageHandler.removeMessages(MSG_BOTTOM_SCROLLER_FINISHED);
		      } else {
		        this.messageHandler.sendEmptyMessageDelayed(MSG_TOP_SCROLLER_FINISHED, 100L);
		      }
		    } else if (this.messageHandler.hasMessages(MSG_BOTTOM_SCROLLER_FINISHED)) {
		      this.messageHandler.removeMessages(MSG_TOP_SCROLLER_FINISHED);
		    } else {
		      this.messageHandler.sendEmptyMessageDelayed(MSG_BOTTOM_SCROLLER_FINISHED, 100L);
		    }
		  }
	  
	  /**
	   * Keeps the velocity while an edge update or reset is pending or the activity declines;
	   * otherwise sets it to 0.
	   */
	  private void resetFling() {
		    if (this.messageHandler.hasMessages(MSG_UPDATE_AT_EDGE)) {
		      return;
		    }
		    if (this.messageHandler.hasMessages(MSG_RESET_AT_EDGE)) {
		      return;
		    }
		    if (!this.activity.canResetFling()) {
		      return;
		    }
		    this.flingVelocity = 0;
		  }
	  
	  /**
	   * Clears the velocity and every pending edge message, so no later message changes the edge
	   * state.
	   */
	  public void stopFling() {
		    this.flingVelocity = 0;
		    this.messageHandler.removeMessages(MSG_RESET_AT_EDGE);
		    this.messageHandler.removeMessages(MSG_UPDATE_AT_EDGE);
		    this.messageHandler.removeMessages(MSG_BOTTOM_SCROLLER_FINISHED);
		    this.messageHandler.removeMessages(MSG_TOP_SCROLLER_FINISHED);
		  }

	
	/**
	 * Runs the delayed work posted by this view on the looper it was created on.
	 */
	private class ViewMessageHandler extends Handler {
		private ViewMessageHandler() {
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHARE_URL:
				// Reads the text the selection commit copied to the clipboard; an empty clipboard
				// sends nothing.
				String text = BoatWebView.this.getClipboardText();
				if (text.length() != 0) {
					CharSequence pageTitle = BoatWebView.this
							.getContext().getText(R.string.choosertitle_sharevia);
					BookmarkContract.shareText(
							BoatWebView.this.getContext(), text,
							pageTitle.toString());
				}
				break;
			case MSG_SEARCH_URL:
				// An empty clipboard starts nothing. Otherwise the query goes in a WEB_SEARCH
				// intent addressed to BrowserActivity in this package.
				String query = BoatWebView.this.getClipboardText();
				if (query.length() != 0) {
					BrowserActivity mActivity = (BrowserActivity) BoatWebView.this
							.getContext();
					Intent intent = new Intent("android.intent.action.WEB_SEARCH");
					intent.putExtra("query", query);
					intent.setClassName(mActivity.getPackageName(),
							BrowserActivity.class.getName());
					mActivity.startActivity(intent);
				}
				break;
			case MSG_APPLY_ZOOM_CENTER:
	            BoatWebView.this.applyZoomCenter();
	            break;
			case MSG_UPDATE_AT_EDGE:
		          // Edge state changes are skipped while a pinch is in progress.
		          if (!BoatWebView.this.scaling)
		          {
		            BoatWebView.this.setAtEdge(true);
		          }
		          break;
		          case MSG_RESET_AT_EDGE:
		          if (!BoatWebView.this.scaling)
		          {
		            BoatWebView.this.setAtEdge(false);
		          }
		          break;
		          // Both scroller-finished messages end the same way.
		          case MSG_TOP_SCROLLER_FINISHED:
		          BoatWebView.this.resetFling();
		          break;
		          case MSG_BOTTOM_SCROLLER_FINISHED:
		          BoatWebView.this.resetFling();
		          break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * The web view for the running system: BoatWebView19 from API 19 (no embedded title bar),
	 * BoatWebView16 on API 16 to 18, this class below that.
	 */
	public static BoatWebView create(Context context, boolean privateBrowsing) {
		// API 19 and later construct the subclass directly. API 16 to 18 load BoatWebView16 by
		// name through its Context-only constructor, so the private-browsing flag is not passed to
		// it. If loading or construction fails, the error is logged and this class is used with
		// the flag.
		if (Build.VERSION.SDK_INT >= 19) {
			return new BoatWebView19(context, privateBrowsing);
		}
		if (AppUtils.isJellyBeanOrLater()) {
			try {
				Class<?> c = context.getClassLoader().loadClass(
						"com.fenronia.browser.view.BoatWebView16");
				return (BoatWebView) c.getConstructor(Context.class).newInstance(context);
			} catch (Exception e) {
				Logger.error("DFWebView", "BoatWebView16 not available", e);
			}
		}
		return new BoatWebView(context, null, android.R.attr.webViewStyle, privateBrowsing);
	}

}
