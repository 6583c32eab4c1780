package com.fenronia.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Web view subclass that reflects into the WebView instance to fix problems, add features, etc.
 * Overrides onTouchEvent() with a replacement for cut / select text.
 */
public class DFWebView extends WebView {

    // Reflection fields and methods
    private static Field extendSelectionField, touchSelectionField, selectingTextField, shiftPressedField;
    /**
     * Handles to hidden WebView members. Each one stays null when the running platform lacks it,
     * and every use checks for null. setFindIsUpMethod has no check, but the exception that
     * follows is caught.
     */
    private static Method setFindIsUpMethod, viewToContentXMethod, viewToContentYMethod, nativeMoveSelectionMethod,
            commitCopyMethod, getTitleHeightMethod, getVisibleTitleHeightMethod, drawContentMethod,
            notifyFindDialogDismissedMethod, copySelectionMethod;

    static {
        // Reflect into the WebView to get access to the state and commands
        try {
            extendSelectionField = WebView.class.getDeclaredField("mExtendSelection");
            extendSelectionField.setAccessible(true);
        } catch (NoSuchFieldException ignored) {}
        try {
            touchSelectionField = WebView.class.getDeclaredField("mTouchSelection");
            touchSelectionField.setAccessible(true);
        } catch (NoSuchFieldException ignored) {}
        try {
            selectingTextField = WebView.class.getDeclaredField("mSelectingText");
            selectingTextField.setAccessible(true);
        } catch (NoSuchFieldException ignored) {}
        try {
            shiftPressedField = WebView.class.getDeclaredField("mShiftIsPressed");
            shiftPressedField.setAccessible(true);
        } catch (NoSuchFieldException ignored) {}
        try {
            setFindIsUpMethod = WebView.class.getDeclaredMethod("setFindIsUp", boolean.class);
            setFindIsUpMethod.setAccessible(true);
        } catch (NoSuchMethodException ignored) {}
        try {
            viewToContentXMethod = WebView.class.getDeclaredMethod("viewToContentX", int.class);
            viewToContentXMethod.setAccessible(true);
        } catch (NoSuchMethodException ignored) {}
        try {
            viewToContentYMethod = WebView.class.getDeclaredMethod("viewToContentY", int.class);
            viewToContentYMethod.setAccessible(true);
        } catch (NoSuchMethodException ignored) {}
        try {
            nativeMoveSelectionMethod = WebView.class.getDeclaredMethod("nativeMoveSelection", int.class,
                    int.class, boolean.class);
            nativeMoveSelectionMethod.setAccessible(true);
        } catch (NoSuchMethodException ignored) {}
        try {
            commitCopyMethod = WebView.class.getDeclaredMethod("commitCopy");
            commitCopyMethod.setAccessible(true);
        } catch (NoSuchMethodException ignored) {}
        try {
            getTitleHeightMethod = WebView.class.getDeclaredMethod("getTitleHeight");
            getTitleHeightMethod.setAccessible(true);
        } catch (NoSuchMethodException ignored) {}
        try {
            getVisibleTitleHeightMethod = WebView.class.getDeclaredMethod("getVisibleTitleHeight");
            getVisibleTitleHeightMethod.setAccessible(true);
        } catch (NoSuchMethodException ignored) {}
        try {
            drawContentMethod = WebView.class.getDeclaredMethod("drawContent", Canvas.class);
            drawContentMethod.setAccessible(true);
        } catch (NoSuchMethodException ignored) {}
        try {
            notifyFindDialogDismissedMethod = WebView.class.getDeclaredMethod("notifyFindDialogDismissed");
            notifyFindDialogDismissedMethod.setAccessible(true);
        } catch (NoSuchMethodException ignored) {}
        try {
            copySelectionMethod = WebView.class.getDeclaredMethod("copySelection");
            copySelectionMethod.setAccessible(true);
        } catch (NoSuchMethodException ignored) {}
    }

    // Handler to deal with async callbacks
    private WebViewHandler handler = new WebViewHandler(this);
    // Flags for cut / select text functionality
    private boolean legacySelectionActive = false;
    private boolean modernSelectionActive = false;
    // Co-ordinates of the last touch event
    private int touchDownX, touchDownY;
    // Start and end points of the user's edit selection
    private Point startPoint = new Point();
    private Point endPoint = new Point();
    // Start and end edges for touch areas
    private Rect startHandleBounds = new Rect();
    private Rect endHandleBounds = new Rect();
    // Dimensions for selection handles
    private static int selectionHandleSize, selectionHandleOffset, embeddedTitleOffset;
    // Which end of the selection is grabbed?
    private int touchMode;
    // Drag marker
    private boolean selectionDragged;
    // Relative drawing offset settings
    private int grabOffsetX = 0, grabOffsetY = 0, drawOffsetX, drawOffsetY;
    // Whether touch handling is locked
    private boolean selectionLocked = false;
    // Reference to the browser activity class
    private BrowserActivity activity;

    public DFWebView(Context context) {
        super(context);
        this.readDimensions(context);
    }

    public DFWebView(Context context, AttributeSet attrs) {
        // Passes the platform web view style explicitly, so inflating from XML keeps the default
        // WebView look.
        super(context, attrs, android.R.attr.webViewStyle);
        this.readDimensions(context);
    }

    public DFWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.readDimensions(context);
    }

    protected DFWebView(Context context, AttributeSet attrs, int defStyle, Map<String, Object> javaScriptInterfaces) {
        super(context, attrs, defStyle, javaScriptInterfaces);
        this.readDimensions(context);
    }

    /**
     * Reads the selection handle dimensions and keeps a reference to the activity.
     */
    private void readDimensions(Context context) {
        selectionHandleSize = context.getResources().getDimensionPixelSize(R.dimen.df_selection_handle_size);
        selectionHandleOffset = context.getResources().getDimensionPixelOffset(R.dimen.df_selection_handle_offset);
        embeddedTitleOffset = context.getResources().getDimensionPixelSize(R.dimen.df_embedded_titlebar_safe_offset);
        // The cast assumes the view is always created with a BrowserActivity context; any other
        // context throws ClassCastException.
        this.activity = (BrowserActivity) context;
    }

    /**
     * Locks the webview selection.
     */
    public final synchronized void lockSelection() {
        this.selectionLocked = true;
    }

    /**
     * Unlocks the webview selection.
     */
    public final synchronized void unlockSelection() {
        this.selectionLocked = false;
    }

    /**
     * Override the onTouchEvent to take some control over what selection events.
     * @param event the touch event.
     * @return true to indicate the event has been dealt with.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While locked, touches are refused entirely, so even the base WebView never sees them.
        if (this.selectionLocked)
            return (false);

        if (event == null) {
            return (true);
        }

        // Send to the activity
        ((BrowserActivity)this.getContext()).onWebViewTouched();

        // Calculate co-ordinates
        int x = (int)event.getX(), y = (int)event.getY();

        // Figure out what type of event it is
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (this.legacySelectionActive) {
                    this.activity.beforeSelectionChange();
                    this.setTouchSelection(true);
                    this.setExtendSelection(true);
                    // An all-zero start and end means beginSelection just reset the points. Both
                    // ends are placed at the touch, and the end handle is the one being dragged.
                    if (this.startPoint.x == 0 && this.startPoint.y == 0 && this.endPoint.x == 0 && this.endPoint.y == 0) {
                        // No selection has been previously made
                        this.grabOffsetX = 0;
                        this.grabOffsetY = 0;
                        this.startPoint.x = x;
                        this.startPoint.y = y;
                        this.endPoint.x = x;
                        this.endPoint.y = y;
                        this.touchMode = 1;
                        this.activity.showMagnifierAt(this.endPoint.x, this.endPoint.y);
                    } else {
                        // Determine which endpoint is closer to the touch point
                        int distToStart = ((this.startPoint.x - x) * (this.startPoint.x - x)) + ((this.startPoint.y - y) * (this.startPoint.y - y));
                        int distToEnd = ((this.endPoint.x - x) * (this.endPoint.x - x)) + ((this.endPoint.y - y) * (this.endPoint.y - y));
                        this.touchMode = (distToEnd > distToStart) ? 0 : 1;
                        if (this.touchMode == 0) {
                            if (this.startHandleBounds.contains(x, y)) {
                                // The grab offset holds the finger's position inside the handle,
                                // so the point does not jump to the finger. The start handle is
                                // measured from its right edge and added back below, which mirrors
                                // the end handle's left-edge offset.
                                this.grabOffsetX = this.startHandleBounds.right - x;
                                this.grabOffsetY = y - this.startHandleBounds.top;
                            } else {
                                this.grabOffsetX = 0;
                                this.grabOffsetY = 0;
                            }
                            this.startPoint.x = x + this.grabOffsetX;
                            this.startPoint.y = y - this.grabOffsetY;
                            this.activity.showMagnifierAt(this.startPoint.x, this.startPoint.y);
                        } else {
                            if (this.endHandleBounds.contains(x, y)) {
                                this.grabOffsetX = x - this.endHandleBounds.left;
                                this.grabOffsetY = y - this.endHandleBounds.top;
                            } else {
                                this.grabOffsetX = 0;
                                this.grabOffsetY = 0;
                            }
                            this.endPoint.x = x - this.grabOffsetX;
                            this.endPoint.y = y - this.grabOffsetY;
                            this.activity.showMagnifierAt(this.endPoint.x, this.endPoint.y);
                        }
                    }
                    if (activity.getStartHandle() != null && activity.getStartHandle().isShowing())
                        this.activity.moveStartHandle(this.startPoint.x, this.startPoint.y);
                    else
                        this.activity.showStartHandle(this.startPoint.x, this.startPoint.y);
                    if (activity.getEndHandle() != null && activity.getEndHandle().isShowing())
                        this.activity.moveEndHandle(this.endPoint.x, this.endPoint.y);
                    else
                        this.activity.showEndHandle(this.endPoint.x, this.endPoint.y);
                    // The start is always moved first and then the end (flag true), so the native
                    // selection has an anchor before it is extended.
                    this.moveSelection(this.startPoint.x, this.startPoint.y, false);
                    this.moveSelection(this.endPoint.x, this.endPoint.y, true);
                } else if (this.modernSelectionActive) {
                    this.activity.beforeSelectionChange();
                    this.activity.showMagnifierAt(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (this.legacySelectionActive) {
                    this.activity.onSelectionTouchUp();
                    this.activity.afterSelectionChange();
                    if (this.touchMode == 1) {
                        this.endPoint.x = x - this.grabOffsetX;
                        this.endPoint.y = y - this.grabOffsetY;
                    } else {
                        this.startPoint.x = x + this.grabOffsetX;
                        this.startPoint.y = y - this.grabOffsetY;
                    }
                    this.moveSelection(this.startPoint.x, this.startPoint.y, false);
                    this.moveSelection(this.endPoint.x, this.endPoint.y, true);
                } else if (this.modernSelectionActive) {
                    this.activity.onSelectionTouchUp();
                    this.activity.afterSelectionChange();
                    this.selectionDragged = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Tell the activity once the touch has moved more than a few pixels
                if (Math.abs(x - this.touchDownX) > 3 || Math.abs(y - this.touchDownY) > 3)
                    ((BrowserActivity)this.getContext()).onWebViewDragged();
                if (this.legacySelectionActive) {
                    if (this.touchMode == 1) {
                        this.endPoint.x = x - this.grabOffsetX;
                        this.endPoint.y = y - this.grabOffsetY;
                        this.moveSelection(this.startPoint.x, this.startPoint.y, false);
                        this.moveSelection(this.endPoint.x, this.endPoint.y, true);
                        this.activity.moveMagnifierTo(this.endPoint.x, this.endPoint.y);
                    } else {
                        this.startPoint.x = x + this.grabOffsetX;
                        this.startPoint.y = y - this.grabOffsetY;
                        this.moveSelection(this.startPoint.x, this.startPoint.y, false);
                        this.moveSelection(this.endPoint.x, this.endPoint.y, true);
                        this.activity.moveMagnifierTo(this.startPoint.x, this.startPoint.y);
                    }
                    this.activity.moveStartHandle(this.startPoint.x, this.startPoint.y);
                    this.activity.moveEndHandle(this.endPoint.x, this.endPoint.y);
                } else if (this.modernSelectionActive) {
                    this.activity.moveMagnifierTo(x, y);
                }
                break;
        }

        // Save points for compares
        this.touchDownX = x;
        this.touchDownY = y;

        // Handles events
        if (this.legacySelectionActive) {
            return (true);
        } else {
            // Exceptions and UnsatisfiedLinkError from the base class are swallowed and reported
            // as handled, so a platform failure does not crash the browser.
            try {
                return (super.onTouchEvent(event));
            } catch (Exception ex) {
                return (true);
            } catch (UnsatisfiedLinkError ex) {
                return (true);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // If selection mode is active, then draw a magnifying glass on top of the existing content
        // in the cached bitmap
        if (this.legacySelectionActive) {
            Rect bounds = canvas.getClipBounds();
            this.drawMagnifier(this.drawOffsetX, this.drawOffsetY, bounds);
            this.activity.invalidateMagnifier();
        } else if (this.modernSelectionActive) {
            Rect bounds = canvas.getClipBounds();
            this.drawMagnifier(this.drawOffsetX, this.drawOffsetY, bounds);
            this.activity.invalidateMagnifier();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends any active selection before detaching, so the handles and magnifier owned by the
        // activity do not outlive the view.
        if (this.legacySelectionActive)
            this.endLegacySelection(0);
        else if (this.modernSelectionActive)
            this.endModernSelection(0);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Clears the selection on focus loss, so handles do not stay on screen over other views.
        if (!gainFocus && this.isSelectionActive())
            this.clearSelection();
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (!hasWindowFocus)
            this.clearSelection();
        // Exceptions thrown by the base implementation are swallowed.
        try {
            super.onWindowFocusChanged(hasWindowFocus);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        try {
            return (super.requestFocus(direction, previouslyFocusedRect));
        } catch (Exception e) {
        }
        return (false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a selection is active, key down for Back and Menu is consumed, so the matching key
        // up can end the selection instead of navigating or opening the menu.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {

            // Handle legacy selection mode
            if (this.legacySelectionActive) {
                return (true);
            }

            // Handle modern selection mode
            if (this.modernSelectionActive) {
                return (true);
            }
        }
        try {
            return (super.onKeyDown(keyCode, event));
        } catch (StackOverflowError e) {
            new Throwable();
            return (true);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            // Handle legacy selection mode
            if (this.legacySelectionActive) {
                this.endLegacySelection(0);
                return (true);
            }
            // Handle modern selection mode
            if (this.modernSelectionActive) {
                this.endModernSelection(0);
                return (true);
            }
        }
        return (super.onKeyUp(keyCode, event));
    }

    /**
     * Attaches the embedded title bar view, detaching it from its previous web view first.
     * @param v the view to attach.
     */
    public void setEmbeddedTitleBar(View v) {
        if (v != null) {
            // A view can have only one parent, so the title bar is first released by the WebView
            // that currently holds it. The cast assumes that any existing parent is a WebView.
            WebView parent = (WebView) v.getParent();
            if (parent != null)
                parent.setEmbeddedTitleBar(null);
        }
        super.setEmbeddedTitleBar(v);
    }

    /**
     * Overridden method to reload the page.
     */
    @Override
    public void reload() {
        super.reload();
    }

    /**
     * Overridden method to stop loading the page.
     */
    @Override
    public void stopLoading() {
        super.stopLoading();
    }

    /**
     * Tells the webview reflectively that the find dialog is up.
     */
    public final void showFindDialog() {
        try {
            DFWebView.setFindIsUpMethod.invoke(this, true);
        } catch (Exception ignored) {}
    }

    /**
     * Sets the touch selection property using the {@link #touchSelectionField}.
     * @param b the value to set.
     */
    private void setTouchSelection(boolean b) {
        if (touchSelectionField != null) {
            try {
                touchSelectionField.set(this, b);
            } catch (IllegalArgumentException ignored) {
            } catch (IllegalAccessException ignored) {}
        }
    }

    /**
     * Sets the extend selection property using the {@link #extendSelectionField}.
     * @param b the value to set.
     */
    private void setExtendSelection(boolean b) {
        if (extendSelectionField != null) {
            try {
                extendSelectionField.set(this, b);
            } catch (IllegalArgumentException ignored) {
            } catch (IllegalAccessException ignored) {}
        }
    }

    /**
     * Clears the selecting text property using the {@link #selectingTextField}.
     */
    private void clearSelectingText() {
        if (selectingTextField != null) {
            try {
                selectingTextField.set(this, false);
            } catch (IllegalArgumentException ignored) {
            } catch (IllegalAccessException ignored) {}
        }
    }

    /**
     * Returns whether we're selecting text.
     * @return true if selecting text.
     */
    private boolean isSelectingText() {
        boolean result = false;
        if (selectingTextField != null) {
            try {
                result = (Boolean) selectingTextField.get(this);
            } catch (IllegalArgumentException ignored) {
            } catch (IllegalAccessException ignored) {
            }
        }
        return (result);
    }

    /**
     * Grabs the content x co-ordinate from the view x co-ordinate reflectively.
     * @param viewX the view x co-ordinate.
     * @return the translated content x co-ordinate.
     */
    private int contentXFromView(int viewX) {
        if (DFWebView.viewToContentXMethod == null) {
            // Returns 0 when reflection is unavailable or fails, which collapses every point to
            // the content origin.
            return 0;
        }
        Integer result = null;
        try {
            // Scroll is added before the call, so the view coordinate passed in is the on-screen
            // position relative to this view.
            result = (Integer) DFWebView.viewToContentXMethod.invoke(this, viewX + this.getScrollX());
        } catch (SecurityException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (IllegalArgumentException ignored) {
        } catch (InvocationTargetException ignored) {
        }
        return (result != null ? result.intValue() : 0);
    }

    /**
     * Grabs the content y co-ordinate from the view y co-ordinate reflectively.
     * @param viewY the view y co-ordinate.
     * @return the translated content y co-ordinate.
     */
    private int contentYFromView(int viewY) {
        if (DFWebView.viewToContentYMethod == null) {
            return 0;
        }
        Integer result = null;
        try {
            result = (Integer) DFWebView.viewToContentYMethod.invoke(this, viewY + this.getScrollY());
        } catch (SecurityException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (IllegalArgumentException ignored) {
        } catch (InvocationTargetException ignored) {
        }
        return (result != null ? result.intValue() : 0);
    }

    /**
     * Moves the selection handles to the relevant co-ordinates reflectively.
     * @param viewX the view x co-ordinate.
     * @param viewY the view y co-ordinate.
     * @param end true to represent the end point.
     */
    private void moveSelection(int viewX, int viewY, boolean end) {
        if (DFWebView.nativeMoveSelectionMethod == null)
            return;
        int contentX = this.contentXFromView(viewX);
        int contentY = this.contentYFromView(viewY);
        try {
            DFWebView.nativeMoveSelectionMethod.invoke(this, contentX, contentY, end);
        } catch (SecurityException ignored) {
        } catch (IllegalArgumentException ignored) {
        } catch (InvocationTargetException ignored) {
        } catch (IllegalAccessException ignored) {
        }
        this.invalidate();
    }

    /**
     * Finishes the legacy selection and shuts down the handles.
     * @param action 0 to just end the selection; any other value copies the selection first,
     *               and 2 or 3 also post message 0 or 1 to the handler.
     */
    public final void endLegacySelection(int action) {
        this.legacySelectionActive = false;
        this.activity.hideStartHandle();
        this.activity.hideEndHandle();
        if (action != 0) {
            if (DFWebView.commitCopyMethod != null) {
                try {
                    DFWebView.commitCopyMethod.invoke(this);
                } catch (SecurityException ignored) {
                } catch (IllegalAccessException ignored) {
                } catch (IllegalArgumentException ignored) {
                } catch (InvocationTargetException ignored) {
                }
            }
            switch (action) {
                case 2:
                    this.handler.sendEmptyMessage(0);
                    break;
                case 3:
                    this.handler.sendEmptyMessage(1);
                    break;
            }
        } else {
            this.setTouchSelection(false);
            this.setExtendSelection(false);
            if (DFWebView.shiftPressedField != null) {
                try {
                    DFWebView.shiftPressedField.set(this, false);
                } catch (IllegalArgumentException ignore) {
                } catch (IllegalAccessException ignore) {
                }
            }
        }
        // The before and after calls run back to back, so listeners see one complete change even
        // though the selection simply ended.
        this.activity.beforeSelectionChange();
        this.activity.afterSelectionChange();
        this.invalidate();
    }

    /**
     * Returns the current text in the clipboard.
     * @return a {@link String} containing the current clipboard text.
     */
    @SuppressWarnings("deprecation")
    public final String getClipboardText() {
        ClipboardManager cm = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence cs = cm.getText();
        // An empty clipboard returns an empty string, never null.
        return (cs == null ? "" : cs.toString());
    }

    /**
     * Returns the title height reflectively.
     * @return the title height, zero if the reflection failed.
     */
    private int getTitleHeight() {
        Integer result = null;
        if (DFWebView.getTitleHeightMethod != null) {
            try {
                result = (Integer) DFWebView.getTitleHeightMethod.invoke(this);
            } catch (SecurityException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (IllegalArgumentException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
        return (result != null ? result.intValue() : 0);
    }

    /**
     * Returns the visible title height reflectively.
     * @return the visible title height, zero if the reflection failed.
     */
    public final int getVisibleTitleHeight() {
        Integer result = null;
        if (DFWebView.getVisibleTitleHeightMethod != null) {
            try {
                result = (Integer) DFWebView.getVisibleTitleHeightMethod.invoke(this);
            } catch (SecurityException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (IllegalArgumentException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
        return (result != null ? result.intValue() : 0);
    }

    /**
     * Passes a notification to the system that the find dialog has been dismissed.
     */
    public final void notifyFindDismissed() {
        if (DFWebView.notifyFindDialogDismissedMethod != null) {
            try {
                DFWebView.notifyFindDialogDismissedMethod.invoke(this);
            } catch (SecurityException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (IllegalArgumentException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Finishes the selection after we're finished with it ensuring the selection and magnifying
     * glass is cancelled.
     * @param action 0 to just end the selection; any other value copies the selection first,
     *               and 2 or 3 also post message 0 or 1 to the handler.
     */
    public final void endModernSelection(int action) {
        // Update selection mode
        this.modernSelectionActive = false;
        this.selectionDragged = false;
        // If we are supposed to do nothing but end the selection just clear off the selecting text
        if (action == 0) {
            this.clearSelectingText();
        } else {
            // Copy the selection, then clear the selecting text flag
            if (DFWebView.copySelectionMethod != null) {
                try {
                    DFWebView.copySelectionMethod.invoke(this);
                } catch (SecurityException ignored) {
                } catch (IllegalAccessException ignored) {
                } catch (IllegalArgumentException ignored) {
                } catch (InvocationTargetException ignored) {
                }
            }
            this.clearSelectingText();
            switch (action) {
                case 2:
                    this.handler.sendEmptyMessage(0);
                    break;
                case 3:
                    this.handler.sendEmptyMessage(1);
                    break;
            }
        }
        this.activity.beforeSelectionChange();
        this.activity.afterSelectionChange();
        this.invalidate();
    }

    /**
     * Whether the selection is currently active.
     * @return true if the selection is active.
     */
    private boolean isSelectionActive() {
        // Only the flag that matches the current mode is checked, so a flag left over from the
        // other mode is ignored here.
        return (BrowserUtils.useModernSelection() ? this.modernSelectionActive : this.legacySelectionActive);
    }

    /**
     * Returns the x position of the last touch event in relation to the WebView itself.
     * @return the x position at which the user touched the view.
     */
    public final int getTouchStartX() {
        return (this.touchDownX);
    }

    /**
     * Returns the y position of the last touch event in relation to the WebView itself.
     * @return the y position at which the user touched the view.
     */
    public final int getTouchStartY() {
        return (this.touchDownY);
    }

    /**
     * Returns the representation of the start point of the selection.
     * @return the location of the start of the selection.
     */
    public final Point getStartPoint() {
        return (this.startPoint);
    }

    /**
     * Returns the representation of the end point of the selection.
     * @return the location of the end of the selection.
     */
    public final Point getEndPoint() {
        return (this.endPoint);
    }

    /**
     * Sets the start bounds for the selection handle.
     * @param l the left value.
     * @param t the top value.
     * @param r the right value.
     * @param b the bottom value.
     */
    public final void setStartBounds(int l, int t, int r, int b) {
        this.startHandleBounds.set(l, t, r, b);
    }

    /**
     * Sets the end bounds for the selection handle.
     * @param l the left value.
     * @param t the top value.
     * @param r the right value.
     * @param b the bottom value.
     */
    public final void setEndBounds(int l, int t, int r, int b) {
        this.endHandleBounds.set(l, t, r, b);
    }

    /**
     * Sets the draw offset for the x-axis.
     * @param x the x co-ordinate to work with.
     */
    public final void setDrawOffsetX(int x) {
        this.drawOffsetX = x;
    }

    /**
     * Sets the draw offset for the y-axis.
     * @param y the y co-ordinate to work with.
     */
    public final void setDrawOffsetY(int y) {
        this.drawOffsetY = y;
    }

    /**
     * Starts the selection mode.
     */
    public final void beginSelection() {
        if (!this.isSelectionActive()) {
            // Clear the clipboard
            ClipboardManager cm = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Clears the clipboard before selecting, so any copy made later can be told apart from
            // older clipboard content.
            cm.setText("");
            // Select text in the webview controls
            if (BrowserUtils.useModernSelection()) {
                // Only select text if we haven't got the selection already
                if (!this.isSelectingText()) {
                    this.emulateShiftHeld();
                } else {
                    // A selection already exists, so just use the last touch co-ordinates
                    this.activity.showMagnifierAt(this.touchDownX, this.touchDownY);
                }
                this.modernSelectionActive = true;
                this.selectionDragged = false;
            } else {
                // Grab the text selection controls
                this.emulateShiftHeld();
                // Then enter our own selection mode
                this.legacySelectionActive = true;
                // Zeroing both points signals the first-touch case in onTouchEvent's ACTION_DOWN.
                this.startPoint.y = this.startPoint.x = 0;
                this.endPoint.y = this.endPoint.x = 0;
                this.setTouchSelection(false);
            }
        }
    }

    /**
     * Clears the selection in the webview.
     */
    public final void clearSelection() {
        if (this.isSelectionActive()) {
            if (BrowserUtils.useModernSelection())
                this.endModernSelection(0);
            else
                this.endLegacySelection(0);
        }
    }

    @Override
    public void goBack() {
        if (this.isSelectionActive())
            this.clearSelection();
        this.activity.onNavigate();
        super.goBack();
    }

    @Override
    public void goForward() {
        if (this.isSelectionActive())
            this.clearSelection();
        this.activity.onNavigate();
        super.goForward();
    }

    @Override
    public boolean zoomIn() {
        if (this.isSelectionActive())
            this.clearSelection();
        return (super.zoomIn());
    }

    @Override
    public boolean zoomOut() {
        if (this.isSelectionActive())
            this.clearSelection();
        return (super.zoomOut());
    }

    /**
     * Draws a zoomed in and cropped rendering of the WebView for use as a magnifying glass during
     * edit selections.
     * @param x The x-coordinate of the magnifier focus in view coordinates.
     * @param y The y-coordinate of the magnifier focus in view coordinates.
     * @param clip The current clip region.
     */
    private void drawMagnifier(int x, int y, Rect clip) {

        float density = this.getContext().getResources().getDisplayMetrics().density;
        // Content is drawn at 1.5x the on-screen size after undoing the page zoom. For example,
        // density 2.0 at page scale 1.0 gives a factor of 3.0.
        float adjustedScale = (density / this.getScale()) * 1.5f;

        // Get the bitmap for the magnifying content
        Bitmap contentBitmap = this.activity.getMagnifierBitmap();
        if (contentBitmap != null) {
            // Create the actual drawing canvas that will be used
            Canvas canvas = new Canvas(contentBitmap);
            // Clear it to white
            canvas.drawColor(Color.WHITE);
            // Scale for the magnification
            canvas.scale(adjustedScale, adjustedScale);

            // Adjust the x and y view co-ordinates to work with the content based on the user request
            x += this.getScrollX() - (int) (this.selectionHandleOffset / (adjustedScale * 2.0f));
            y += this.getScrollY() - (int) (this.selectionHandleSize / (adjustedScale * 2.0f)) - this.getTitleHeight();

            // Once the selection has been dragged, shift by the embedded title offset
            if (this.selectionDragged)
                y -= embeddedTitleOffset;
            canvas.translate(-x, -y);
            // The clip is offset by the title height so it matches the content coordinates used
            // after the translate. REPLACE discards the bitmap canvas's own clip.
            clip.offset(0, -this.getTitleHeight());
            canvas.clipRect(clip, Region.Op.REPLACE);
            // Render the content
            if (DFWebView.drawContentMethod != null) {
                try {
                    DFWebView.drawContentMethod.invoke(this, canvas);
                } catch (SecurityException ignored) {
                } catch (IllegalAccessException ignored) {
                } catch (IllegalArgumentException ignored) {
                } catch (InvocationTargetException ignored) {
                }
            }
        }
    }
}
