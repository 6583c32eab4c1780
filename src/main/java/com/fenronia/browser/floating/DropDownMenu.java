/*
 * Shows a popup menu under the host's menu icon and forwards every item's click to one listener
 * that the caller supplies. show builds a fresh PopupWindow only when none exists. dismiss tears
 * it down and clears popup so the next show can build again. The icon update methods change menu
 * items while the popup exists and do nothing otherwise. Back, Menu and touches outside the menu
 * close it through the inner DropDownMenuLayout.
 */
package com.fenronia.browser.floating;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenronia.browser.R;
import com.fenronia.browser.util.Logger;

public class DropDownMenu {

    private FloatingHost host;
    /**
     * Non-null exactly between show and dismiss, so it also serves as the is-showing flag.
     */
    private PopupWindow popup;

    public DropDownMenu(FloatingHost host) {
        this.host = host;
    }

    public void show(View.OnClickListener listener) {
        // A second show while the menu is open is ignored and keeps the first listener.
        if (this.popup != null) {
            Logger.warn("windropmenu", "drop menu is showing, skip");
        } else {
            this.moveToBottom(listener);

            View v = this.host.findViewById(R.id.menuIV);
            // Anchored under the menu icon found in the host's view tree.
            this.popup.showAsDropDown(v);

        }
    }

    /**
     * Builds the popup without showing it; show must call it before showAsDropDown because it
     * assigns popup.
     */
    private void moveToBottom(View.OnClickListener listener) {
        Context ctx = this.host.getContext();

        LinearLayout contentLayout = (LinearLayout) LayoutInflater.from(ctx).inflate(
                R.layout.drop_down_menu, null);

        DropDownMenuLayout dropMenuLayout = new DropDownMenuLayout(ctx);
        dropMenuLayout.addView(contentLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dropMenuLayout.setBackgroundDrawable(ctx.getResources().getDrawable(
                R.drawable.bg_floatingtab_titlebar_menu));

        // The last argument makes the popup focusable, so it receives key events, which
        // DropDownMenuLayout needs in order to see Back and Menu.
        this.popup = new PopupWindow(dropMenuLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // With no popup background, closing on Back, Menu and outside touches is left to
        // DropDownMenuLayout.
        this.popup.setBackgroundDrawable(null);

        // Every item shares the one listener, which must tell the items apart by view id.
        View menuItem = contentLayout.findViewById(R.id.mi_back);
        menuItem.setOnClickListener(listener);

        menuItem = contentLayout.findViewById(R.id.mi_forward);
        menuItem.setOnClickListener(listener);

        menuItem = contentLayout.findViewById(R.id.mi_refresh);
        menuItem.setOnClickListener(listener);

        menuItem = contentLayout.findViewById(R.id.mi_newwindow);
        menuItem.setOnClickListener(listener);

        menuItem = contentLayout.findViewById(R.id.mi_bookmark);
        menuItem.setOnClickListener(listener);

        menuItem = contentLayout.findViewById(R.id.mi_history);
        menuItem.setOnClickListener(listener);

        menuItem = contentLayout.findViewById(R.id.mi_speedial);
        menuItem.setOnClickListener(listener);

        menuItem = contentLayout.findViewById(R.id.mi_toboat);
        menuItem.setOnClickListener(listener);
    }

    public void dismiss() {
        if (this.popup != null) {
            // These item listeners are cleared before the window closes, so the caller's listener
            // gets no click from them after dismiss.
            View v = this.popup.getContentView();
            if (v != null) {
                v.findViewById(R.id.mi_back).setOnClickListener(null);
                v.findViewById(R.id.mi_forward).setOnClickListener(null);
                v.findViewById(R.id.mi_refresh).setOnClickListener(null);
                v.findViewById(R.id.mi_newwindow).setOnClickListener(null);
                v.findViewById(R.id.mi_bookmark).setOnClickListener(null);
                v.findViewById(R.id.mi_history).setOnClickListener(null);
                v.findViewById(R.id.mi_speedial).setOnClickListener(null);
            }

            // Clearing the dismiss listener first means that closing the window here fires no
            // callback.
            this.popup.setOnDismissListener(null);

            if (this.popup.isShowing()) {
                this.popup.dismiss();
            }

            // Reset so the next show builds a new popup.
            this.popup = null;
        }
    }

    public void updateBackIcon(boolean enabled) {
        if (this.popup != null) {
            View v = this.popup.getContentView();

            TextView uiTxtView = (TextView) v.findViewById(R.id.mi_back);
            // Only the top drawable is swapped between the normal and disabled art; the item's
            // click handling is not changed.
            uiTxtView.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    (enabled ? R.drawable.ic_floatingtab_menu_backward_nor
                            : R.drawable.ic_floatingtab_menu_backward_dis), 0, 0);
        }
    }

    public void updateForwardIcon(boolean enabled) {
        if (this.popup != null) {
            View v = this.popup.getContentView();

            TextView uiTxtView = (TextView) v.findViewById(R.id.mi_forward);
            uiTxtView.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    (enabled ? R.drawable.ic_floatingtab_menu_forward_nor
                            : R.drawable.ic_floatingtab_menu_forward_dis), 0, 0);
        }
    }

    public void updateRefreshIcon(boolean enabled) {
        if (this.popup != null) {
            View v = this.popup.getContentView();

            TextView uiTxtView = (TextView) v.findViewById(R.id.mi_refresh);
            // When enabled, the item shows the refresh icon and reload text; when disabled, it
            // becomes a stop item with the stop icon and text.
            uiTxtView.setCompoundDrawablesWithIntrinsicBounds(0,
                    (enabled ? R.drawable.ic_floatingtab_menu_refresh_nor
                            : R.drawable.ic_floatingtab_menu_stop_nor), 0, 0);
            uiTxtView.setText(enabled ? R.string.reload : R.string.stop);
        }
    }

    private class DropDownMenuLayout extends LinearLayout {

        public DropDownMenuLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Back and Menu are consumed on both key down and key up, but the menu closes only on
            // key up.
            boolean consumed = true;
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    || event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                if (KeyEvent.ACTION_UP == event.getAction()) {
                    DropDownMenu.this.dismiss();
                }
            } else {
                consumed = super.dispatchKeyEvent(event);
            }
            return consumed;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean consumed = true;

            // Coordinates are relative to this layout, so a down outside 0..width-1 or 0..height-1
            // counts as outside. With width 300, x = -5 or x = 300 closes the menu, while x = 299
            // does not.
            int x = (int) event.getX();
            int y = (int) event.getY();

            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && (x < 0 || x >= this.getWidth() || y < 0 || y >= this.getHeight())) {
                DropDownMenu.this.dismiss();
            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                DropDownMenu.this.dismiss();
            } else {
                consumed = super.onTouchEvent(event);
            }
            return consumed;
        }
    }
}
