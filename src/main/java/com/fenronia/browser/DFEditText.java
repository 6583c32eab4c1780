package com.fenronia.browser;

import android.app.SearchManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

/**
 * EditText.
 */
public class DFEditText extends AutoCompleteTextView {

	/** Extra touch width to the left of the clear button. */ 
	private int clearButtonTouchWidth = 30;
	/** Max distance between touch point and the right edge of left icon. */ 
	private int leftIconTouchSlop = 5;
	
	private BrowserActivity activity;
	
	private TextChangeListener textChangeListener = null;
	private LeftIconListener leftIconListener = null;

	/**
	 * Mode values used here: 2 ignores all touches, 3 is edit mode and lets the clear button clear
	 * the text.
	 */
	private int editMode = 1;

	public DFEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public DFEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		initialize(context);
	}
	
	private void initialize(Context context) {
		// Assumes the context is a ContextWrapper whose base context is a BrowserActivity; any
		// other context throws.
		activity = (BrowserActivity) ((ContextWrapper)context).getBaseContext();
		Resources res = activity.getResources(); 
		applyTextStyle(false);
		clearButtonTouchWidth = 
			res.getDimensionPixelSize(2131230722);
		// A threshold of 1 shows suggestions after a single typed character.
		setThreshold(1);
	}

	/*
	 * Change the EditMode of EditText.
	 */
	public final void setEditMode(int mode) {
		editMode = mode;
	}

	/*
	 * Return if EditText is in edit mode.
	 */
	@Override
	public boolean isInEditMode() {
		return editMode == 3;
	}
	
	/*
	 * Return if EditText's text is empty.
	 */
	public final boolean isTextEmpty() {
		Editable text = getText();
		// Null text and an empty string both count as empty.
		if (text == null) {
			return true;
		}
		String textStr = text.toString();
		return (textStr == null || textStr.length() == 0);
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		if (textChangeListener != null) {
			if (text != null) {
				// The listener is called before super, so it sees the change before the base class
				// handles it.
				textChangeListener.onTextChanged(text.toString());
			}
		}
		super.onTextChanged(text, start, before, after);
	}
	
	/*
	 * Apply text style.
	 */
	public final void applyTextStyle(boolean focused) {
		if (focused) {
			setTextColor(Color.BLACK);
			setTextAppearance(activity, android.R.style.TextAppearance_Medium_Inverse);
	        setCursorVisible(true);
		}
		else {
			setTextColor(Color.DKGRAY);
			setTextAppearance(activity, android.R.style.TextAppearance_Small);
	        setCursorVisible(false);
		}
	}

	public final void setTextChangeListener(TextChangeListener l) {
		textChangeListener = l;
	}
	
	public final void setLeftIconListener(LeftIconListener l) {
		leftIconListener = l;
	}
	
    /*
     * Start web search.
     */
    public final void startSearch(String query) {
        // Null or empty queries start no search.
        if (query == null || query.length() == 0)
            return;
        Intent i = new Intent(Intent.ACTION_WEB_SEARCH);
        i.putExtra(SearchManager.QUERY, query);
        
        // The intent is aimed at BrowserActivity in this package, so the browser handles the
        // search itself.
        i.setClassName(activity.getPackageName(), 
        		BrowserActivity.class.getName());
        activity.startActivity(i);
    }
    
    @Override
    public void onEditorAction(int actionCode) {
 		// Both Done and Go start a search, and the base class still handles the action afterwards.
 		if (actionCode == EditorInfo.IME_ACTION_DONE
 				|| actionCode == EditorInfo.IME_ACTION_GO) {
			Editable e = getText();
            startSearch(e == null ? null : e.toString());
 		}
 		super.onEditorAction(actionCode);
 	}
    
    @Override
    public void clearFocus() {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is hidden before focus is dropped.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        super.clearFocus();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	boolean dispatched = true;
    	int action = event.getAction();

	    // In mode 2 dispatched stays true, so every touch is consumed and the view never sees it.
	    if (editMode == 2) {
    		// Touches are consumed without dispatching in this mode
	    } 
	    else {
	        // Get x of the touch event.
	        float touchX = Math.round(event.getX());
	        
	        Drawable[] drawables = this.getCompoundDrawables();    			
	        boolean touchIsOnClearButton = false;
	        
	        // drawables[2] (right) is the clear button
			if (drawables != null && drawables[2] != null) {
				// getWidth is in view coordinates like the touch x, so the hit zone reaches to
				// the view's right edge.
				int imageRight = getWidth(); // The right bound of the edittext
				int imageLeft = imageRight - getCompoundPaddingRight();

				// Touch point is on the clear button.
	            touchIsOnClearButton = (imageLeft - clearButtonTouchWidth <= touchX && touchX <= imageRight);
			}

            if (touchIsOnClearButton) {
            	// Down and move on the clear button are consumed, so the text is cleared only on
            	// release.
            	if (action != MotionEvent.ACTION_UP)
            		return true;
        			
                // Clear text if users touch clear button
                if (editMode == 3) {
                	this.setText(""); 
                }
            }
            else {
	        	Drawable[] drawablesLeft = this.getCompoundDrawables();
            	boolean touchIsOnLeft = false;
	        	// drawablesLeft[0] (left) is the left image button
    			if (drawablesLeft != null && drawablesLeft[0] != null) {
    				// The icon starts at the view's left edge in view coordinates; the zone is the
    				// icon width plus leftIconTouchSlop.
    				int leftImageLeft = 0;
    				int leftImageRight = leftImageLeft + 
    					drawablesLeft[0].getIntrinsicWidth() + 
    					leftIconTouchSlop;
    				touchIsOnLeft = (touchX <= leftImageRight);
    			}
    			
                // Touches on the left icon call the listener only on release, and never reach
                // the base class.
                if (touchIsOnLeft) {	                    
	                if (action == MotionEvent.ACTION_UP && null != leftIconListener) {
	                	leftIconListener.onLeftIconClick();
	                }
                }
                else {
	    			dispatched = super.dispatchTouchEvent(event);
                }
            }
        }
	    return dispatched;
    }
}
