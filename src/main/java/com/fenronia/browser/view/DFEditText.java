/*
 * Auto-complete address field driven by numbered modes set through setMode: mode 2 swallows
 * touches, and mode 3 is edit mode, where the right icon clears the text. The left icon reports
 * clicks to a listener, and text changes go to an optional TextChangeListener. The suggestion list
 * may open at any text length, and performSearch turns a keyword into a web-search intent sent to
 * BrowserActivity.
 */
package com.fenronia.browser.view;

import android.app.SearchManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.AppUtils;

public class DFEditText extends AutoCompleteTextView {

    private BrowserActivity activity;
    private TextChangeListener textChangeListener = null;
    private LeftDrawableClickListener leftDrawableClickListener = null;

    /**
     * Only 2 and 3 are tested; any other value, including the default 1, behaves like neither.
     */
    private int mode = 1;

    public DFEditText(Context context) {
        super(context);
        initView(context);
    }

    public DFEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DFEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // The Context must be a ContextWrapper whose base context is a BrowserActivity, or these
        // casts throw.
        activity = (BrowserActivity) (((ContextWrapper) context).getBaseContext());
        setStyle(false);
        // enoughToFilter below always returns true, so the threshold does not hold back filtering.
        setThreshold(1);
    }
    
    public void setMode(int mode) {
        this.mode = mode;
    }
    
    /**
     * Overrides the framework's View.isInEditMode, so any caller of it, framework code included,
     * gets mode == 3 instead.
     */
    @Override
    public boolean isInEditMode() {
        return mode == 3;
    }
    
    public boolean isTextEmpty() {
        // A null Editable counts as empty.
        boolean isEmpty = true;
        Editable editable = getText();
        if(editable != null) {
            String text = editable.toString();
            if(text != null && text.length() != 0) {
                isEmpty = false;
            }
        }
        return isEmpty;
    }

   
    
    @Override
    protected void onTextChanged(CharSequence text, int start,
            int lengthBefore, int lengthAfter) {
        // Null text is not reported, unlike AddSdEditText; the listener runs before
        // super.onTextChanged.
        if (textChangeListener != null && text != null) {
            textChangeListener.onTextChanged2(text.toString());
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }
    
    public void setStyle(boolean isEdit){
        // Edit style uses the medium inverse appearance with a visible cursor; the default style
        // uses the small appearance without one.
        if(isEdit) {
            setTextColor(ThemeManager.getInstance().getColor2(R.color.cl_browser_titlebar_dftextview_edit));
            setTextAppearance(activity, android.R.style.TextAppearance_Medium_Inverse);
            setCursorVisible(true);
        } else {
            setTextColor(ThemeManager.getInstance().getColor2(R.color.cl_browser_titlebar_dftextview_default));
            setTextAppearance(activity, android.R.style.TextAppearance_Small);
            setCursorVisible(false);
        }
    }
    
    public void setOnTextChangeListener(TextChangeListener listener) {
        textChangeListener = listener;
    }
    
    public void setLeftDrawableClickListener(LeftDrawableClickListener listener){
        leftDrawableClickListener = listener;
    }
    
    // 全网搜索
    public void performSearch(String keyword) {
        // Null or empty keywords do nothing; the intent names BrowserActivity in this package, so
        // the search is handled by this app.
        if (!TextUtils.isEmpty(keyword)) {
            String searchUri = AppUtils.buildSearchQuery(activity, keyword);
            Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
            search.putExtra(SearchManager.QUERY, searchUri);
            search.setClassName(activity.getPackageName(), BrowserActivity.class.getName());
            activity.startActivity(search); // 网页搜索
        }
    }
    
    @Override
    public void clearFocus() {
        // 关闭虚拟键盘
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for this view's window before giving up focus.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        super.clearFocus();
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // In mode 2 nothing is passed on and every event is reported consumed. Otherwise events
        // over either icon are consumed for every action, so the text field never sees them, and
        // only ACTION_UP acts; all other events go to the superclass.
        boolean consumed = true;
        int action = event.getAction();
        int x = Math.round(event.getX());
        if(mode != 2) {
            // The right icon is tested first, so where both hit areas overlap the right one wins.
            if (isOnRightDrawable(x)) {
                // 点击右侧图标，编辑模式下清空文字
                if(action == MotionEvent.ACTION_UP && mode == 3) {
                    setText("");
                }
            } else if(isOnLeftDrawable(x)) {
                if(action == MotionEvent.ACTION_UP && leftDrawableClickListener != null) {
                    leftDrawableClickListener.onLeftDrawableClick();
                }
            } else {
                consumed = super.dispatchTouchEvent(event);
            }
        }
        return consumed;
    }
    
    private boolean isOnRightDrawable(float x) {
        boolean consumed = false;
        Drawable[] dr = getCompoundDrawables();
        if(dr != null && dr[2] != null) {
            int rightBarWidth = dr[2].getIntrinsicWidth();
            int r = getWidth();
            int p = getCompoundDrawablePadding();
            // The hit area starts half the drawable padding to the left of the icon. Both the
            // width and x are in view-local coordinates.
            int right = r - getPaddingRight() - rightBarWidth - p / 2;
            // Example: width 400, right padding 10, icon 32 and drawable padding 8 give right =
            // 400 - 10 - 32 - 4 = 354, so x from 354 to 400 hits.
            consumed = right <= x && x <= r;
        }
        return consumed;
    }
    
    private boolean isOnLeftDrawable(float x) {
        // The left drawable is the search engine icon; its hit area ends half the drawable
        // padding to its right.
        Drawable[] dr = getCompoundDrawables();
        if (dr != null && dr[0] != null) {
            // Example: left padding 10, icon 32 and drawable padding 8 give x <= 10 + 32 + 4 = 46;
            // there is no lower bound.
            return x <= getPaddingLeft() + dr[0].getIntrinsicWidth() + getCompoundDrawablePadding() / 2;
        }
        return false;
    }
    
    /**
     * Shared with AddSdEditText, which reports null text through it as null.
     */
    public static interface TextChangeListener{
        public void onTextChanged2(String text);
    }
    
    public static interface LeftDrawableClickListener {
        public abstract void onLeftDrawableClick();
    }

    @Override
    public boolean enoughToFilter() {
        // 总是弹出下拉建议
        return true;
    }

    @Override
    public void showDropDown() {
        // A NoSuchMethodError from the superclass is printed and also skips the onDropDownShown
        // notification.
        try {
            super.showDropDown();
            activity.onDropDownShown();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
    }
    
}
