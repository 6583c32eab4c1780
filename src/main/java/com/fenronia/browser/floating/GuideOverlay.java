/*
 * Shows and removes three full-size tutorial overlays on top of the host's body FrameLayout. Each
 * show method inflates its overlay only when the matching field is null, adds it with a fade-in
 * and wires the caller's listeners. hideAllGuides removes all three, clears their listeners and
 * nulls the fields so they can be shown again. The initial guide has two steps tracked in its
 * button's tag. The auto-hide guide records when it appeared so callers can tell whether it was
 * shown just now.
 */
package com.fenronia.browser.floating;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenronia.browser.R;
import com.fenronia.browser.util.Logger;

public class GuideOverlay {

    private FloatingHost host;
    /**
     * Each overlay field stays non-null from its show call until hideAllGuides, and while it is
     * non-null a second show does nothing.
     */
    private ViewGroup initialGuide;
    private ViewGroup autoHideGuide;
    private ViewGroup cornerGuide;

    /**
     * Time the auto-hide guide was shown, in milliseconds; reset to 0 when it is hidden.
     */
    private long autoHideStart;

    public GuideOverlay(FloatingHost host) {
        this.host = host;
    }

    public void showInitialGuide(View.OnClickListener btnLsn, View.OnTouchListener touchLsn) {
        Logger.debug("winguide", "show guide initial");
        if (this.initialGuide == null) {
            Context ctx = this.host.getContext();

            this.initialGuide = (ViewGroup) LayoutInflater.from(ctx).inflate(
                    R.layout.floatingtab_guide_initial, null);

            TextView btn = (TextView) this.initialGuide.findViewById(R.id.floatingtab_guide_btn);
            btn.setOnClickListener(btnLsn);
            // step1
            btn.setTag(true);

            // The touch listener on the whole overlay lets the caller react to touches anywhere on
            // it, not only on the button.
            this.initialGuide.setOnTouchListener(touchLsn);

            // The host must contain a FrameLayout with id body; the overlay fills it and is drawn
            // above its earlier children.
            FrameLayout body = (FrameLayout) this.host.findViewById(R.id.body);
            body.addView(this.initialGuide, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.fadein);
            this.initialGuide.startAnimation(animation);
        }
    }

    /**
     * Reads the step flag from the button tag: true on step 1 and false after showStep2. Returns
     * false when no initial guide exists.
     */
    public boolean isGuideButtonChecked() {
        boolean checked = false;

        if (this.initialGuide != null) {
            TextView btn = (TextView) this.initialGuide.findViewById(R.id.floatingtab_guide_btn);
            checked = (Boolean) btn.getTag();
        }

        return checked;
    }

    /**
     * Only works after showInitialGuide; it turns the same overlay into step 2 in place instead of
     * inflating a new one.
     */
    public void showStep2() {
        if (this.initialGuide == null) {
            Logger.warn("winguide", "change guide to step2 failed, no mContentInitial");
        } else {
            this.initialGuide.setBackgroundResource(R.drawable.bg_floatingtab_guide2);

            TextView textView = (TextView) this.initialGuide
                    .findViewById(R.id.floatingtab_guide_tip1);
            textView.setVisibility(View.GONE);

            TextView btn = (TextView) this.initialGuide.findViewById(R.id.floatingtab_guide_btn);
            btn.setText(R.string.guide_start);
            // step2
            btn.setTag(false);

            // The button's parent must be a LinearLayout, whose gravity moves the button to the
            // bottom center.
            LinearLayout layout = (LinearLayout) btn.getParent();
            layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            textView = (TextView) this.initialGuide.findViewById(R.id.floatingtab_guide_tip2);
            textView.setVisibility(View.VISIBLE);
        }
    }

    public void showAutoHideGuide(View.OnClickListener btnLsn, View.OnTouchListener touchLsn) {
        Logger.debug("winguide", "show guide auto hide");

        if (this.autoHideGuide == null) {
            Context ctx = this.host.getContext();

            LayoutInflater inflater = LayoutInflater.from(ctx);
            // Stamped before inflating, so isAutoHideFresh counts from the moment this guide is
            // requested.
            this.autoHideStart = System.currentTimeMillis();
            this.autoHideGuide = (ViewGroup) inflater.inflate(
                    R.layout.floatingtab_guide_auto_hide_titlebar, null);

            TextView btn = (TextView) this.autoHideGuide
                    .findViewById(R.id.floatingtab_guide_auto_hide_titlebar_btn);
            btn.setOnClickListener(btnLsn);

            this.autoHideGuide.setOnTouchListener(touchLsn);

            FrameLayout body = (FrameLayout) this.host.findViewById(R.id.body);
            body.addView(this.autoHideGuide, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.fadein);
            this.autoHideGuide.startAnimation(animation);
        }
    }

    /**
     * Reuses the initial guide layout, set up like its step 2 but with the long-press drag tip. It
     * has no touch listener and no step tag.
     */
    public void showCornerGuide(View.OnClickListener btnLsn) {
        Logger.debug("winguide", "show guide corner");

        if (this.cornerGuide == null) {
            Context ctx = this.host.getContext();

            this.cornerGuide = (ViewGroup) LayoutInflater.from(ctx).inflate(
                    R.layout.floatingtab_guide_initial, null);
            this.cornerGuide.setBackgroundResource(R.drawable.bg_floatingtab_guide2);

            TextView textView = (TextView) this.cornerGuide
                    .findViewById(R.id.floatingtab_guide_tip1);
            textView.setVisibility(View.GONE);

            TextView btn = (TextView) this.cornerGuide.findViewById(R.id.floatingtab_guide_btn);
            btn.setText(R.string.guide_start);
            btn.setOnClickListener(btnLsn);

            LinearLayout layout = (LinearLayout) btn.getParent();
            layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            textView = (TextView) this.cornerGuide.findViewById(R.id.floatingtab_guide_tip2);
            textView.setText(R.string.ft_longpress_drag_tip);
            textView.setVisibility(View.VISIBLE);

            FrameLayout body = (FrameLayout) this.host.findViewById(R.id.body);
            body.addView(this.cornerGuide, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.fadein);
            this.cornerGuide.startAnimation(animation);
        }
    }

    public boolean isInitialShowing() {
        // True only when the overlay exists and is still attached to a parent.
        return this.initialGuide != null && this.initialGuide.getParent() != null;
    }

    public boolean isAutoHideShowing() {
        return this.autoHideGuide != null && this.autoHideGuide.getParent() != null;
    }

    public boolean isCornerShowing() {
        return this.cornerGuide != null && this.cornerGuide.getParent() != null;
    }

    public boolean isAutoHideFresh() {
        // True for under 2000 ms after showAutoHideGuide: shown at 10000, it is fresh at 11500 and
        // stale at 12000. After hiding, autoHideStart is 0, so the gap is huge and the result is
        // false.
        return Math.abs(System.currentTimeMillis() - this.autoHideStart) < 2000;
    }

    /**
     * Can be called in any state, because each hide step skips a guide whose field is null.
     */
    public void hideAllGuides() {
        Logger.debug("winguide", "hide guide");

        this.hideInitialGuide();
        this.hideAutoHideGuide();
        this.hideCornerGuide();
    }

    private void hideInitialGuide() {
        Logger.debug("winguide", "hide guide initial");

        if (this.initialGuide != null) {
            TextView btn = (TextView) this.initialGuide.findViewById(R.id.floatingtab_guide_btn);
            // Listeners are dropped before removal so the detached overlay keeps no reference to
            // the caller's listeners.
            btn.setOnClickListener(null);
            this.initialGuide.setOnTouchListener(null);

            ViewGroup parent = (ViewGroup) this.initialGuide.getParent();
            if (parent != null) {
                parent.removeView(this.initialGuide);
            }

            // Nulling the field lets showInitialGuide inflate a fresh overlay next time.
            this.initialGuide = null;

        }
    }

    private void hideAutoHideGuide() {
        Logger.debug("winguide", "hide guide auto hide titlebar");

        if (this.autoHideGuide != null) {
            // Zeroed so isAutoHideFresh returns false once this guide is gone.
            this.autoHideStart = 0;

            TextView btn = (TextView) this.autoHideGuide
                    .findViewById(R.id.floatingtab_guide_auto_hide_titlebar_btn);
            btn.setOnClickListener(null);

            this.autoHideGuide.setOnTouchListener(null);

            ViewGroup parent = (ViewGroup) this.autoHideGuide.getParent();
            if (parent != null) {
                parent.removeView(this.autoHideGuide);
            }

            this.autoHideGuide = null;
        }
    }

    private void hideCornerGuide() {
        Logger.debug("winguide", "hide guide corner");

        if (this.cornerGuide != null) {

            TextView btn = (TextView) this.cornerGuide.findViewById(R.id.floatingtab_guide_btn);
            btn.setOnClickListener(null);

            ViewGroup parent = (ViewGroup) this.cornerGuide.getParent();
            if (parent != null) {
                parent.removeView(this.cornerGuide);
            }

            this.cornerGuide = null;
        }
    }
}
