/*
 * Hosts one floating window of a StandOutWindow. The constructor takes its layout params from the
 * window, inflates the content and creates the WinTab that does the browsing. Focus, visibility,
 * settings and close events from the window are passed to that tab. Touches go to the children
 * first, with tap-to-focus and tap-outside-to-unfocus handled around them. Resizing from the
 * corner view and Editor.commit both go through window.update, and a finished resize is saved
 * through window.saveFrame.
 */
package com.fenronia.browser.floating;

import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.fenronia.browser.R;

/**
 * The view of one floating window: it holds the window's frame, focus and touch state, builds the
 * window's content (layout floatingtab_window) and hands its events to the WinTab browsing in it.
 */
public class FloatingHost extends FrameLayout {

    public static class TouchInfo {
        /**
         * resizing stays true from the first corner move until the gesture ends; scaling is
         * recomputed for every touch event.
         */
        public boolean moving, resizing, scaling;
        int firstX, firstY, lastX, lastY;
    }

    public int id;
    public Class<? extends StandOutWindow> cls;
    public boolean focused;
    public TouchInfo touchInfo = new TouchInfo();

    boolean shown;
    private StandOutWindow window;
    private WinTab tab;

    public FloatingHost(StandOutWindow window, int id) {
        super(window);
        this.window = window;
        this.id = id;
        this.cls = window.getClass();
        // Set before the content is inflated; getLayoutParams casts these params back, so they
        // must stay StandOutLayoutParams.
        setLayoutParams(window.getParams(id, this));
        LayoutInflater.from(window).inflate(R.layout.floatingtab_window, this, true);
        findViewById(R.id.corner).setOnTouchListener(new CornerTouchListener());
        tab = new WinTab(window, this);
        tab.init(this);
        tab.updateTabBackground(false, false, false);
    }

    void open(Uri url, Bundle extras) {
        // Saved state wins over the URL; without either, a null input is passed to loadInput.
        if (extras != null)
            tab.restoreState(extras);
        else
            tab.loadInput(url == null ? null : url.toString());
    }

    @Override
    public StandOutWindow.StandOutLayoutParams getLayoutParams() {
        return (StandOutWindow.StandOutLayoutParams) super.getLayoutParams();
    }

    /**
     * The Editor works on the live params object, so setSize and setPosition take effect as soon
     * as they run; commit clamps the values and asks the window to apply them.
     */
    public Editor edit(boolean maximized) {
        return new Editor(maximized);
    }

    public void minimize() {
        tab.minimizeTab();
    }

    public void close() {
        tab.closeTab();
    }

    /** The Pro state changed. */
    public void refreshProState(boolean pro) {
        tab.refreshHomeView(pro);
    }

    String getTitle() {
        return tab.getTabTitle();
    }

    void onFocus(boolean focus) {
        tab.setTitleBarFocus(focus);
        // The background depends on the maximized state as well as on focus.
        tab.updateTabBackground(getLayoutParams().maximized, focus, false);
        // Pending messages are delivered only when the window gains focus.
        if (focus)
            tab.flushPendingMessage();
    }

    void onShown(boolean show) {
        tab.setResumed(show);
    }

    void onSettingsChanged() {
        tab.applyPreferences(PreferenceManager.getDefaultSharedPreferences(window));
    }

    void onClosed() {
        tab.destroyWebView();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch outside the window drops focus and is not consumed.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            window.unfocus(this);
            return false;
        }
        touchInfo.scaling = event.getPointerCount() > 1;
        boolean handled = super.dispatchTouchEvent(event);
        // Checked after the children have seen the event: releasing a finger on an unfocused
        // window focuses it, but only when its flags include FLAG_FOCUS_ON_TAP.
        if (event.getAction() == MotionEvent.ACTION_UP && !focused
                && FlagUtils.hasFlag(window.getFlags(id), StandOutFlags.FLAG_FOCUS_ON_TAP))
            window.focus(id);
        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The tab gets each key first; the normal dispatch runs only for keys it does not handle.
        return tab.onKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /** Changes the window's frame; commit applies it within the minimum size and the screen. */
    public class Editor {
        private boolean maximized;
        private StandOutWindow.StandOutLayoutParams params = getLayoutParams();

        Editor(boolean maximized) {
            this.maximized = maximized;
        }

        public Editor setSize(int width, int height) {
            params.width = width;
            params.height = height;
            return this;
        }

        public Editor setPosition(int x, int y) {
            params.x = x;
            params.y = y;
            return this;
        }

        public void commit() {
            // A maximized frame only moves to 0,0; its size is not clamped.
            if (maximized) {
                params.x = 0;
                params.y = 0;
            } else {
                DisplayMetrics display = getResources().getDisplayMetrics();
                // Held between the minimum size and the screen; for example, a width of 50 with a
                // minimum of 200 becomes 200, and 2000 on a 1080-pixel screen becomes 1080.
                params.width = Math.min(Math.max(params.width, params.minWidth), display.widthPixels);
                params.height = Math.min(Math.max(params.height, params.minHeight), display.heightPixels);
                if (FlagUtils.hasFlag(window.getFlags(id), StandOutFlags.FLAG_EDGE_LIMITS_ENABLE)) {
                    // With edge limits on, the window stays fully on screen; for example, a
                    // 400-pixel-wide window at x 900 on a 1080-pixel screen moves to x 680.
                    params.x = Math.max(0, Math.min(params.x, display.widthPixels - params.width));
                    params.y = Math.max(0, Math.min(params.y, display.heightPixels - params.height));
                }
            }
            window.update(FloatingHost.this);
        }
    }

    private class CornerTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the touch pass on when resizing is not allowed.
            if (getLayoutParams().maximized || !FlagUtils.hasFlag(window.getFlags(id), StandOutFlags.FLAG_RESIZE_ENABLE))
                return false;
            // Raw screen coordinates are used because the window itself changes under the finger
            // while it resizes.
            int x = (int) event.getRawX(), y = (int) event.getRawY();
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchInfo.lastX = x;
                touchInfo.lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                touchInfo.resizing = true;
                // Grows by the finger's movement since the last event; moving from x 100 to 130
                // adds 30 pixels of width.
                edit(false).setSize(getLayoutParams().width + x - touchInfo.lastX,
                        getLayoutParams().height + y - touchInfo.lastY).commit();
                touchInfo.lastX = x;
                touchInfo.lastY = y;
                break;
            // Covers UP, CANCEL and any other action; the frame is saved only if a resize actually
            // happened.
            default:
                if (touchInfo.resizing)
                    window.saveFrame(FloatingHost.this);
                touchInfo.resizing = false;
            }
            return true;
        }
    }
}
