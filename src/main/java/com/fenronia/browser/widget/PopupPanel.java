/*
 * Bottom-anchored popup window whose content sits in a vertical, horizontally centered layout that
 * also handles dismissal: releasing the back key, a touch-down outside its bounds or an outside
 * touch dismisses it. The anchor is held weakly and supplies the context, the window for
 * showAtLocation and the width used for measuring; if it has been collected, the panel is never
 * built or shown. The constructor builds the layout and applies the PanelConfig once, and
 * setContent can later swap the view shown.
 */
package com.fenronia.browser.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.fenronia.browser.R;

import java.lang.ref.WeakReference;

public class PopupPanel extends PopupWindow {

    /**
     * Weak, so holding the popup does not keep the anchor from being collected.
     */
    private WeakReference<View> anchorRef;
    private PanelLayout panel;
    private PanelConfig config;
    /**
     * The last view given to setContent, removed on the next call.
     */
    private View currentContent;

    public PopupPanel(View anchor, PanelConfig config) {
        super(anchor.getContext());
        anchorRef = new WeakReference<View>(anchor);
        this.config = config;
        buildPanel();
        setContentView(panel);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setBackgroundDrawable(null);
        setAnimationStyle(R.style.AnimPopupPanel);
        applyConfig();
    }

    private void buildPanel() {
        if (panel == null) {
            View anchor = anchorRef.get();
            if (anchor != null) {
                Context ctx = anchor.getContext();
                panel = new PanelLayout(ctx);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }
    }

    /**
     * The config view is detached from any current parent first, because a view can have only one;
     * the dismiss listener is set only when non-null.
     */
    private void applyConfig() {
        if ((config != null) && (panel != null)) {
            if (config.contentView != null) {
                ViewGroup.LayoutParams rp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                if (config.contentView.getParent() != null) {
                    ViewParent vp = config.contentView.getParent();
                    if (vp instanceof ViewGroup) {
                        ((ViewGroup) vp).removeView(config.contentView);
                    }
                }
                panel.addView(config.contentView, rp);
            }
            setTouchable(config.touchable);
            setOutsideTouchable(config.outsideTouchable);
            setFocusable(config.focusable);
            if (config.dismissListener != null) {
                setOnDismissListener(config.dismissListener);
            }
        }
    }

    /**
     * A null view is ignored; otherwise both the config view and the previous content are removed
     * and the new view is put first in the panel.
     */
    public void setContent(View v) {
        if (panel != null) {
            if (v != null) {
                panel.removeView(config.contentView);
                panel.removeView(currentContent);

                if (v.getParent() != null) {
                    ViewParent vp = v.getParent();
                    if (vp instanceof ViewGroup) {
                        ((ViewGroup) vp).removeView(v);
                    }
                }
                ViewGroup.LayoutParams rp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                panel.addView(v, 0, rp);
                currentContent = v;
            }
        }
    }

    public void showAtAnchor() {
        View anchor = anchorRef.get();
        if (anchor != null) {
            // Measures at the root view's exact width with free height, so the wrapped height is
            // known before showing at the bottom; any exception from measuring or showing is
            // printed and swallowed.
            panel.requestFocus();
            update();
            try {
                panel.measure(
                        View.MeasureSpec.makeMeasureSpec(anchor.getRootView().getWidth(),
                                View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class PanelLayout extends LinearLayout {

        public PanelLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // The config key listener gets first chance; when it returns true the event is
            // consumed.
            boolean result = true;

            if (config == null
                    || config.keyListener == null
                    || !config.keyListener.onKey(this,
                    event.getKeyCode(), event)) {
                // Back key: a first key-down starts tracking, and a tracked, uncanceled key-up
                // dismisses the panel; every other back event goes to the default dispatch.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getRepeatCount() == 0) {
                        if (getKeyDispatcherState() != null) {
                            getKeyDispatcherState().startTracking(event, this);
                        }
                        result = true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP
                            && getKeyDispatcherState() != null
                            && getKeyDispatcherState().isTracking(event)
                            && !event.isCanceled()) {
                        /* Dispatch back key to hide popup menu */
                        dismiss();
                        result = true;
                    } else {
                        result = super.dispatchKeyEvent(event);
                    }
                } else {
                    result = super.dispatchKeyEvent(event);
                }
            }

            return result;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            // A config touch listener that returns true consumes the event before the children see
            // it.
            if (config != null
                    && config.touchListener != null
                    && config.touchListener.onTouch(this, event)) {
                return true;
            }

            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean result = false;
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            // A touch-down with coordinates outside the layout's own bounds dismisses the panel,
            // as does ACTION_OUTSIDE; any other event gets default handling.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && ((x < 0)
                    || (x >= getWidth())
                    || (y < 0)
                    || (y >= getHeight()))) {
                dismiss();
                result = true;
            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
                result = true;
            } else {
                result = super.onTouchEvent(event);
            }

            return result;
        }

    }

}
