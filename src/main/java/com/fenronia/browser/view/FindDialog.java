/*
 * Runs find-in-page as a bar at the bottom of the screen over a BoatWebView supplied through
 * setWebView, which must be set before the user types or taps a button. show clears the field and
 * attaches this dialog to its text as a TextWatcher, so each edit runs findAll and updates the
 * match count and the next/previous buttons. The buttons and the Enter key step through matches,
 * and dismiss clears the highlights.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.widget.BrowserDialog;

public class FindDialog extends BrowserDialog implements TextWatcher {
	
	/**
	 * Set only through setWebView; the three search paths throw AssertionError while it is null.
	 */
	private BoatWebView webView;
	private EditText findInput;
	private View nextButton;
	private View prevButton;
	private View matchesView;
	private TextView matchCount;
	private BrowserActivity activity;

	public FindDialog(BrowserActivity activity) {
		super(activity, com.fenronia.browser.R.style.FindDialogTheme);
		this.activity = activity;
		
		// Outside touches don't close the bar; with FLAG_NOT_TOUCH_MODAL set in onCreate, they
		// reach the page behind instead.
		setCanceledOnTouchOutside(false);
	}

	private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findInput.getWindowToken(), 0);
	}
	
	private View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View v) {
			findNext();
		}
	};
	
    private View.OnClickListener doneListener = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
		}
	};
	
    private View.OnClickListener prevListener = new View.OnClickListener() {
		public void onClick(View v) {
	    	if (webView == null)
				throw new AssertionError("No WebView for FindDialog::onClick");
	    	
			webView.findNext(false);
			hideKeyboard();
		}
	};
	
	/**
	 * Also removes focusability, so keyboard focus can't land on buttons that have nothing to step
	 * to.
	 */
	private void disableNavButtons() {
		prevButton.setEnabled(false);
		nextButton.setEnabled(false);
		prevButton.setFocusable(false);
		nextButton.setFocusable(false);
	}
	
	public void setWebView(BoatWebView webView) {
		this.webView = webView;
	}
	
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Initialize the View
        Window w = getWindow();
        w.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        // Lets touches outside the bar go to the windows behind, so the page stays usable while
        // searching.
        w.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        setContentView(com.fenronia.browser.R.layout.browser_find);
        w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        findInput = (EditText) findViewById(com.fenronia.browser.R.id.edit);
        
        View nextButton = findViewById(com.fenronia.browser.R.id.next);
        nextButton.setOnClickListener(nextListener);
        this.nextButton = nextButton;

        View prevButton = findViewById(com.fenronia.browser.R.id.previous);
        prevButton.setOnClickListener(prevListener);
        this.prevButton = prevButton;

        findViewById(com.fenronia.browser.R.id.done).setOnClickListener(doneListener);
        
        matchCount = (TextView) findViewById(com.fenronia.browser.R.id.matches);
        
        matchesView = findViewById(com.fenronia.browser.R.id.matches_view);
        
        disableNavButtons();
        
        // show the keyboard
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

	/*
	 * Make sure we call through to the superclass and undo any changes that we
	 * may have made.
	 */
    @Override
    public void dismiss() {
    	// Clearing runs after the window closes. Any exception from the web view, including a
    	// missing one, is logged rather than thrown out of dismiss.
    	super.dismiss();
    	
    	try {
			// clear the matches
	    	if (AppUtils.supportsFindDismissed()) {
	    		webView.notifyFindDismissed();
	    	} else {
	    		webView.clearMatches();
	    	}
    	} catch (Exception e) {
    		Logger.logException("FindDialog", "find dialog dismiss failed", e);
    	}
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the release of Enter while the field has focus is taken as find-next and consumed;
		// the press and every other key go to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				&& event.getAction() == KeyEvent.ACTION_UP
				&& findInput.hasFocus()) {
			findNext();
		} else {
			return super.dispatchKeyEvent(event);
		}
		
		return true;
	}
    
    private void findNext() {
    	if (webView == null)
			throw new AssertionError("No WebView for FindDialog::findNext");
		
		webView.findNext(true);
		hideKeyboard();
    }
    
	@Override
	public void show() {
		// super.show creates the dialog on first use, running onCreate, so findInput exists before
		// it is touched below.
		super.show();
		findInput.requestFocus();
		findInput.setText("");
		Spannable span = findInput.getText();
		// Clearing the text replaces the field's Editable, so the watcher is attached to the new
		// one afterwards. Doing it after setText keeps the clearing from starting a search, and
		// INCLUSIVE_INCLUSIVE lets the empty span grow to cover typed characters.
		span.setSpan(this, 0, span.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		
		showMatchCount(0);
		disableNavButtons();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
    	if (webView == null)
			throw new AssertionError("No WebView for FindDialog::onTextChanged");
    	
    	Editable text = findInput.getText();
    	// An emptied field clears the highlights and hides the count area; INVISIBLE keeps its
    	// space so the bar doesn't change height.
    	if (text.length() == 0) {
        	disableNavButtons();
    		webView.clearMatches();
        	matchesView.setVisibility(View.INVISIBLE);
    	} else {
    		matchesView.setVisibility(View.VISIBLE);
			// If setFindHeight is missing at runtime, the error is printed and the search still
			// runs.
			try {
				webView.setFindHeight(getWindow().getDecorView().getHeight());
			} catch (NoSuchMethodError e) {
				e.printStackTrace();
			}
    		int current = webView.findAll(text.toString());
    		showMatchCount(current);
    		// Stepping needs at least two matches: with 1 match its count shows and both buttons
    		// stay off, while 3 matches enable both.
    		if (current < 2) {
	        	disableNavButtons();
	        	if (current == 0)
	        		showMatchCount(0);
    		} else {
    			prevButton.setFocusable(true);
                nextButton.setFocusable(true);
    			prevButton.setEnabled(true);
    			nextButton.setEnabled(true);
    		}
    	}
	}
	
	private void showMatchCount(int totalMatchCount) {
		// The plural form is chosen by the count, and the count is also the format argument.
		String matches = activity.getResources().getQuantityString(com.fenronia.browser.R.plurals.matches_found, totalMatchCount, totalMatchCount);
		matchCount.setText(matches);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}
}
