/*
 * Settings ProgressDialog2 copies onto itself: the message text, cancel behavior, and cancel and
 * dismiss listeners.
 */
package com.fenronia.browser.widget;

import android.content.DialogInterface;

public class ProgressParams {

    public CharSequence message;
    public boolean indeterminate;
    public boolean cancelable;
    public boolean canceledOnTouchOutside;
    public DialogInterface.OnCancelListener cancelListener;
    public DialogInterface.OnDismissListener dismissListener;

}
