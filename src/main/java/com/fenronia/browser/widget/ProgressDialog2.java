/*
 * PopupDialog that shows a message inside an inflated progress layout, driven by ProgressParams
 * rather than DialogParams, whose setParams is rejected. Its own resetState and clearContent are
 * separate from the parent's private methods of the same names. clearContent inflates the layout
 * once, puts it in the dialog's container while it has no parent, and applies the message, cancel
 * flags and listeners. It runs from setProgressParams and again after the parent's onCreate has
 * built the container.
 */
package com.fenronia.browser.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenronia.browser.R;

public class ProgressDialog2 extends PopupDialog {

    private ProgressParams progressParams;
    private LinearLayout contentLayout;
    private TextView messageView2;

    public ProgressDialog2(Context ctx, ProgressParams params) {
        super(ctx);
        progressParams = params;
    }

    @Override
    public void setParams(DialogParams params) {
        throw new UnsupportedOperationException(
                "Cannot set popup dialog params to progress dialog");
    }

    public void setParams(ProgressParams params) {
        setProgressParams(params);
    }

    public void setProgressParams(ProgressParams params) {
        resetState();

        progressParams = params;
        clearContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clearContent();
    }

    private void resetState() {
        progressParams = null;
        // Resets to non-cancelable with no listeners before the new params are applied.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnCancelListener(null);
        setOnDismissListener(null);
    }

    private void clearContent() {
        if (progressParams != null) {
            applyParams();
            // Added only while unparented, because setCustomView clears the container and re-adds;
            // before onCreate the container is missing, so the layout stays unparented until
            // onCreate adds it.
            if (contentLayout.getParent() == null) {
                setCustomView(contentLayout,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }
            messageView2.setText(progressParams.message);
            setCancelable(progressParams.cancelable);
            setCanceledOnTouchOutside(progressParams.canceledOnTouchOutside);
            setOnCancelListener(progressParams.cancelListener);
            setOnDismissListener(progressParams.dismissListener);
        }
    }

    private void applyParams() {
        if (contentLayout == null) {
            contentLayout = (LinearLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.progress_dialog, null, false);
            messageView2 = (TextView) contentLayout.findViewById(R.id.progress_msg);
        }
    }

}
