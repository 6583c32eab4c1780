/*
 * A WebView that can reflow text after a pinch zoom and that rewrites local file URLs before
 * loading them. When auto reflow is on, touch events the WebView consumed are fed to a
 * ScaleGestureDetector. When a pinch ends, a task runs 200 ms later. It reads the view size and
 * scroll position, converts the view centre into content coordinates, writes a text-wrap scale,
 * zoom centre and anchor into the platform's private zoom state by reflection, and then triggers a
 * refresh. The reflective Field and Method handles are static, looked up lazily per API level, and
 * shared by every instance and by subclasses that override the lookups.
 */
package com.fenronia.browser.floating;

import android.content.Context;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;

import com.fenronia.browser.browser.BrowserHelper;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.util.UrlUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class FloatingWebView extends WebView {
    /**
     * Created only while auto reflow is enabled; null means pinch gestures are not tracked.
     */
    private ScaleGestureDetector scaleGestureDetector;
    private boolean autoReflowEnabled;
    /**
     * Latest pinch focus point in view pixels, overwritten on every scale step of the gesture.
     */
    protected float focusX;
    protected float focusY;
    /**
     * Optional observer that gets every touch event ahead of normal dispatch; set through
     * setCustomizedTouchListener.
     */
    private View.OnTouchListener customizedTouchListener;

    public FloatingWebView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener's return value is ignored, so it can watch events but never consume them;
        // dispatch always continues to super.
        if (customizedTouchListener != null) {
            customizedTouchListener.onTouch(this, ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Starts true, so an event whose handling throws is reported as consumed.
        boolean ret = true;
        try {
            ret = super.onTouchEvent(event);

            // The detector only sees events the WebView itself consumed, and only while reflow is
            // enabled and a detector exists.
            if (ret && autoReflowEnabled && scaleGestureDetector != null) {
                scaleGestureDetector.onTouchEvent(event);
            }
        } catch (Exception e) {
            Logger.error("floatingwebview", "strang crash, which happends sometimes", e);
        } catch (UnsatisfiedLinkError e) {
            Logger.error("floatingwebview", "strang crash, UnsatisfiedLinkError", e);
        }
        return ret;
    }

    public void setAutoReflowEnabled(boolean enabled) {
        // Passing the current value does nothing. When AppUtils.isSupported refuses, the flag
        // keeps its old value, so a later call tries again.
        if (enabled != autoReflowEnabled) {
            if (AppUtils.isSupported(getContext())) {
                autoReflowEnabled = enabled;
                if (autoReflowEnabled) {
                    enableScaleDetector();
                } else {
                    disableScaleDetector();
                }
            }
        }
    }

    private void enableScaleDetector() {
        // An existing detector is reused; disabling drops it, so re-enabling builds a fresh one.
        if (scaleGestureDetector == null) {
            scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        }
    }

    private void disableScaleDetector() {
        scaleGestureDetector = null;
    }

    /**
     * Tracks the pinch focus while the fingers move and schedules the reflow once the gesture
     * ends.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector keep reporting this gesture; false would end it
            // before onScale is ever called.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scheduleReflow();
        }

    }

    /**
     * Posts applyReflowZoom to the view's message queue 200 ms after the gesture ends, so it runs
     * on the UI thread; each finished pinch posts its own run and none are cancelled.
     */
    private void scheduleReflow() {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                applyReflowZoom();
            }

        }, 200);
    }

    /**
     * Shared by all instances. A handle stays null after a failed lookup, so each later init call
     * retries the lookup.
     */
    protected static Field textWrapScaleField;

    private void initTextWrapScaleField() {
        if (textWrapScaleField == null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                // API levels 7 to 10 look for the field on WebView itself; every other level looks
                // for it on android.webkit.ZoomManager.
                switch (SDKVersion) {
                case 7:
                case 8:
                case 9:
                case 10:
                    textWrapScaleField = WebView.class.getDeclaredField("mTextWrapScale");
                    textWrapScaleField.setAccessible(true);
                    break;
                default:
                    Class<?> zoomManagerClass = Class.forName("android.webkit.ZoomManager");
                    textWrapScaleField = zoomManagerClass.getDeclaredField("mTextWrapScale");
                    textWrapScaleField.setAccessible(true);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                textWrapScaleField = null;
            }
        }
    }

    private void setTextWrapScale(Object zoomManager, float scale) {
        if (textWrapScaleField != null) {
            try {
                // The float is boxed and then unwrapped by Field.set; a null or wrong-type target
                // throws, which is caught and only printed.
                textWrapScaleField.set(zoomManager, scale);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected static Field anchorXField;
    protected static Field anchorYField;

    private void initAnchorFields() {
        // Both handles are looked up again if either is missing. A failure in either lookup clears
        // both, so they are found or absent together.
        if (anchorXField == null || anchorYField == null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                switch (SDKVersion) {
                case 7:
                case 8:
                case 9:
                case 10:
                    anchorXField = WebView.class.getDeclaredField("mAnchorX");
                    anchorXField.setAccessible(true);
                    anchorYField = WebView.class.getDeclaredField("mAnchorY");
                    anchorYField.setAccessible(true);
                    break;
                default:
                    Class<?> zoomManagerClass = Class.forName("android.webkit.ZoomManager");
                    anchorXField = zoomManagerClass.getDeclaredField("mAnchorX");
                    anchorXField.setAccessible(true);
                    anchorYField = zoomManagerClass.getDeclaredField("mAnchorY");
                    anchorYField.setAccessible(true);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                anchorXField = null;
                anchorYField = null;
            }
        }
    }

    private void setAnchor(Object zoomManager, int anchorX, int anchorY) {
        if (anchorXField != null && anchorYField != null) {
            try {
                // X and Y are written in separate try blocks, so a failure on one still lets the
                // other be written.
                anchorXField.set(zoomManager, anchorX);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                anchorYField.set(zoomManager, anchorY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected static Field zoomCenterXField;
    protected static Field zoomCenterYField;

    private void initZoomCenterFields() {
        if (zoomCenterXField == null || zoomCenterYField == null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                switch (SDKVersion) {
                case 7:
                case 8:
                case 9:
                case 10:
                    zoomCenterXField = WebView.class.getDeclaredField("mZoomCenterX");
                    zoomCenterXField.setAccessible(true);
                    zoomCenterYField = WebView.class.getDeclaredField("mZoomCenterY");
                    zoomCenterYField.setAccessible(true);
                    break;
                default:
                    Class<?> zoomManagerClass = Class.forName("android.webkit.ZoomManager");
                    zoomCenterXField = zoomManagerClass.getDeclaredField("mZoomCenterX");
                    zoomCenterXField.setAccessible(true);
                    zoomCenterYField = zoomManagerClass.getDeclaredField("mZoomCenterY");
                    zoomCenterYField.setAccessible(true);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                zoomCenterXField = null;
                zoomCenterYField = null;
            }
        }
    }

    private void setZoomCenter(Object zoomManager, float zoomCenterX, float zoomCenterY) {
        // Does nothing unless both handles exist; each coordinate is written on its own, as in
        // setAnchor.
        if (zoomCenterXField != null && zoomCenterYField != null) {
            try {
                zoomCenterXField.set(zoomManager, zoomCenterX);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                zoomCenterYField.set(zoomManager, zoomCenterY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looked up here only on API levels 7 to 15. Elsewhere it stays null unless a subclass
     * override fills it in, and getViewWidth then returns 0.
     */
    protected static Method viewWidthMethod;

    protected void initViewWidthMethod() {
        if (viewWidthMethod == null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                switch (SDKVersion) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    viewWidthMethod = WebView.class.getDeclaredMethod("getViewWidth");
                    viewWidthMethod.setAccessible(true);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                viewWidthMethod = null;
            }
        }
    }

    protected int getViewWidth() {
        int width = 0;
        // Returns 0 when the method is missing, returns null or throws; applyReflowZoom then
        // places the zoom centre at 0.
        if (viewWidthMethod != null) {
            try {
                Object ret = viewWidthMethod.invoke(this);
                width = ret != null ? (Integer) ret : 0;
            } catch (Exception e) {
                e.printStackTrace();
                width = 0;
            }
        }
        return width;
    }

    protected static Method viewHeightMethod;

    protected void initViewHeightMethod() {
        if (viewHeightMethod == null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                switch (SDKVersion) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    viewHeightMethod = WebView.class.getDeclaredMethod("getViewHeight");
                    viewHeightMethod.setAccessible(true);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                viewHeightMethod = null;
            }
        }
    }

    protected int getViewHeight() {
        int height = 0;
        // Same fallback as getViewWidth: a missing handle, a null result or any exception gives 0.
        if (viewHeightMethod != null) {
            try {
                Object ret = viewHeightMethod.invoke(this);
                height = ret != null ? (Integer) ret : 0;
            } catch (Exception e) {
                e.printStackTrace();
                height = 0;
            }
        }
        return height;
    }

    protected static Method viewToContentXMethod;

    protected void initViewToContentXMethod() {
        if (viewToContentXMethod == null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                switch (SDKVersion) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    viewToContentXMethod = WebView.class.getDeclaredMethod("viewToContentX", Integer.TYPE);
                    viewToContentXMethod.setAccessible(true);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                viewToContentXMethod = null;
            }
        }
    }

    /**
     * Maps a view x position to a content x through the cached private method, with 0 on any
     * failure.
     */
    protected int viewToContentX(int x) {
        int contentX = 0;
        if (viewToContentXMethod != null) {
            try {
                Object ret = viewToContentXMethod.invoke(this, x);
                contentX = ret != null ? (Integer) ret : 0;
            } catch (Exception e) {
                e.printStackTrace();
                contentX = 0;
            }
        }
        return contentX;
    }

    protected static Method viewToContentYMethod;

    protected void initViewToContentYMethod() {
        if (viewToContentYMethod == null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                switch (SDKVersion) {
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    viewToContentYMethod = WebView.class.getDeclaredMethod("viewToContentY", Integer.TYPE);
                    viewToContentYMethod.setAccessible(true);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                viewToContentYMethod = null;
            }
        }
    }

    protected int viewToContentY(int y) {
        int contentY = 0;
        // Mirrors viewToContentX for the vertical axis, including the 0 fallback.
        if (viewToContentYMethod != null) {
            try {
                Object ret = viewToContentYMethod.invoke(this, y);
                contentY = ret != null ? (Integer) ret : 0;
            } catch (Exception e) {
                e.printStackTrace();
                contentY = 0;
            }
        }
        return contentY;
    }

    /**
     * Only looked up on API levels 7 to 10, where it is a field of WebView.
     */
    protected static Field lastHeightSentField;

    private void initLastHeightSentField() {
        if (lastHeightSentField == null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                switch (SDKVersion) {
                case 7:
                case 8:
                case 9:
                case 10:
                    lastHeightSentField = WebView.class.getDeclaredField("mLastHeightSent");
                    lastHeightSentField.setAccessible(true);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                lastHeightSentField = null;
            }
        }
    }

    private void resetLastHeightSent(Object zoomManager, int value) {
        if (lastHeightSentField != null) {
            try {
                // Writes 0 into the field of the given object; applyReflowZoom calls
                // sendViewSizeZoom right after this.
                lastHeightSentField.set(zoomManager, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only present on API levels 7 to 10, where applyReflowZoom invokes it on the view itself.
     */
    protected static Method sendViewSizeZoomMethod;

    private void initSendViewSizeZoomMethod() {
        if (sendViewSizeZoomMethod == null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                switch (SDKVersion) {
                case 7:
                case 8:
                case 9:
                case 10:
                    sendViewSizeZoomMethod = WebView.class.getDeclaredMethod("sendViewSizeZoom");
                    sendViewSizeZoomMethod.setAccessible(true);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendViewSizeZoomMethod = null;
            }
        }
    }

    private void sendViewSizeZoom(Object zoomManager) {
        if (sendViewSizeZoomMethod != null) {
            try {
                // Uses the given object as the receiver; nothing happens when the handle is
                // missing.
                sendViewSizeZoomMethod.invoke(zoomManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looked up on ZoomManager for every level above 10; applyReflowZoom always passes true as its
     * boolean argument.
     */
    protected static Method refreshZoomScaleMethod;

    private void initRefreshZoomScaleMethod() {
        if (refreshZoomScaleMethod == null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                switch (SDKVersion) {
                case 7:
                case 8:
                case 9:
                case 10:
                    break;
                default:
                    Class<?> zoomManagerClass = Class.forName("android.webkit.ZoomManager");
                    refreshZoomScaleMethod = zoomManagerClass.getDeclaredMethod("refreshZoomScale", Boolean.TYPE);
                    refreshZoomScaleMethod.setAccessible(true);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                refreshZoomScaleMethod = null;
            }
        }
    }

    private void refreshZoomScale(Object zoomManager, boolean reflowText) {
        if (refreshZoomScaleMethod != null) {
            try {
                refreshZoomScaleMethod.invoke(zoomManager, reflowText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The base class reads mZoomManager from WebView only on API levels 11 to 15; other levels
     * leave it null unless a subclass override handles them.
     */
    protected static Field zoomManagerField;

    protected void initZoomManager() {
        if (zoomManagerField == null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                switch (SDKVersion) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    zoomManagerField = WebView.class.getDeclaredField("mZoomManager");
                    zoomManagerField.setAccessible(true);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                zoomManagerField = null;
            }
        }
    }

    protected Object getFieldZoomManager() {
        Object zoomManager = null;
        if (zoomManagerField != null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                // The level is checked again, so on levels outside 11 to 15 this returns null,
                // even if another class has filled the shared handle.
                switch (SDKVersion) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    zoomManager = zoomManagerField.get(this);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return zoomManager;
    }

    /**
     * Runs on the UI thread after a pinch ends. All lookups run first, because each getter and
     * converter returns 0 while its handle is missing.
     */
    private void applyReflowZoom() {
        initTextWrapScaleField();
        initAnchorFields();
        initZoomCenterFields();
        initViewWidthMethod();
        initViewHeightMethod();
        initViewToContentXMethod();
        initViewToContentYMethod();

        int viewWidth = getViewWidth();
        int viewHeight = getViewHeight();
        // Example: a 480 x 800 view scrolled to (100, 300) gives a zoom centre of (240, 400) and
        // an anchor of (340, 700) in view-plus-scroll pixels. The anchor is then converted into
        // content coordinates.
        float zoomCenterX = viewWidth * 0.5f;
        float zoomCenterY = viewHeight * 0.5f;
        int origAnchorX = (int) zoomCenterX + getScrollX();
        int origAnchorY = (int) zoomCenterY + getScrollY();
        int anchorX = viewToContentX(origAnchorX);
        int anchorY = viewToContentY(origAnchorY);

        int SDKVersion = android.os.Build.VERSION.SDK_INT;
        // On levels 7 to 10 the zoom fields live on the WebView, so this view is the target and
        // sendViewSizeZoom ends the sequence. Other levels write into the ZoomManager instance and
        // end with refreshZoomScale(true), after all the writes.
        switch (SDKVersion) {
        case 7:
        case 8:
        case 9:
        case 10:
            initLastHeightSentField();
            initSendViewSizeZoomMethod();
            // Uses the scale the pinch left behind, read through getScale().
            setTextWrapScale(this, getScale());
            setZoomCenter(this, zoomCenterX, zoomCenterY);
            setAnchor(this, anchorX, anchorY);
            resetLastHeightSent(this, 0);
            sendViewSizeZoom(this);
            break;
        default:
            initZoomManager();
            initRefreshZoomScaleMethod();
            // Null when no handle was found for this level. Each setter's write then throws inside
            // its own try and is only printed, and so does the refreshZoomScale invoke.
            Object zoomManager = getFieldZoomManager();
            setTextWrapScale(zoomManager, getScale());
            setZoomCenter(zoomManager, zoomCenterX, zoomCenterY);
            setAnchor(zoomManager, anchorX, anchorY);
            refreshZoomScale(zoomManager, true);
            break;
        }
    }

    @Override
    public void loadUrl(String url) {
        // BrowserHelper is notified right after the load starts, not when the page finishes.
        super.loadUrl(toLocalUrl(url));
        BrowserHelper.onPageLoaded();
    }

    @Override
    public void loadUrl(String url, Map<String, String> extraHeaders) {
        // In local mode the URL goes through unchanged and the extra headers are dropped;
        // otherwise the URL is rewritten and the headers are kept.
        if (AppUtils.isLocalMode()) {
            super.loadUrl(url);
        } else {
            super.loadUrl(toLocalUrl(url), extraHeaders);
        }
        BrowserHelper.onPageLoaded();
    }

    private String toLocalUrl(String url) {
        // A URL that UrlUtils.isLocalFile accepts, other than the one excluded index page, becomes
        // the provider prefix plus its encoded path. For example, an accepted file URL with
        // encoded path /sdcard/a%20b.html becomes the prefix followed by /sdcard/a%20b.html. All
        // other URLs pass through as they are.
        if (UrlUtils.isLocalFile(url) && !"file:///data/data/com.fenronia.browser/files/index.html".equals(url)) {
            return "content://com.fenronia.browser.localfileprovider" + Uri.parse(url).getEncodedPath();
        } else {
            return url;
        }
    }

    public void setCustomizedTouchListener(View.OnTouchListener listener) {
        // Passing null removes the listener, because dispatchTouchEvent checks for null before
        // calling it.
        customizedTouchListener = listener;
    }

}
