/*
 * Settings a PopupPanel applies once in its constructor: the first content view, touch and focus
 * flags, and listeners consulted first.
 */
package com.fenronia.browser.widget;

import android.view.View;
import android.widget.PopupWindow;

public class PanelConfig {

    public View contentView;
    public boolean touchable = true;
    public boolean outsideTouchable = true;
    public boolean focusable = true;
    public PopupWindow.OnDismissListener dismissListener;
    public View.OnKeyListener keyListener;
    public View.OnTouchListener touchListener;

}
