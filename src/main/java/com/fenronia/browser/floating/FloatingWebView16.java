/*
 * Points the reflow-zoom lookups of FloatingWebView at WebViewClassic on API levels 16 to 18. Each
 * overridden init method fills the shared static handle from WebViewClassic for those levels only.
 * Each getter or converter invokes that handle on WebViewClassic.fromWebView(this) instead of on
 * the view, and returns 0 on any failure. The zoom manager is read from the object returned by
 * getWebViewProvider(), while the text-wrap, anchor, zoom-centre and refresh handles still come
 * from the base lookups on ZoomManager, so applyReflowZoom runs unchanged.
 */
package com.fenronia.browser.floating;

import android.content.Context;
import android.webkit.WebViewClassic;

public class FloatingWebView16 extends FloatingWebView {

    public FloatingWebView16(Context context) {
        super(context);
    }

    @Override
    protected void initViewWidthMethod() {
        // Skips the lookup when the shared handle is already set, whichever class set it; outside
        // levels 16 to 18 it stays null.
        if (viewWidthMethod == null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                switch (SDKVersion) {
                case 16:
                case 17:
                case 18:
                    viewWidthMethod = WebViewClassic.class.getDeclaredMethod("getViewWidth");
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

    @Override
    protected int getViewWidth() {
        int width = 0;
        if (viewWidthMethod != null) {
            try {
                // The private method belongs to the WebViewClassic behind this view, so that
                // object is the receiver, not the view; a null result or any exception gives 0.
                Object ret = viewWidthMethod.invoke(WebViewClassic.fromWebView(FloatingWebView16.this));
                width = ret != null ? (Integer) ret : 0;
            } catch (Exception e) {
                e.printStackTrace();
                width = 0;
            }
        }
        return width;
    }

    @Override
    protected void initViewHeightMethod() {
        if (viewHeightMethod == null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                switch (SDKVersion) {
                case 16:
                case 17:
                case 18:
                    viewHeightMethod = WebViewClassic.class.getDeclaredMethod("getViewHeight");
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

    @Override
    protected int getViewHeight() {
        int height = 0;
        if (viewHeightMethod != null) {
            try {
                // Same receiver swap as getViewWidth, so the height used for the zoom centre comes
                // from WebViewClassic.
                Object ret = viewHeightMethod.invoke(WebViewClassic.fromWebView(FloatingWebView16.this));
                height = ret != null ? (Integer) ret : 0;
            } catch (Exception e) {
                e.printStackTrace();
                height = 0;
            }
        }
        return height;
    }

    @Override
    protected void initViewToContentXMethod() {
        if (viewToContentXMethod == null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                switch (SDKVersion) {
                case 16:
                case 17:
                case 18:
                    viewToContentXMethod = WebViewClassic.class.getDeclaredMethod("viewToContentX", Integer.TYPE);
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

    @Override
    protected int viewToContentX(int x) {
        int contentX = 0;
        if (viewToContentXMethod != null) {
            try {
                // Same receiver swap; the converted content x, or 0 on failure, becomes the anchor
                // x in applyReflowZoom.
                Object ret = viewToContentXMethod
                        .invoke(WebViewClassic.fromWebView(FloatingWebView16.this), x);
                contentX = ret != null ? (Integer) ret : 0;
            } catch (Exception e) {
                e.printStackTrace();
                contentX = 0;
            }
        }
        return contentX;
    }

    @Override
    protected void initViewToContentYMethod() {
        if (viewToContentYMethod == null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                switch (SDKVersion) {
                case 16:
                case 17:
                case 18:
                    viewToContentYMethod = WebViewClassic.class.getDeclaredMethod("viewToContentY", Integer.TYPE);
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

    @Override
    protected int viewToContentY(int y) {
        int contentY = 0;
        if (viewToContentYMethod != null) {
            try {
                // Mirrors viewToContentX; the result becomes the anchor y in applyReflowZoom.
                Object ret = viewToContentYMethod
                        .invoke(WebViewClassic.fromWebView(FloatingWebView16.this), y);
                contentY = ret != null ? (Integer) ret : 0;
            } catch (Exception e) {
                e.printStackTrace();
                contentY = 0;
            }
        }
        return contentY;
    }

    @Override
    protected void initZoomManager() {
        if (zoomManagerField == null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                switch (SDKVersion) {
                case 16:
                case 17:
                case 18:
                    // On these levels mZoomManager is looked up on WebViewClassic instead of
                    // WebView.
                    zoomManagerField = WebViewClassic.class.getDeclaredField("mZoomManager");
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

    @Override
    protected Object getFieldZoomManager() {
        Object zoomManager = null;
        if (zoomManagerField != null) {
            try {
                int SDKVersion = android.os.Build.VERSION.SDK_INT;
                switch (SDKVersion) {
                case 16:
                case 17:
                case 18:
                    // The field is read from the object returned by getWebViewProvider(); on other
                    // levels null is returned.
                    zoomManager = zoomManagerField.get(getWebViewProvider());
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

}
