/*
 * EditText that reports each text change as a String to an optional DFEditText.TextChangeListener,
 * then lets the base class handle it.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AddSdEditText extends EditText {

    private DFEditText.TextChangeListener textChangeListener;

    public AddSdEditText(Context context) {
        super(context);
    }

    public AddSdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddSdEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
            int lengthBefore, int lengthAfter) {
        // Unlike DFEditText, a null text is still reported, as null; the listener is called before
        // super.onTextChanged.
        if (textChangeListener != null) {
            textChangeListener.onTextChanged2(text == null ? null : text.toString());
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    public void setEditTextChangeListener(DFEditText.TextChangeListener listener) {
        textChangeListener = listener;
    }
}
