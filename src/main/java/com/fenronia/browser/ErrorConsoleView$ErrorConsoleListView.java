package com.fenronia.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List View for displaying JavaScript errors
 */
 class ErrorConsoleView$ErrorConsoleListView
        extends ListView {
    private ErrorListAdapter adapter;

    /**
     * Constructor.
     * @param context The current context of the call
     * @param attrs Set of attributes
     */
    public ErrorConsoleView$ErrorConsoleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ErrorListAdapter(this, context);
        this.setAdapter(adapter);
    }
    
    /**
     * Add an error to the list.
     * @param sourceID The source file that caused the error
     * @param message The error message
     * @param lineNumber The line number that caused the error
     */
    public final void addError(String sourceID, String message, int lineNumber) {
        adapter.addError(sourceID, message, lineNumber);
        // Selecting the position equal to the count keeps the list scrolled to the newest entry.
        this.setSelection(adapter.getCount());
    }
    
    /**
     * Clear all errors
     */
    public final void clearErrors() {
        adapter.clearErrors();
    }
}
