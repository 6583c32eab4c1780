/*
 * Holds the bookmarks list and a lazily inflated edit form in one FrameLayout, swaps between them
 * with animations, and records which one is shown in state. onFinishInflate builds the ListView
 * and BookmarksAdapter once. ensureEditView inflates the form the first time showEditView or
 * showEditViewWith runs, so hideEditView, confirmEdit and saveNewBookmark depend on one of those
 * having run first. Edits and inserts are checked for empty fields and duplicate normalized URLs
 * before the store or adapter is touched. The list mode (list, edit, delete) is kept in the
 * adapter; this class animates the visible rows when the mode changes.
 */
package com.fenronia.browser;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Bookmarks content.
 */
public class DFBookmarksContent extends FrameLayout {

	/** Current state. */
	private BookmarksState state;
	
	/** Bookmarks list view. */
	ListView listView;	
	/** Bookmarks adapter. */
	BookmarksAdapter adapter;
	/** Title edit text. */
	EditText titleEdit;
	/** URL edit text. */
	EditText urlEdit;
	/** View for bookmark editing. */
    private ScrollView editView;
    /** Title clear button. */
    private ImageView titleClearButton;
    /** URL clear button. */
    private ImageView urlClearButton;

    /**
     * Row whose title is being edited. confirmEdit uses it to locate the bookmark, and
     * hideEditView resets its title colour to black and clears it.
     */
    View selectedView = null;
    
	/**
	 * Created in both constructors. The primary and secondary listeners are handed out through
	 * getters; the others are attached to the list and the edit form.
	 */
	private View.OnClickListener primaryClickListener;	
	private View.OnClickListener secondaryClickListener;	
	private AdapterView.OnItemClickListener itemClickListener;

	private View.OnTouchListener titleTouchListener;
	private View.OnTouchListener urlTouchListener;	
	private TextWatcher titleTextWatcher;	
	private TextWatcher urlTextWatcher;
	
	private LayoutInflater inflater;
	/** Enter animation of list. */
	private Animation listEnterAnim;
	/** Exit animation of list. */
	private Animation listExitAnim;
	/** Enter animation of edit view. */
	private Animation editEnterAnim;
	/** Exit animation of edit view. */
	private Animation editExitAnim;
	/** Interpolator of delete button. */
	private Interpolator interpolator;

	/*
	 * Delete the bookmark of the given row, then return to edit mode.
	 */
	static void deleteBookmark(DFBookmarksContent content, View view) {
		// A null view skips deletion and only returns the adapter to EDIT mode. If locating the
		// row or deleting fails, the method returns without changing the mode.
		if (view != null) {
			try {
				int pos = content.listView.getPositionForView(view);
				content.getContext();
				BookmarkStore.delete(content.getContext().getContentResolver(),
						content.adapter.getBookmarkAt(pos));
			} catch (Exception ex) {
				return;
			}
		}
		content.adapter.setMode(ListMode.EDIT);
	}

	/*
	 * Tell the page whether both title and URL are filled in.
	 */
	static void updateEditState(DFBookmarksContent content) {
		String title = content.titleEdit.getText().toString().trim();
		String url = content.urlEdit.getText().toString().trim();
		// Both trimmed fields must be non-empty for the valid callback; a title of only spaces
		// trims to "" and counts as empty. The page is notified only when the context is a
		// DFBookmarksPage.
		if (!title.equals("") && !url.equals("")) {
			if (content.getContext() instanceof DFBookmarksPage) {
				((DFBookmarksPage) content.getContext()).onEditInputValid();
			}
		} else if (content.getContext() instanceof DFBookmarksPage) {
			((DFBookmarksPage) content.getContext()).onEditInputInvalid();
		}
	}

	public DFBookmarksContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		primaryClickListener = new BookmarksPrimaryListener(this);
		secondaryClickListener = new BookmarksSecondaryListener(this);
		itemClickListener = new BookmarksItemListener(this);
		titleTouchListener = new BookmarksTitleTouchListener(
				this);
		urlTouchListener = new BookmarksUrlTouchListener(this);
		titleTextWatcher = new BookmarksTitleWatcher(this);
		urlTextWatcher = new BookmarksUrlWatcher(this);
		
		// Animations are loaded once per view, so the show and hide methods reuse the same
		// animation objects.
		initAnimations();
	}

	public DFBookmarksContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		primaryClickListener = new BookmarksPrimaryListener(this);
		secondaryClickListener = new BookmarksSecondaryListener(this);
		itemClickListener = new BookmarksItemListener(this);
		titleTouchListener = new BookmarksTitleTouchListener(
				this);
		urlTouchListener = new BookmarksUrlTouchListener(this);
		titleTextWatcher = new BookmarksTitleWatcher(this);
		urlTextWatcher = new BookmarksUrlWatcher(this);
		
		initAnimations();
	}

	/*
	 * Primary click listener.
	 */
	public final View.OnClickListener getPrimaryClickListener() {
		return primaryClickListener;
	}
	
	/*
	 * Secondary click listener.
	 */
	public final View.OnClickListener getSecondaryClickListener() {
		return secondaryClickListener;
	}

	/*
	 * Load animations.
	 */
	private void initAnimations() {
		// Get the inflater
        inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        Context ctx = getContext();
        listEnterAnim = AnimationUtils.loadAnimation(ctx, 2130968578);
        listExitAnim = AnimationUtils.loadAnimation(ctx, 2130968579);
        editEnterAnim = AnimationUtils.loadAnimation(ctx, 2130968580);
        editExitAnim = AnimationUtils.loadAnimation(ctx, 2130968581);
        // This linear interpolator is shared by every row slide in showDeleteMode and
        // showListMode.
        int interID = android.R.anim.linear_interpolator;
        interpolator = AnimationUtils.loadInterpolator(ctx, interID);
	}
	
	@Override
	protected void onFinishInflate() {
		// The null check stops a repeated inflate pass from adding a second list.
		if (listView == null) {
			listView = new ListView(getContext());
			int order = AppSettings.getInstance().getBookmarkSortOrder();
			// The cast requires the hosting context to be a DFBookmarksPage.
			adapter = new BookmarksAdapter((DFBookmarksPage) getContext(), this,
					order);
			listView.setAdapter(adapter);
			listView.setScrollbarFadingEnabled(true);
			listView.setOnItemClickListener(itemClickListener);

			int background = BrowserUtils.resolveResource(
					getContext(), 2131165196);
			Drawable divider = getResources().getDrawable(
					BrowserUtils.resolveResource(getContext(), 2130837622));
			int selector = BrowserUtils.resolveResource(
					getContext(), 2130837632);
			Resources res = getResources();
			int color = res.getColor(background);

			if (listView != null) {
				listView.setBackgroundResource(background);
				listView.setDivider(divider);
				listView.setSelector(selector);
				listView.setCacheColorHint(color);
			}
			// -1 is MATCH_PARENT for both width and height, so the list fills the frame.
			addView(listView, -1, -1);
			state = BookmarksState.ST_BOOKMARK;
		}
		
		super.onFinishInflate();
	}

	/**
	 * @return True if there are bookmarks
	 */
	public final boolean hasItems() {
		// Depends on onFinishInflate having created the adapter; before that, adapter is null.
		return !adapter.isEmpty();
	}
	
	/*
	 * Create edit view if it is not created.
	 */
	private void ensureEditView() {
		if (editView == null) {
			// The form is inflated with no parent and then added to fill the frame, like the list.
			// Watchers and clear-button listeners are attached only on this first creation.
			editView = (ScrollView) inflater.inflate(2130903045, null);
			addView(editView, -1, -1);
			
	        titleEdit = (EditText) editView.findViewById(R.id.title_edit);
	        titleEdit.addTextChangedListener(titleTextWatcher);
	        titleClearButton = (ImageView) editView.findViewById(R.id.title_clear);
	        titleClearButton.setOnTouchListener(titleTouchListener);
	        urlEdit = (EditText) editView.findViewById(R.id.url_edit);
	        urlEdit.addTextChangedListener(urlTextWatcher);
	        urlClearButton = (ImageView) editView.findViewById(R.id.url_clear);
	        urlClearButton.setOnTouchListener(urlTouchListener);	        
	        
			int background = BrowserUtils.resolveResource(
					getContext(), 2131165196);
			if (editView != null) {
				editView.setBackgroundResource(background);
			}
		}
	}
	
	/*
	 * Show edit view. Start exit animation of list, and start enter animation of edit view.
	 */
	public final void showEditView() {
		ensureEditView();
		
		// The list plays editExitAnim while the form plays editEnterAnim, and then their
		// visibilities are swapped.
		listView.startAnimation(editExitAnim);
		editView.startAnimation(editEnterAnim);
		listView.setVisibility(View.GONE);
		editView.setVisibility(View.VISIBLE);
		titleEdit.requestFocus();
		// Errors left over from an earlier duplicate-URL rejection are removed before the form is
		// shown.
		titleEdit.setError(null);
		urlEdit.setError(null);		
		state = BookmarksState.ST_EDITVIEW;
	}
		
	/*
	 * Hide edit view. Start enter animation of list, and start exit animation of edit view.
	 */
	public final void hideEditView() {
		// Needs editView and titleEdit from ensureEditView, so it must follow showEditView or
		// showEditViewWith.
		listView.startAnimation(listEnterAnim);
		editView.startAnimation(listExitAnim);
		listView.setVisibility(View.VISIBLE);
		editView.setVisibility(View.GONE);
		
		InputMethodManager imm = (InputMethodManager)
        	getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The title field's window token identifies the window whose soft keyboard should be
		// hidden.
		imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
		
		if (selectedView != null) {
			if (selectedView instanceof LinearLayout) {
				// Only a LinearLayout row has its title recoloured; any selected view is still
				// cleared.
				TextView tv = (TextView) ((LinearLayout) selectedView).findViewById(R.id.title_text);
				tv.setTextColor(Color.BLACK);
			}
			
			selectedView = null;
		}

		state = BookmarksState.ST_BOOKMARK;
	}
	
	/*
	 * Edit operation is confirmed.
	 */
	public final boolean confirmEdit() {
		TextView tv = null;
		if (selectedView != null) {
			if (selectedView instanceof LinearLayout) {
					tv = (TextView) ((LinearLayout) selectedView).findViewById(R.id.title_text);
			}
		}
		// Returns false when no row is selected, because updateBookmark rejects a null title view.
		return updateBookmark(tv);
	}
	
	/*
	 * Update bookmark and return if it is successfully updated.
	 */
	private boolean updateBookmark(TextView tv) {
		// Confirm edit
		if (tv == null)
			return false;
		
		// The row is found through the title's parent view. If getPositionForView throws, for
		// example for a view no longer in the list, the method reports failure.
		View parentView = (View) tv.getParent();
		int pos;
		try {
            pos = listView.getPositionForView(parentView);
        } catch (Exception ex) {
            return false;
        }
		
		int id = adapter.getIdAt(pos);
		String title = titleEdit.getText().toString().trim();
		String url = urlEdit.getText().toString().trim();
		
		// The check runs on trimmed text, so whitespace-only input is rejected without showing an
		// error.
		if (url.length() == 0 || title.length() == 0)
		{
			return false;
		}
		
		// Check if the modified bookmark already exist
		url = BrowserUtils.normalizeUrl(url);
		Uri u = BookmarkQueries.findByUrl(getContext().getContentResolver(), url);
		if (u != null) {
			// A match on the edited bookmark's own id is allowed. Editing bookmark 5 without
			// changing its URL finds the URI for id 5, the ids match, and the update goes ahead. A
			// match with id 8 sets the error and returns false.
			if (id != ContentUris.parseId(u)) {
				urlEdit.requestFocus();
				Resources res = getContext().getResources();
				urlEdit.setError(res.getString(2131296648));
				return false;
			}
		}

		// Update bookmark
		return adapter.updateBookmark(id, title, url);
	}
	
    /*
     * Save the new bookmark and return if it is saved.
     */
    public final boolean saveNewBookmark() {
        String title = titleEdit.getText().toString().trim();
        String url = urlEdit.getText().toString().trim();
        
        if (url.length() == 0 || title.length() == 0)
        {
        	return false;
        }
        
        // Check if the bookmark already exists        
        url = BrowserUtils.normalizeUrl(url);
        Uri u = BookmarkQueries.findByUrl(getContext().getContentResolver(), url);
        
        // Unlike updateBookmark, any existing bookmark with the normalized URL blocks the insert.
        if (u == null)  
        {
        	BookmarkStore.insert(getContext().getContentResolver(), url, title);
        	return true;
        }
        else
        {
        	urlEdit.requestFocus();
        	Resources res = getContext().getResources();
        	urlEdit.setError(res.getString(2131296648));
            return false;
        }
    }
		
    /*
     * Show delete mode.
     */
	public final void showDeleteMode() {
		// The adapter mode changes first, so rows bound later use the new mode; only the children
		// visible now are animated here.
		adapter.setMode(ListMode.EDIT);
		
        int firstPos = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

    	for (int i = firstPos; i <= last; ++i)
        {
    		// Children are indexed from the first visible row: with positions 10 to 14 on screen,
    		// i - firstPos gives children 0 to 4.
    		View v = listView.getChildAt(i - firstPos);
    		Resources res = getContext().getResources();
    		// Start and apply translate animation
			int leftDrawableWidth = 
				res.getDrawable(2130837525).getIntrinsicWidth();
            // The left image, title and right image share one animation that slides them from
            // -leftDrawableWidth to 0 over 200 ms.
            Animation toLeftAnim = new TranslateAnimation(
            		-leftDrawableWidth, 0, 0, 0);
            toLeftAnim.setDuration(200);
            toLeftAnim.setInterpolator(interpolator);
            ImageView leftImage = 
            	(ImageView) v.findViewById(R.id.bookmark_leftimage);
            leftImage.startAnimation(toLeftAnim);
            TextView tv = (TextView) v.findViewById(R.id.title_text);
            tv.startAnimation(toLeftAnim);
            ImageView rightImage = 
            	(ImageView) v.findViewById(R.id.bookmark_rightimage);
            rightImage.startAnimation(toLeftAnim);
            
            int rightDrawableWidth = 
            	res.getDrawable(2130837621).getIntrinsicWidth();
            // The delete image is made visible and slides in from a distance equal to its own
            // drawable width on the right.
            Animation toRightAnim = new TranslateAnimation(
			    rightDrawableWidth, 0, 0, 0);
            toRightAnim.setDuration(200);
            toRightAnim.setInterpolator(interpolator);                    
            ImageView deleteImage = 
            	(ImageView) v.findViewById(R.id.bookmark_deleteimage);
            deleteImage.setVisibility(View.VISIBLE);
            deleteImage.startAnimation(toRightAnim);
        }
    }
	
	/*
	 * Exit delete mode.
	 */
	public final void exitDeleteMode() {
		// Passing null makes onDeleteItemClick only move from DELETE back to EDIT, without
		// deleting a row.
		if (ListMode.DELETE == adapter.getMode()) {
			onDeleteItemClick(null);
		}
	}
	
	/*
     * Show list mode.
     */
    public final void showListMode() {
    	adapter.setMode(ListMode.LIST);
    	
    	// With no items there are no rows to animate, but the mode has already been set to LIST.
    	if (!hasItems())
    		return;
    	
        int firstPos = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

    	for (int i = firstPos; i <= last; ++i)
        {
    		View v = listView.getChildAt(i - firstPos);
    		
    		Resources res = getContext().getResources();    		
			int leftDrawableWidth = 
				res.getDrawable(2130837525).getIntrinsicWidth();
            // The left image slides out to -leftDrawableWidth. The title and right image slide
            // from +leftDrawableWidth back to 0. The delete image slides out to the right by its
            // own width.
            Animation toLeftAnim = new TranslateAnimation(
            	0, -leftDrawableWidth, 0, 0);
            toLeftAnim.setDuration(200);
            toLeftAnim.setInterpolator(interpolator);
            
            ImageView leftImage = 
                (ImageView) v.findViewById(R.id.bookmark_leftimage);
            leftImage.startAnimation(toLeftAnim);
            
            Animation toRightAnim = new TranslateAnimation(
    	    	leftDrawableWidth, 0, 0, 0);
            toRightAnim.setDuration(200);
            toRightAnim.setInterpolator(interpolator);                    
            TextView tv = (TextView) v.findViewById(R.id.title_text);
            tv.startAnimation(toRightAnim);
            ImageView rightImage = 
            	(ImageView) v.findViewById(R.id.bookmark_rightimage);
            rightImage.startAnimation(toRightAnim);
            
            int deleteWidth = 
                res.getDrawable(2130837621).getIntrinsicWidth();
            Animation toRightAnim2 = new TranslateAnimation(
                0, deleteWidth, 0, 0);
            toRightAnim2.setDuration(200);
            toRightAnim2.setInterpolator(interpolator);                    
            ImageView deleteImage = 
                (ImageView) v.findViewById(R.id.bookmark_deleteimage);
            deleteImage.startAnimation(toRightAnim2);            
        }
    }
    
    /*
     * Show edit view with the specified title and URL.
     */
    public final void showEditViewWith(String title, String url) {
		ensureEditView();
		
		// Swaps the views without animation and opens the keyboard on the title field. The state
		// becomes ST_EDITVIEWONLY, distinct from the ST_EDITVIEW set by showEditView.
		listView.setVisibility(View.GONE);
		editView.setVisibility(View.VISIBLE);

		titleEdit.setText(title);
        urlEdit.setText(url);
		titleEdit.requestFocus();	
			
        InputMethodManager imm = (InputMethodManager)
        	getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(titleEdit, 0);
        
		state = BookmarksState.ST_EDITVIEWONLY;
	}
    
    /*
     * Delete item clicked.
     */
    private void onDeleteItemClick(View v) {
		// In DELETE mode a click only returns to EDIT. Otherwise a non-null row is deleted at its
		// adapter position, and any exception is ignored.
		if (ListMode.DELETE == adapter.getMode())
        {
            adapter.setMode(ListMode.EDIT);
        }
		else if (v != null) {
    		try {  
    			// Delete the corresponding item
    			int pos = listView.getPositionForView(v);
    			adapter.deleteAt(pos);
    		} catch (Exception ex) {
                // ignore...
            }
        }
	}
    
    /*
     * Return if current mode is edit mode.
     */
    public final boolean isEditMode() {
    	return ListMode.EDIT == adapter.getMode();
    }
    
    /*
     * Return if current mode is delete mode.
     */
    public final boolean isDeleteMode() {
    	return ListMode.DELETE == adapter.getMode();
    }
    
    /*
     * Return current state.
     */
    public final BookmarksState getState() {
    	return state;
    }
    
    /*
     * Clear adapter.
     */
    public final void clearAdapter() {
    	if (adapter != null) {
			// The adapter is detached from the list before it is closed.
			listView.setAdapter(null);
			adapter.close();
    	}
    }
    
    /*
     * Reload adapter.
     */
    public final void refreshAdapter() {
    	if (adapter != null) {
    		// Reloads using the sort order currently stored in settings, so a changed order takes
    		// effect.
    		int order = AppSettings.getInstance().getBookmarkSortOrder();
    		adapter.reload(order);
    	}
    }
}
