/*
 * Extends WebView with a text-selection layer, a title bar embedded above the page, and guarded
 * access to WebView members that are not part of its public API. A static initializer looks most
 * of those members up by name once, and later helpers look theirs up on first use; the helpers
 * return 0, null or false, or do nothing, when a lookup or call fails. Touch events drive the
 * legacy selection: two screen points are dragged as handles, forwarded to the native selection,
 * and mirrored by handles and a menu owned by the BrowserActivity this view is built with.
 * enterSelectMode and exitSelectMode choose a selection path by platform level, and navigation,
 * zoom, focus loss, detaching and the back or menu key end an active selection first.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClassic;
import android.widget.ZoomButtonsController;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.util.AppLog;
import com.fenronia.browser.util.Toaster;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DFWebView extends WebView {
    
    /**
     * Handles to WebView fields found by name in the static block; each stays null when the field
     * does not exist on the running platform, and the matching setter or getter below then does
     * nothing or reports false.
     */
    private static Field extendSelectionField;
    private static Field touchSelectionField;
    private static Field selectingTextField;
    private static Field shiftIsPressedField;

    /**
     * Handles to WebView methods found by name; a null entry means the lookup failed and the
     * matching wrapper returns a default instead of calling it. setEmbeddedTitleBarMethod is not
     * filled in the static block but on the first call of setEmbeddedTitleBar2.
     */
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
    private static Method setEmbeddedTitleBarMethod;

    static {
        // Each lookup has its own try, so one missing member leaves only its own handle null and
        // the rest still load. setAccessible(true) is needed because getDeclaredField and
        // getDeclaredMethod also return non-public members, which reflection cannot otherwise
        // read, write or invoke.
        try {
            extendSelectionField = WebView.class.getDeclaredField("mExtendSelection");
            extendSelectionField.setAccessible(true);
        } catch (NoSuchFieldException e) {
        }
        
        try {
            touchSelectionField = WebView.class.getDeclaredField("mTouchSelection");
            touchSelectionField.setAccessible(true);
        } catch (NoSuchFieldException e) {
        }
        
        try {
            selectingTextField = WebView.class.getDeclaredField("mSelectingText");
            selectingTextField.setAccessible(true);
        } catch (NoSuchFieldException e) {
        }
        
        try {
            shiftIsPressedField = WebView.class.getDeclaredField("mShiftIsPressed");
            shiftIsPressedField.setAccessible(true);
        } catch (NoSuchFieldException e) {
        }

        try {
            setFindIsUpMethod = WebView.class.getDeclaredMethod("setFindIsUp", boolean.class);
            setFindIsUpMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
        }

        try {
            viewToContentXMethod = WebView.class.getDeclaredMethod("viewToContentX", int.class);
            viewToContentXMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
        }

        try {
            viewToContentYMethod = WebView.class.getDeclaredMethod("viewToContentY", int.class);
            viewToContentYMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
        }
        
        try {
            nativeMoveSelectionMethod = WebView.class.getDeclaredMethod("nativeMoveSelection", int.class, int.class, boolean.class);
            nativeMoveSelectionMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
        }

        try {
            commitCopyMethod = WebView.class.getDeclaredMethod("commitCopy");
            commitCopyMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
        }
        
        // selectionDone is looked up only when the newer selection path is in use; elsewhere
        // selectionDoneMethod stays null and endHoneycombSelection skips that call.
        if (Toaster.usesHoneycombSelection()) {
            try {
                selectionDoneMethod = WebView.class.getDeclaredMethod("selectionDone");
                selectionDoneMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
            }
        }
        
        try {
            contentToViewDimensionMethod = WebView.class.getDeclaredMethod("contentToViewDimension", int.class);
            contentToViewDimensionMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
        }
        
        try {
            getVisibleTitleHeightMethod = WebView.class.getDeclaredMethod("getVisibleTitleHeight");
            getVisibleTitleHeightMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
        }

        try {
            notifyFindDialogDismissedMethod = WebView.class.getDeclaredMethod("notifyFindDialogDismissed");
            notifyFindDialogDismissedMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
        }

        try {
            copySelectionMethod = WebView.class.getDeclaredMethod("copySelection");
            copySelectionMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
        }
        
        try {
            updateDefaultZoomDensityMethod = WebView.class.getDeclaredMethod("updateDefaultZoomDensity", int.class);
            updateDefaultZoomDensityMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
        }
        
        try {
            getZoomButtonsControllerMethod = WebView.class.getDeclaredMethod("getZoomButtonsController");
            getZoomButtonsControllerMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
        }
        
        try {
            setFindDialogHeightMethod = WebView.class.getDeclaredMethod("setFindDialogHeight", int.class);
            setFindDialogHeightMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
        }
    }    
    /**
     * Record which selection path is active; isSelectMode reads one or the other depending on the
     * platform.
     */
    private boolean legacySelectMode = false;
    private boolean honeycombSelectMode = false;
    /**
     * Selection endpoints in view coordinates; both at (0,0), as set by startSelection, means no
     * endpoint has been placed yet.
     */
    private Point selectStart = new Point();
    private Point selectEnd = new Point();
    /**
     * Bounds of the two handle views, pushed in through setStartHandleBounds and
     * setEndHandleBounds and used on ACTION_DOWN so a grabbed handle does not jump to the finger.
     */
    private Rect startHandleBounds = new Rect();
    private Rect endHandleBounds = new Rect();
    /**
     * Which endpoint the current gesture drags: 0 for the start point, 1 for the end point, as
     * picked on ACTION_DOWN.
     */
    private int touchMode;
    /**
     * Position of the previous touch event, used for the move threshold and exposed through
     * getLastTouchX and getLastTouchY.
     */
    private int lastTouchX;
    private int lastTouchY;
    /**
     * Distance from the finger to the anchor corner of the grabbed handle, kept for the whole
     * gesture so the endpoint moves by exactly as much as the finger.
     */
    private int handleOffsetX = 0;
    private int handleOffsetY = 0;
    /**
     * While true, onTouchEvent returns false at once, so this view neither reacts to nor consumes
     * touches.
     */
    private boolean touchBlocked = false;
    private BrowserActivity activity;
    /**
     * Receives the delayed messages posted after a copy with completion action 2 or 3.
     */
    private DelayedHandler handler = new DelayedHandler(this);
    /**
     * Title bar currently embedded in this view, or null; its height sets the top of the drawing
     * clip and the value of getTitleHeight.
     */
    private View embeddedTitleBar;
    
    public DFWebView(Context context) {
        super(context);
        bindActivity(context);
    }

    public DFWebView(Context context, AttributeSet set) {
        super(context, set, android.R.attr.webViewStyle);
        bindActivity(context);
    }

    public DFWebView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        bindActivity(context);
    }
    
    /**
     * The cast requires the view to be created with a BrowserActivity as its context; any other
     * context fails here with ClassCastException during construction.
     */
    private void bindActivity(Context context) {
        activity = (BrowserActivity) context;
    }
    
    /**
     * suspendTouch and resumeTouch toggle touchBlocked while holding this view's lock.
     */
    public synchronized void suspendTouch() {
        touchBlocked = true;
    }
    
    public synchronized void resumeTouch() {
        touchBlocked = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false reports the event as not handled by this view.
        if (touchBlocked) return false;
        if (event == null) {
            AppLog.warn("DFWebView", "Warning, touch event to DFWebView is null");
            return true;
        }

        int x = (int)event.getX();
        int y = (int)event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The first touch after startSelection finds both endpoints at (0,0), places both
                // at the finger and drags the end point; later touches grab whichever endpoint
                // nearestHandle finds closer.
                if (legacySelectMode) {
                    activity.hideSelectionMenu();
                    setTouchSelection(true);
                    setExtendSelection(true);
                    if (selectStart.x == 0 && selectStart.y == 0 && selectEnd.x == 0 && selectEnd.y == 0) {
                        handleOffsetX = 0;
                        handleOffsetY = 0;
                        selectStart.x = x;
                        selectStart.y = y;
                        selectEnd.x = x;
                        selectEnd.y = y;
                        touchMode = 1;
                    } else {
                        touchMode = nearestHandle(x, y);

                        if (touchMode == 0) {
                            // Inside the start handle the offsets map the finger to the handle's
                            // top-right corner. Example: bounds (100,200,140,240) and a touch at
                            // (120,210) give offsets 20 and 10, so selectStart becomes (140,200).
                            if (startHandleBounds.contains(x, y)) {
                                handleOffsetX = startHandleBounds.right - x;
                                handleOffsetY = y - startHandleBounds.top;
                            } else {
                                handleOffsetX = 0;
                                handleOffsetY = 0;
                            }
                            selectStart.x = x + handleOffsetX;
                            selectStart.y = y - handleOffsetY;
                        } else {
                            // For the end handle the anchor is the top-left corner. Example:
                            // bounds (300,200,340,240) and a touch at (320,230) give offsets 20
                            // and 30, so selectEnd becomes (300,200). A touch outside the handle
                            // uses zero offsets and the endpoint jumps to the finger.
                            if (endHandleBounds.contains(x, y)) {
                                handleOffsetX = x - endHandleBounds.left;
                                handleOffsetY = y - endHandleBounds.top;
                            } else {
                                handleOffsetX = 0;
                                handleOffsetY = 0;
                            }
                            selectEnd.x = x - handleOffsetX;
                            selectEnd.y = y - handleOffsetY;
                        }
                    }
                    
                    // Handles already showing are moved and missing ones are shown, so the first
                    // touch of a selection also makes them appear.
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
                    
                    // Both endpoints are sent each time, the start with right set to false and
                    // then the end with right set to true.
                    moveSelection(selectStart.x, selectStart.y, false);
                    moveSelection(selectEnd.x, selectEnd.y, true);
                } else if (honeycombSelectMode) {
                    activity.hideSelectionMenu();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Compares with the previous event, not with the down position: a step from
                // (100,100) to (104,100) differs by 4 and notifies the activity, while steps of 3
                // pixels or less in both axes do not.
                if (Math.abs(x-lastTouchX) > 3 || Math.abs(y-lastTouchY) > 3) {
                    ((BrowserActivity) getContext()).onWebViewTouchMoved();
                }
                if (legacySelectMode) {
                    // touchMode 1 moves the end point and any other value the start point; the
                    // offsets chosen on ACTION_DOWN are reapplied with the same signs so the
                    // endpoint keeps tracking the handle's anchor.
                    if (touchMode == 1) {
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
            case MotionEvent.ACTION_UP:
                if (legacySelectMode) {
                    // Lifting the finger shows the selection menu and applies the final position
                    // of the dragged endpoint.
                    activity.showSelectionMenu();
                    if (touchMode == 1) {
                        selectEnd.x = x - handleOffsetX;
                        selectEnd.y = y - handleOffsetY;
                    } else {
                        selectStart.x = x + handleOffsetX;
                        selectStart.y = y - handleOffsetY;
                    }
                    moveSelection(selectStart.x, selectStart.y, false);
                    moveSelection(selectEnd.x, selectEnd.y, true);
                } else if (honeycombSelectMode) {
                    activity.showSelectionMenu();
                }
                break;
        }
        // Recorded for every event, including those consumed by legacy selection.
        lastTouchX = x;
        lastTouchY = y;
        // In legacy selection WebView never receives the touch, so dragging a handle does not also
        // scroll or click the page.
        if (legacySelectMode) return true;

        // Failures inside WebView's own touch handling, including UnsatisfiedLinkError, are
        // printed and the event is reported as handled.
        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } catch (java.lang.UnsatisfiedLinkError e) {
            e.printStackTrace();
            return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore bracket the clip so it does not carry over to whatever draws on this
        // canvas afterwards.
        canvas.save();
        // Only the view the activity currently shows is clipped, to a band starting below the
        // embedded title bar. Content sizes are converted to view pixels and raised to at least
        // the activity's content area; with a 50-pixel bar, 800 pixels of content and a 600-pixel
        // area, the clip runs from y 50 to 850. With no bar, or a bar of zero height, no clip is
        // applied.
        if (activity.getCurrentWebView() == this) {
            int clipY = embeddedTitleBar == null ? 0 : embeddedTitleBar.getHeight();
            int clipH = contentToViewDimension2(getContentHeight()); // webview content height
            int clipW = contentToViewDimension2(getContentWidth2()); // webview content width

            clipH = Math.max(activity.getContentAreaHeight(), clipH);
            clipW = Math.max(activity.getContentAreaWidth(), clipW);
            if (clipY > 0) {
                canvas.clipRect(0, clipY, clipW, clipH+clipY);
            }
        }

        // Exceptions from WebView's drawing are printed and swallowed, so the canvas is still
        // restored.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching cancels any selection with action 0, which hides the activity's handles and
        // menu.
        if (legacySelectMode) {
            endLegacySelection(0);
        } else if (honeycombSelectMode) {
            endHoneycombSelection(0);
        }
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Losing focus cancels an active selection before WebView handles the change.
        if (!focused && isSelectMode()) exitSelectMode();
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
    
    @Override
    public void onWindowFocusChanged(boolean focused) {
        // While selecting, the window focus change is not passed to WebView at all.
        if (isSelectMode()) return;
        
        try {
            super.onWindowFocusChanged(focused);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Any exception from WebView's focus request is swallowed and reported as focus not taken.
        try {
            return super.requestFocus(direction, previouslyFocusedRect);
        } catch (Exception e) {
            return false;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and menu are consumed on key down during a selection, so that onKeyUp can use them
        // to cancel it.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
                && (legacySelectMode || honeycombSelectMode)) {
            return true;
        }
        try {
            return super.onKeyDown(keyCode, event);
        } catch (StackOverflowError e) {
            AppLog.warn("DFWebView", "catch StackOverflowError for webview", new Throwable());
            return true;
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // On key up, back or menu cancels whichever selection is active with action 0 and is
        // consumed; otherwise WebView handles the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)) {
            if (legacySelectMode) {
                endLegacySelection(0);
                return true;
            }
            if (honeycombSelectMode) {
                endHoneycombSelection(0);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * With WebViewClassic available the bar is never embedded; the field is cleared and the
     * activity updates its own bar. Otherwise the bar is first detached from its current parent:
     * taken from another DFWebView by clearing that view's embedding, or removed from any other
     * parent unless the activity is in its home view, in which case nothing changes. A null bar is
     * always accepted, and passing the bar already embedded does nothing.
     */
    public void setTitleBar(BrowserTitlebar titlebar) {
        if (Toaster.hasWebViewClassic()) {
            embeddedTitleBar = null;
            activity.updateTitleBar();
        } else {
            AppLog.debug("DFWebView", "setEmbeddedTitleBar mActivity.isInHomeView() = "+ activity.isInHomeView());

            if (titlebar != embeddedTitleBar) {
                boolean readyToAdd = false;
                if (titlebar != null) {
                    ViewGroup parent = (ViewGroup)titlebar.getParent();
                    if (parent != null) {
                        // Both the other view's WebView embedding and its field are cleared, so
                        // that view no longer clips its drawing for a bar it does not hold.
                        if (parent instanceof DFWebView) {
                            ((DFWebView)titlebar.getParent()).setEmbeddedTitleBar2(null);
                            ((DFWebView)parent).embeddedTitleBar = null;
                            readyToAdd = true;
                            AppLog.debug("DFWebView", "setEmbeddedTitleBar success from other webview");
                        } else if (!activity.isInHomeView()) {
                            parent.removeView(titlebar);
                            readyToAdd = true;
                            AppLog.debug("DFWebView", "setEmbeddedTitleBar success from homeview");
                        }
                    } else {
                        readyToAdd = true;
                    }
                } else {
                    // add null
                    readyToAdd = true;
                    AppLog.debug("DFWebView", "setEmbeddedTitleBar success null");
                }

                if (readyToAdd) {
                    AppLog.debug("DFWebView", "setEmbeddedTitleBar success ------------");
                    setEmbeddedTitleBar2(titlebar);
                    embeddedTitleBar = titlebar;
                }
            }
        }
    }
    
    /**
     * Height in pixels of the embedded bar, 0 when none is embedded.
     */
    public int getTitleHeight() {
        return embeddedTitleBar != null ? embeddedTitleBar.getHeight() : 0;
    }
    
    public View getEmbeddedTitleBar() {
        return embeddedTitleBar;
    }
    
    // reflection
    public void setFindUp(boolean up) {
        // Every exception is caught, so a missing method or a failed call is silently ignored.
        try {
            setFindIsUpMethod.invoke(this, up);
        } catch (Exception e) {
        } 
    }
    
    /**
     * For Select Text
     */
    public void setTouchSelection(boolean touchSelection) {
        // Each field setter writes straight into this WebView instance and does nothing when the
        // field was not found or the write is refused.
        if (touchSelectionField != null)
            try {
                touchSelectionField.set(this, touchSelection);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
    }
    
    public void setExtendSelection(boolean extendSelection) {
        if (extendSelectionField != null)
            try {
                extendSelectionField.set(this, extendSelection);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } 
    }
    
    public boolean getSelectingText() {
        boolean selectingText = false;
        // Reports false when the field is missing or cannot be read.
        if (selectingTextField != null)
            try {
                selectingText = (Boolean) selectingTextField.get(this);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } 
        return selectingText;
    }
    
    public void setShiftIsPressed(boolean shiftIsPressed) {
        if (shiftIsPressedField != null)
            try {
                shiftIsPressedField.set(this, shiftIsPressed);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } 
    }

    public int screenToContentX(int x) {
        Integer content = null;
        // The scroll offset is added first, turning a position on screen into one within the whole
        // view; with getScrollX() at 300, a touch at x 50 is converted from 350. Returns 0 when
        // the conversion is unavailable, which callers cannot tell apart from a real 0.
        if (viewToContentXMethod != null)
            try {
                content = (Integer) viewToContentXMethod.invoke(this, getScrollX() + x);
            } catch (SecurityException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }
        return content != null ? content : 0;
    }
    
    public int screenToContentY(int y) {
        Integer content = null;
        // Same as the horizontal case, using the vertical scroll offset.
        if (viewToContentYMethod != null)
            try {
                content = (Integer) viewToContentYMethod.invoke(this, getScrollY() + y);
            } catch (SecurityException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }
        return content != null ? content : 0;
    }
    
    public void moveSelection(int screenX, int screenY, boolean right) {
        // Without the native method the call does nothing, not even a redraw.
        if (nativeMoveSelectionMethod == null) return;
        
        int x = screenToContentX(screenX);
        int y = screenToContentY(screenY);

        try {
            nativeMoveSelectionMethod.invoke(this, x, y, right);
        } catch (SecurityException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        } 

        // Redrawn after every attempt, whether or not the native call succeeded.
        invalidate();
    }
    
    public void startSelection() {
        // Enters the legacy path: after emulateShiftHeld both endpoints are reset to (0,0), which
        // onTouchEvent reads as no endpoint placed, and touch selection stays off until the first
        // ACTION_DOWN turns it on.
        emulateShiftHeld();
        legacySelectMode = true;
        selectStart.x = selectStart.y = 0;
        selectEnd.x = selectEnd.y = 0;
        setTouchSelection(false);
    }

    public void endLegacySelection(int completionAction) {
        // The flag is cleared and both handles hidden whatever the action.
        legacySelectMode = false;
        activity.hideStartHandle();
        activity.hideEndHandle();

        // Action 0 cancels: the three selection flags are cleared and nothing is copied. Any other
        // value runs commitCopy, then 2 or 3 posts message 0 or 1 to the handler 100 ms later;
        // other non-zero values copy without posting.
        if (completionAction == 0) {
            setTouchSelection(false);
            setExtendSelection(false);
            setShiftIsPressed(false);
        } else {
            if (commitCopyMethod != null) {
                try {
                    commitCopyMethod.invoke(this);
                } catch (SecurityException e) {
                } catch (IllegalAccessException e) {
                } catch (IllegalArgumentException e) {
                } catch (InvocationTargetException e) {
                } 
            }
            switch (completionAction) {
                case 2:
                    sendDelayedMessage(0, 100);
                    break;

                case 3:
                    sendDelayedMessage(1, 100);
                    break;
            }
        }
        // The menu is hidden and the view redrawn on every path.
        activity.hideSelectionMenu();
        invalidate();
    }
    
    public String getClipboardText() {
        // Uses the older text-only android.text.ClipboardManager interface returned for
        // CLIPBOARD_SERVICE.
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence result = clipboard.getText();
        // A clipboard with no text gives an empty string instead of null.
        return result == null ? "" : result.toString();
    }
    
    public void clearClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText("");
    }
    
    /**
     * Converts a content length to view pixels through WebView's own conversion; returns 0 when
     * unavailable, which onDraw then raises to the activity's area size.
     */
    public int contentToViewDimension2(int contentPx) {
        Integer content = null;
        if (contentToViewDimensionMethod != null)
            try {
                content = (Integer) contentToViewDimensionMethod.invoke(this, contentPx);
            } catch (SecurityException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }
        return content != null ? content : 0;
    }
    
    /**
     * Height of the title area that WebView reports as visible; 0 when unavailable or failing.
     */
    public int getVisibleTitleHeight2() {
        Integer content = null;
        if (getVisibleTitleHeightMethod != null)
            try {
                content = (Integer) getVisibleTitleHeightMethod.invoke(this);
            } catch (SecurityException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }
        return content != null ? content : 0;
    }
    
    public void notifyFindDialogDismissed2() {
        // Calls WebView's find-dialog dismissal hook only if it was found; failures are ignored.
        if (notifyFindDialogDismissedMethod != null)
            try {
                notifyFindDialogDismissedMethod.invoke(this);
            } catch (SecurityException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }
    }
    
    public void beginSelectMode() {
        // emulateShiftHeld is called only when the selecting-text field reads false;
        // honeycombSelectMode is set either way.
        if (!getSelectingText()) emulateShiftHeld();
        honeycombSelectMode = true;
    }
    
    public void endHoneycombSelection(int completionAction) {
        // Does nothing unless isSelectMode holds. selectionDone runs first; the copy, delayed
        // message and menu hiding happen only when the platform lacks its own selection menu, and
        // the copy only for a non-zero action. Action 2 posts message 0 and action 3 message 1,
        // both after 100 ms.
        if (isSelectMode()) {
            if (selectionDoneMethod != null)
                try {
                    selectionDoneMethod.invoke(this);
                } catch (SecurityException e) {
                } catch (IllegalAccessException e) {
                } catch (IllegalArgumentException e) {
                } catch (InvocationTargetException e) {
                }

            if (!Toaster.hasSystemSelectionMenu()) {
                if (completionAction != 0 && copySelectionMethod != null) {
                    try {
                        copySelectionMethod.invoke(this);
                    } catch (SecurityException e) {
                    } catch (IllegalAccessException e) {
                    } catch (IllegalArgumentException e) {
                    } catch (InvocationTargetException e) {
                    }

                    switch (completionAction) {
                        case 2:
                            sendDelayedMessage(0, 100);
                            break;

                        case 3:
                            sendDelayedMessage(1, 100);
                            break;
                    }
                }
                activity.hideSelectionMenu();
            }
            // Cleared last, so isSelectMode still holds while the steps above run.
            honeycombSelectMode = false;
        }
    }
    
    private void sendDelayedMessage(int action, int delay) {
        // The action travels as the message's what value and reaches the handler after delay
        // milliseconds.
        Message message = handler.obtainMessage(action);
        handler.sendMessageDelayed(message, delay);
    }
    
    // public interface
    public boolean isSelectMode() {
        // Only one flag is consulted, chosen by Toaster.usesHoneycombSelection(), so a flag set by
        // the other path does not count as select mode.
        return Toaster.usesHoneycombSelection() ? honeycombSelectMode : legacySelectMode;
    }
    
    public int getLastTouchX() {
        return lastTouchX;
    }
    
    public int getLastTouchY() {
        return lastTouchY;
    }
    
    /**
     * Returns the stored Point itself, so changes made by the caller move the endpoint used for
     * selection.
     */
    public Point getSelectStart() {
        return selectStart;
    }
    
    public Point getSelectEnd() {
        return selectEnd;
    }
    
    /**
     * The bounds are compared directly with touch coordinates on ACTION_DOWN to choose the handle
     * offsets.
     */
    public void setStartHandleBounds(int l, int t, int r, int b) {
        startHandleBounds.set(l, t, r, b);
    }
    
    public void setEndHandleBounds(int l, int t, int r, int b) {
        endHandleBounds.set(l, t, r, b);
    }
    
    public void enterSelectMode() {
        // When already selecting nothing happens, so a second call cannot restart the selection.
        if (isSelectMode())
            return;
        
        // Eclair MR1 and Froyo use the legacy touch-driven path, Gingerbread the shift emulation
        // with honeycombSelectMode, and Honeycomb through Ice Cream Sandwich MR1 WebView's
        // selectText; the first two clear the clipboard first. Any other level only logs an error
        // and leaves select mode off.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.ECLAIR_MR1:
            case Build.VERSION_CODES.FROYO:
                clearClipboard();
                startSelection();
                break;
                
            case Build.VERSION_CODES.GINGERBREAD:
            case Build.VERSION_CODES.GINGERBREAD_MR1:
                clearClipboard();
                beginSelectMode();
                break;
                
            case Build.VERSION_CODES.HONEYCOMB:
            case Build.VERSION_CODES.HONEYCOMB_MR1:
            case Build.VERSION_CODES.HONEYCOMB_MR2:
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                selectText2();
                break;
                
            default:
                AppLog.error("DFWebView", "cannot enter select mode, invalid SDK API level, " + Build.VERSION.SDK_INT);
        }
    }
    
    public void exitSelectMode() {
        // Cancels with action 0 on the path matching the flag isSelectMode consulted.
        if (isSelectMode()) {
            if (Toaster.usesHoneycombSelection()) {
                endHoneycombSelection(0);
            } else {
                endLegacySelection(0);
            }
        }
    }
    
    @Override
    public void goBack() {
        // The selection ends before the activity is notified and before WebView navigates.
        if (isSelectMode()) exitSelectMode();
        activity.onWebViewNavigate();
        super.goBack();
    }
    
    @Override
    public void goForward() {
        if (isSelectMode()) exitSelectMode();
        activity.onWebViewNavigate();
        super.goForward();
    }
    
    @Override
    public boolean zoomIn() {
        // Zooming ends any selection before WebView zooms.
        if (isSelectMode()) exitSelectMode();
        return super.zoomIn();
    }
    
    @Override
    public boolean zoomOut() {
        if (isSelectMode()) exitSelectMode();
        return super.zoomOut();
    }

    /**
     * Compares squared distances from the touch to each endpoint, so no square root is needed.
     * Returns 0 only when the start point is strictly nearer; a tie picks the end. Example: start
     * (0,0), end (10,0): a touch at (4,0) gives 16 against 36 and picks the start, while one at
     * (5,0) ties at 25 and picks the end.
     */
    private int nearestHandle(int x, int y) {
        int a1 = (selectStart.x - x) * (selectStart.x - x) + (selectStart.y - y) * (selectStart.y - y);
        int a2 = (selectEnd.x - x) * (selectEnd.x - x) + (selectEnd.y - y) * (selectEnd.y - y);
        return a2 > a1 ? 0 : 1;
    }
    
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Any exception while WebView sets its frame is logged with the current stack and reported
        // as no change.
        try {
            return super.setFrame(l, t, r, b);
        } catch (Exception e) {
            AppLog.warn("DFWebView", "setFrame error", new Throwable());
            return false;
        }
    }
    
    public ZoomButtonsController getZoomButtonsController2() {
        ZoomButtonsController zoomController = null;
        // Returns null when the method is missing or the call fails, so callers must check the
        // result.
        if (getZoomButtonsControllerMethod != null)
            try {
                zoomController = (ZoomButtonsController) getZoomButtonsControllerMethod.invoke(this);
            } catch (SecurityException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }
        return zoomController;
    }

    public void setFindDialogHeight2(int height) {
        // Does nothing when the method is missing; failures are ignored.
        if (setFindDialogHeightMethod != null)
            try {
                setFindDialogHeightMethod.invoke(this, height);
            } catch (SecurityException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }
    }

    /**
     * Resets only the newer-path flag; WebView's own selection state and the activity's menu are
     * left as they are.
     */
    public void clearSelectFlag() {
        honeycombSelectMode = false;
    }

    // uses WebViewClassic where available, otherwise the hidden WebView method via reflection
    private static Method setJsFlagsMethod;
    public void setJsFlags2(String flags) {
        // With WebViewClassic the flags go straight to it; otherwise WebView's own method is used.
        if (Toaster.hasWebViewClassic()) {
            WebViewClassic webviewClassic = WebViewClassic.fromWebView(this);
            webviewClassic.setJsFlags(flags);
        } else {
            // The lookup runs on first use and again on every later call while it keeps failing,
            // since only a found method is cached.
            if (setJsFlagsMethod == null) {
                try {
                    setJsFlagsMethod = WebView.class
                            .getDeclaredMethod("setJsFlags",
                                    String.class);
                    setJsFlagsMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {
                }
            }
            if (setJsFlagsMethod != null) {
                try {
                setJsFlagsMethod.invoke(this, flags);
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

    private static Method getWebChromeClientMethod;
    /**
     * Uses the same two paths as setJsFlags2; null is returned when the lookup or call fails.
     */
    public WebChromeClient getWebChromeClient2() {
        if (Toaster.hasWebViewClassic()) {
            WebViewClassic webviewClassic = WebViewClassic.fromWebView(this);
            return webviewClassic.getWebChromeClient();
        } else {
            if (getWebChromeClientMethod == null) {
                try {
                    getWebChromeClientMethod = WebView.class
                            .getDeclaredMethod("getWebChromeClient");
                    getWebChromeClientMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {
                }
            }

            if (getWebChromeClientMethod != null) {
                try {
                return (WebChromeClient) getWebChromeClientMethod.invoke(this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private static Method getContentWidthMethod;
    public int getContentWidth2() {
        if (Toaster.hasWebViewClassic()) {
            WebViewClassic webviewClassic = WebViewClassic.fromWebView(this);
            return webviewClassic.getContentWidth();
        } else {
            if (getContentWidthMethod == null) {
                try {
                    getContentWidthMethod = WebView.class
                            .getDeclaredMethod("getContentWidth");
                    getContentWidthMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {
                }
            }

            // 0 when the width cannot be read; onDraw then falls back to the activity's content
            // width.
            Integer content = null;
            if (getContentWidthMethod != null) {
                try {
                content = (Integer) getContentWidthMethod.invoke(this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            return content != null ? content : 0;
        }
    }

    /**
     * Does nothing under WebViewClassic, matching setTitleBar, which never embeds there. Otherwise
     * the method is looked up on first use and passed the view, or null to remove the current bar.
     */
    public void setEmbeddedTitleBar2(View obj) {
        if (Toaster.hasWebViewClassic()) {
            return;
        }

        if (setEmbeddedTitleBarMethod == null) {
            try {
                setEmbeddedTitleBarMethod = WebView.class.getDeclaredMethod("setEmbeddedTitleBar", new Class[]{View.class});
                setEmbeddedTitleBarMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
            }
        }

        if (setEmbeddedTitleBarMethod != null) {
            try {
            setEmbeddedTitleBarMethod.invoke(this, new Object[]{obj});
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    private static Method selectTextMethod;
    /**
     * The result is stored as honeycombSelectMode, so select mode on this path is on only when
     * WebView accepted the request; a failed lookup or call leaves it false.
     */
    public boolean selectText2() {
        if (Toaster.hasWebViewClassic()) {
            WebViewClassic webviewClassic = WebViewClassic.fromWebView(this);
            honeycombSelectMode = webviewClassic.selectText();
        } else {
            if (selectTextMethod == null) {
                try {
                    selectTextMethod = WebView.class
                            .getDeclaredMethod("selectText");
                    selectTextMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {
                }
            }

            Boolean content = null;
            if (selectTextMethod != null) {
                try {
                content = (Boolean) selectTextMethod.invoke(this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            honeycombSelectMode = content != null ? content : false;
        }
        return honeycombSelectMode;
    }
}
