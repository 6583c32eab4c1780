/*
 * Plain holder of every setting a PopupDialog reads: an icon and title, up to three buttons with
 * text, listener and enabled flag, a message, a choice list, a custom view, a window background
 * and the dialog listeners. PopupDialog reads it in applyParams after first copying the positive,
 * negative and content names into the left, right and custom fields. Its listener setters write
 * back into the same object, so the values are installed again on a later apply.
 */
package com.fenronia.browser.widget;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public class DialogParams {

    public Drawable icon;
    public CharSequence title;
    public CharSequence leftText;
    public View.OnClickListener leftListener;
    public boolean leftEnabled;
    public CharSequence middleText;
    public View.OnClickListener middleListener;
    public boolean middleEnabled;
    public CharSequence rightText;
    public View.OnClickListener rightListener;
    public boolean rightEnabled;
    /**
     * Labels of the choice list; when non-null, PopupDialog shows a list in place of the message.
     */
    public CharSequence[] items;
    public DialogCallbacks.ChoiceClickListener singleChoiceListener;
    public DialogInterface.OnMultiChoiceClickListener multiChoiceListener;
    public boolean[] checkedItems;
    public boolean singleChoice;
    /**
     * Row checked at start in a single-choice list when above -1; the default 0 checks the first
     * row, so pass -1 for none.
     */
    public int checkedIndex;
    public Drawable background;
    public CharSequence message;
    public DialogInterface.OnCancelListener cancelListener;
    public DialogInterface.OnShowListener showListener;
    public DialogInterface.OnDismissListener dismissListener;
    public DialogInterface.OnClickListener buttonClickListener;
    public DialogInterface.OnKeyListener keyListener;
    public View customView;
    /**
     * Layout size for customView; the defaults fill the width and wrap the height.
     */
    public int customWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    public int customHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    /*
     * Other names callers write for the fields above; PopupDialog folds them in: positive is the
     * left button (index 0), negative the right one (index 2), content is the custom view.
     * A *DismissOnClick flag dismisses the dialog before its listener runs.
     */
    public CharSequence positiveText;
    public boolean positiveVisible, showPositiveButton, hasPositiveButton;
    public View.OnClickListener positiveListener, positiveClickListener;
    public boolean positiveDismissOnClick;
    public CharSequence negativeText;
    public boolean negativeVisible, showNegativeButton, hasNegativeButton;
    public View.OnClickListener negativeListener, negativeClickListener;
    public boolean negativeDismissOnClick;
    public DialogInterface.OnClickListener buttonListener, clickListener;
    public View contentView;
    public int contentWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    public int contentHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

}
