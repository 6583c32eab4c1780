package com.fenronia.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Vector;

/**
 * View for showing JavaScript console output.
 */
class ErrorConsoleView extends LinearLayout {

    /*
     * Display state: 0 shows only the title, 1 shows everything,
     * 2 hides everything.
     */
    int state = 2;

    /**
     * False until the first setState call inflates the layout; before that, errors are queued in
     * pendingErrors.
     */
    private boolean ready = false;


    private TextView title;
    private ErrorConsoleListView consoleList;
    private LinearLayout buttonBar;
    EditText commandInput;
    private Button submitButton;    
    WebView webView;
    private Vector<ErrorEntry> pendingErrors;

    public ErrorConsoleView(Context context) {
        super(context);
    }
    
    public ErrorConsoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
        
    /**
     * Add a new JavasScript console error to the list.
     * @param sourceID The source file that caused the error
     * @param message The error message
     * @param lineNumber The line number in the source file that caused the error
     */
    public final void addError(String sourceID, String message, int lineNumber) {
        // Before inflation the list view does not exist, so errors go into a lazily created queue.
        if (ready) {
            consoleList.addError(sourceID, message, lineNumber);
        } else {
            if (pendingErrors == null) {
                pendingErrors = new Vector<>();
            }
            pendingErrors.add(new ErrorEntry(sourceID, message, lineNumber));
        }
    }
    
    /**
     * Remove all errors
     */
    public final void clearErrors() {
        // Clearing before inflation only drops queued errors; with no queue there is nothing to
        // do.
        if (ready) {
            consoleList.clearErrors();
        } else if (pendingErrors != null) {
            pendingErrors.clear();
        }
    }

    /**
     * Count how many errors
     */
    public final int getErrorCount() {
        if (ready) {
            return consoleList.getCount();
        } else {
            if (pendingErrors == null) { 
                return 0; 
            } else {
                return pendingErrors.size();
            }
        }
    }

    /**
     * Set the web view.
     */    
    public final void setWebView(WebView webView) {
        this.webView = webView;
    }

    /**
     * Set the state of the ErrorConsoleView
     * @param state The new state the view should be in
     */
    public final void setState(int state) {
        
        // The first call, whatever the state, inflates the layout, wires the listeners and replays
        // queued errors in arrival order.
        if (!ready) {
            final LayoutInflater factory = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            factory.inflate(R.layout.error_console_view, this);
            title = (TextView)findViewById(R.id.ErrorConsoleView_Title);
            consoleList = (ErrorConsoleListView)findViewById(
                R.id.ErrorConsoleView_ErrorList);
            buttonBar = (LinearLayout)findViewById(
                R.id.ErrorConsoleView_BottomBar);
            commandInput = (EditText)findViewById(
                R.id.ErrorConsoleView_Input);
            submitButton = (Button)findViewById(
                R.id.ErrorConsoleView_Submit);
            submitButton.setOnClickListener(new SubmitClickListener(this));
            title.setOnClickListener(new ClearClickListener(this));

            // show errors that occurred before we were ready
            if (pendingErrors != null) {
                Iterator<ErrorEntry> iter = pendingErrors.iterator();
                while (iter.hasNext()) {
                    ErrorEntry err = iter.next();
                    consoleList.addError(err.getSourceID(), err.getMessage(), err.getLineNumber());
                }
                // The queue is emptied after replay so the errors are not added twice.
                pendingErrors.clear();
            }

            // This is set only after replay so addError cannot reach the list while it is being
            // filled.
            ready = true;
        }
        
        // Values other than 0, 1 and 2 change no visibility but are still stored as the state.
        switch (state) {
        case 0:
            title.setVisibility(VISIBLE);
            title.setText(R.string.display_error);
            consoleList.setVisibility(GONE);
            buttonBar.setVisibility(GONE);
            break;
        case 1:
            title.setVisibility(VISIBLE);
            title.setText(R.string.display_console);
            consoleList.setVisibility(VISIBLE);
            buttonBar.setVisibility(VISIBLE);
            break;
        case 2:
            title.setVisibility(GONE);
            consoleList.setVisibility(GONE);
            buttonBar.setVisibility(GONE);
            break;
        }
        this.state = state;
    }
    
    public final int getState() {
        if (!ready) {
            // Reports hidden until inflated, whatever state was last stored.
            return 2;
        }
        return state;
    }

    /**
     * List View for displaying JavaScript errors
     */
    static class ErrorConsoleListView
            extends ListView {
        private ErrorListAdapter adapter;

        /**
         * Constructor.
         * @param context The current context of the call
         * @param attrs Set of attributes
         */
        public ErrorConsoleListView(Context context, AttributeSet attrs) {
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
}
