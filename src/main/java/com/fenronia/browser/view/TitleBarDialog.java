/*
 * Runs address-bar editing in a transparent full-screen dialog pinned to the top of the activity.
 * show inflates and wires the layout on its first call only and attaches a new URL suggestion
 * adapter each time, and dismiss detaches and releases that adapter. setInputText puts text in the
 * field and enters editing; 100 ms later the handler attaches the editor and text listeners and
 * raises the keyboard. Tapping the field's left icon opens a search-engine list whose choice is
 * saved to BrowserSettings and shown as that icon. exitEdit, reached from cancel, outside touches
 * and clicks, leaves editing and tells the activity.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.suggest.UrlSuggestAdapter;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.util.UrlUtils;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;
import com.fenronia.browser.widget.BrowserDialog;

public class TitleBarDialog extends BrowserDialog implements
		View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener, UrlSuggestAdapter.SuggestionCallback, 
		DFEditText.LeftDrawableClickListener,
		DFEditText.TextChangeListener {
	
	/**
	 * windowAnimations becomes the window's animation style in onCreate; the two dimensions are
	 * the background image heights that updatePanel switches between.
	 */
	public TitleBarDialog(Context context, int windowAnimations) {
		super(context, R.style.TitleDialogEmptyTransparent);
		windowAnimation = windowAnimations;
		// The context must be a BrowserActivity.
		browserActivity = (BrowserActivity) context;
    	Resources resources = browserActivity.getResources();
    	
    	homeHeight = resources.getDimensionPixelSize(R.dimen.fake_titlebar_height_home);
    	webviewHeight = resources.getDimensionPixelSize(R.dimen.fake_titlebar_height_webview);
	}

	public TitleBarDialog(Context context) {
		this(context, R.style.TitleDialogEmptyTransparent);
	}
	
    @Override
    protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		// set brightness
		Window w = getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
		// ADJUST_RESIZE shrinks the window when the keyboard opens, so the content is laid out
		// above it.
		lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		lp.windowAnimations = this.windowAnimation;
		lp.screenBrightness = BrowserSettings.getInstance().getCurrentBrightness(getContext());
    
        w.setAttributes(lp);
		
		setCanceledOnTouchOutside(true);
		// Cancelling, as by an outside touch, also ends editing.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				exitEdit();
			}
		});

    }
    
	@Override
	public void show() {
		BrowserActivity activity = this.browserActivity;
		// The window's fullscreen flag follows the activity's; setFlags with value 0 under the
		// mask clears it.
		if (activity.isFullScreen()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// onClick ignores clicks while this is true, and dismiss sets it back.
		dismissed = false;	
		
		// Views are looked up once and later shows reuse them, so the theme and listener wiring
		// below also happen only once.
		if (!initialized) {
			initialized = true;
			setContentView(R.layout.browser_dialog_titlebar);
			
			final View titleView = findViewById(R.id.title_view);
			// 点击title view以外的区域时结束编辑
			((View)titleView.getParent()).setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					float x = event.getX();
					float y = event.getY();
					boolean touchedSearchTitle = false;

					Rect r = new Rect();
					titleView.getDrawingRect(r);

					// A touch outside the title view's drawing rectangle ends editing and is
					// consumed; a touch inside returns false and passes on.
					if (!r.contains(Math.round(x), Math.round(y))) {
						touchedSearchTitle = true;
						exitEdit();
					}

					return touchedSearchTitle;
				}
			});
			
			//search bar
			searchBar = (SearchBar)findViewById(R.id.title_view);
			searchBar.setSearchDialog(this);
			
			//search dialog中search portal list
			suggestionList = (ListView) findViewById(R.id.list_sug);
			suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The row tag is the engine id set by SuggestionAdapter.getView.
					int searchPortalId = (Integer)view.getTag();
					BrowserSettings.getInstance().setSearchPortalId(browserActivity, searchPortalId);
					
					// Refreshes the left icon from the saved id, then re-runs onTextChanged2 on
					// the current text, which hides the list and sets the go button's state.
					onUrlChanged(true);
					Editable editable = urlEdit.getText();
					  
					if (editable == null) {
						onTextChanged2(null);
					} else {
						onTextChanged2(editable.toString());
					}
					
				}
			});
	
			//dialog中间urlEdit
			urlEdit = (DFEditText) findViewById(R.id.address_bar);
			panelBackground = findViewById(R.id.bg);
			editUrlContainer = (ViewGroup) findViewById(R.id.edit_url_container);
			editUrlContainer.setOnTouchListener(this);
			editUrlContainer.setOnClickListener(this);
			goButton = (ImageView) findViewById(R.id.go);
			goButton.setOnClickListener(this);
			bgImage = (ImageView) findViewById(R.id.bg_image);
			
			// applyTheme dereferences the views found above, so it needs this first-show setup to
			// have run.
			applyTheme();
		}
		
		// Each show gets a fresh adapter, since dismiss releases the previous one.
		urlAdapter = new UrlSuggestAdapter(browserActivity, this);
		urlEdit.setAdapter(urlAdapter);
		
		urlEdit.setLeftDrawableClickListener(this);
		urlEdit.setOnItemClickListener(this); 
		
		super.show();
	}
	
	/**
	 * Detaches the field's listeners and adapter before releasing the adapter. It does nothing to
	 * the field before the first show, when urlEdit is still null, and it always leaves urlAdapter
	 * null.
	 */
	public void releaseAdapter() {
		if (urlEdit != null) {	
			urlEdit.setOnItemClickListener(null);
			urlEdit.setOnTextChangeListener(null);
			urlEdit.setOnEditorActionListener(null);
			urlEdit.setLeftDrawableClickListener(null);
			urlEdit.setAdapter((UrlSuggestAdapter)null);
		}
		
		if (urlAdapter != null) {
			urlAdapter.release();
		}
		
		urlAdapter = null;
	}
	

	@Override
	public void applyTheme() {
		ThemeManager tm = ThemeManager.getInstance();
		  
		  // setup background image
		  BitmapDrawable bg = (BitmapDrawable) tm.getDrawable2(R.drawable.bg_browser_root);
		  // The root background must be a BitmapDrawable; it is tiled in both directions with the
		  // mode the theme stores as an integer.
		  Shader.TileMode tilemode = ThemeManager.toTileMode(tm.getInteger2(R.integer.shader_tile_mode_type));
		  bg.setTileModeXY(tilemode, tilemode);
		  bg.setDither(false);
		  bgImage.setImageDrawable(bg);
		  
		  Drawable background = ThemeManager.enableTiling(
				  tm.getDrawable2(R.drawable.bg_browser_titlebar));
		  editUrlContainer.setBackgroundDrawable(background);
		  
		  background = ThemeManager.enableTiling(tm.getDrawable2(R.drawable.bg_browser_titlebar_urlbar));
		  urlEdit.setBackgroundDrawable(background);
		  
		  // 设置goButton
		  Drawable goDrawable = tm.getDrawable2(R.drawable.ic_browser_titlebar_dialog_go);
		  goButton.setScaleType(ThemeManager.getScaleType(goDrawable));
		  goButton.setImageDrawable(goDrawable);
		  
		  // 设置搜索引擎列表
		  Drawable suggestBg = ThemeManager.enableTiling(tm.getDrawable2(R.drawable.bg_browser_titlebar_dialog_dropdown_list));
		  suggestionList.setBackgroundDrawable(suggestBg);
		  urlEdit.setDropDownBackgroundDrawable(suggestBg);

		  // 设置搜索引擎项的背景
		  Drawable sel = tm.getDrawable2(R.drawable.sl_browser_titlebar_dialog_dropdown_list);
		  suggestionList.setSelector(sel);

		  // The panel shape depends on whether the home page is showing.
		  updatePanel(this.browserActivity.isHomeShowing());
	}

	/**
	 * When above is true, as while home shows, the panel_above background and homeHeight are
	 * selected; otherwise the no-padding background and webviewHeight are used.
	 */
	public void updatePanel(boolean above) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)bgImage.getLayoutParams();
		ThemeManager tm = ThemeManager.getInstance();
		
		if (above){			
			Drawable background = ThemeManager.enableTiling(tm.getDrawable2(R.drawable.bg_browser_panel_above));
			panelBackground.setBackgroundDrawable(background);
			
			// Only a nine-patch carries the padding and the taller height; any other drawable
			// falls back to the below-panel look.
			if (background instanceof NinePatchDrawable) {
				Rect pad = new Rect();
				NinePatchDrawable real = (NinePatchDrawable)background;
				
				// A nine-patch without padding keeps the background just set but leaves the
				// padding and height as they were.
				if (real.getPadding(pad)) {
					panelBackground.setPadding(pad.left, pad.top, pad.right, pad.bottom);
					panelBackground.setBackgroundDrawable(background);
					lp.height = homeHeight;
				}
			} else {
				panelBackground.setPadding(0, 0, 0, 0);
				panelBackground.setBackgroundDrawable(ThemeManager.enableTiling(tm.getDrawable2(
						R.drawable.bg_browser_panel_below_nopadding)));
				
				lp.height = webviewHeight;
			}
		} else {
			panelBackground.setBackgroundDrawable(ThemeManager.enableTiling(tm.getDrawable2(
					R.drawable.bg_browser_panel_below_nopadding)));
			
			panelBackground.setPadding(0, 0, 0, 0);

			lp.height = webviewHeight;
		}
		
		// The new height takes effect only once the params are set back on the view.
		bgImage.setLayoutParams(lp);
	}
	
	public boolean hasWebContent() {
		return this.browserActivity.isWebPageShown();
	}
	
	/*
	 * 判断为true：搜索框为URL为主
	 * 判断为false：搜索框以TITLE为主
	 */
	@Override
	public boolean isUrlMode() {
		return urlMode;
	}

	/*
	 * 返回当前search dlg的 search url
	 */
	public String getInputUrl() {
		// An empty field gives an empty string rather than the Editable's text.
		return urlEdit.isTextEmpty() ? "" : urlEdit.getText().toString();
	}

	public void setInputText(boolean isUrl, String input) {
		// Does nothing until the first show has inflated the views.
		if (!initialized || urlEdit == null) return;
		this.urlMode = isUrl;
		urlEdit.setText(input);
		// The two modes differ only in input type, with title mode adding the URI variation; both
		// refresh the engine icon.
		if (isUrl) {
			urlEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
			onUrlChanged(false);
		} else {
			urlEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_URI);
			onUrlChanged(false);
		}
		
		urlEdit.requestFocus();
		// Selecting all makes the first keystroke replace the shown text.
		urlEdit.selectAll();
		urlEdit.setStyle(true);
		urlEdit.setTextColor(ThemeManager.getInstance().getColor2(R.color.cl_browser_titlebar_dftextview_default));
		urlEdit.setHighlightColor(ThemeManager.getInstance().getColor2(R.color.cl_browser_titlebar_dftextview_highlight));
		urlEdit.setMode(3);
		
		// Tells the activity that title-bar editing has started; exitEdit reverses this unless the
		// title bar is fixed.
		this.browserActivity.setTitleBarEditing(true, true);
		
		// On the first call after a show the listeners aren't attached yet, so the setText above
		// doesn't reach onTextChanged2. This message attaches them 100 ms later, and dismiss drops
		// it if the dialog closes first.
		messageHandler.sendEmptyMessageDelayed(UPDATE_CACHE_TIMONT, 100);
	}

	public void setDisplayTitle(String title, String url) {
		Logger.e(LOG_TAG, "setDisplayTitle title = " + title + " url = " + url);
		// The title is only logged; a blank URL shows an empty field, and any other URL is shown
		// as is.
		if (UrlUtils.isBlankUrl(url)) {
			urlEdit.setText("");
		} else {
			urlEdit.setText(url);
		}
	}

	@Override
	public void showDropDown() {
		urlEdit.showDropDownAfterLayout();
	}
	
	public void exitEdit() {
		// A fixed title bar stays in editing state; otherwise the activity leaves it.
		if (!this.browserActivity.isTitleBarFixed()) {
			this.browserActivity.setTitleBarEditing(false, true);
		}
		
		hideSuggestions();
		
		urlEdit.setStyle(false);
		urlEdit.setMode(1);
		
		browserActivity.onTitleBarEditDone();
	}
	
	@Override
	public void dismiss() {
		// Flagged first so a click landing during teardown is ignored by onClick.
		dismissed = true;
		releaseAdapter();
		
		// Drops pending delayed work so the handler doesn't touch the views after dismissal.
		if (messageHandler != null) {
			messageHandler.removeMessages(UPDATE_CACHE_TIMONT);
			messageHandler.removeMessages(CHANGE_HEIGHT_TIMONT);
		}
		
		Logger.e(LOG_TAG, "dismissing titlebar dialog ======= ");
		super.dismiss();
	}
	
	@Override
	public void onLeftDrawableClick() {
		// The icon only opens the list; a text change, an engine choice or exitEdit closes it.
		if (suggestionList.getVisibility() == View.GONE)	{
			showSuggestions();
		}
	}

	@Override
	public void onTextChanged2(String text) {
		// 每当编辑框中的内容变化时，提示列表就需要隐藏
		hideSuggestions();
		// 如果没有输入内容，那么按钮不可用
		if (text == null || text.length() == 0) {
			goButton.setEnabled(false);
		} else {
			goButton.setEnabled(true);
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Unspecified, Go and Search actions take the same path as tapping go; other actions
		// return false for default handling.
		if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED 
				|| actionId == EditorInfo.IME_ACTION_GO
				|| actionId == EditorInfo.IME_ACTION_SEARCH) {
			goButton.performClick();
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onClick(View v) {
		if (dismissed) {
			return;
		}
		
		// Every click ends editing before it is handled, including the go path.
		exitEdit();
		
		switch (v.getId()) {
		case R.id.edit_url_container:
			// 点击输入框右侧区域时触发go按钮
			if (this.touchX > this.urlEdit.getRight() && goButton.isEnabled()) {
				// touchX, recorded by onTouch before the click, must lie past the field's right
				// edge, and the go button must be enabled; performClick re-enters onClick with the
				// go id.
				goButton.performClick();
			}
			break;
		case R.id.go:
			Editable editable = urlEdit.getText();
			String searchTerm = (editable == null ? null : editable.toString());
			if (!TextUtils.isEmpty(searchTerm)) {
				// Empty or missing text starts nothing.
				urlEdit.performSearch(searchTerm);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.edit_url_container) {
			// Recorded for onClick; returning false lets the click still be delivered.
			this.touchX = Math.round(event.getX());
		}
		
		return false;
	}
	
	public void onUrlChanged(boolean isUrlMode) {
		// The field's left icon shows the current search engine and opens the engine list.
		Drawable[] dr = urlEdit.getCompoundDrawables();
		// The saved portal id indexes arrowIcons; the other three compound drawables are kept.
		Drawable engine = browserActivity.getResources().getDrawable(
				BrowserSettings.arrowIcons[BrowserSettings.getInstance().getSearchPortalId()]);
		engine.setBounds(0, 0, engine.getIntrinsicWidth(), engine.getIntrinsicHeight());
		urlEdit.setCompoundDrawables(engine, dr[1], dr[2], dr[3]);
	}
	
	/**
	 * Lists the search engines for the picker; each row's tag is its engine id, which the list's
	 * click listener reads.
	 */
	private class SuggestionAdapter extends BaseAdapter {

		private Context context;
		private int[] searchEngines;

		public SuggestionAdapter(Context context) {
			this.context = context;
			// Engine ids are read once, when the adapter is built, and showSuggestions reuses this
			// adapter for the dialog's life.
			this.searchEngines = BrowserSettings.getInstance().getSearchEngineIds(browserActivity);
		}

		@Override
		public int getCount() {
			return searchEngines.length;
		}

		@Override
		public Object getItem(int position) {
			return getEngineAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public Integer getEngineAt(int position) {
			return searchEngines[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ThemeManager tm = ThemeManager.getInstance();
			LayoutInflater inflater = LayoutInflater.from(context);
			// Recycled rows are refilled in full, since every field and the tag are set below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.search_portal_item, null);
			}
			
			TextView searchPortalTv = (TextView)convertView.findViewById(R.id.title);		
			
			int engineId = getEngineAt(position);
			// The engine id, not the position, indexes the name and icon arrays.
			searchPortalTv.setText(BrowserSettings.searchEngineNames[engineId]);
			
			ImageView favicon = (ImageView) convertView.findViewById(R.id.favicon);
			favicon.setImageResource(BrowserSettings.searchEngineIcons[engineId]);
			ImageView check = (ImageView) convertView.findViewById(R.id.check);
			
			// Only the currently saved engine gets the selected check mark.
			if (engineId == BrowserSettings.getInstance().getSearchPortalId()) {	
				Drawable d = tm.getDrawable2(R.drawable.ic_browser_titlebar_dialog_single_select_on);
				check.setImageDrawable(d);
			} else {				
				check.setImageDrawable(tm.getDrawable2(R.drawable.ic_browser_titlebar_dialog_single_select_off));
			}
			
			convertView.setTag(engineId);

			return convertView;
		}
	} 
	
	public void hideSuggestions() {
		suggestionList.setVisibility(View.GONE);
	}
	
	private void showSuggestions() {
		if (suggestionAdapter == null) {
			suggestionAdapter = new SuggestionAdapter(browserActivity);
		}
		// Setting the adapter again rebinds the rows, so the check mark follows any engine chosen
		// since the list was last opened.
		suggestionList.setAdapter(suggestionAdapter);
		suggestionList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Handles taps in the field's suggestion drop-down. The row's url text is searched if it
	 * matches URL_PATTERN, then its title text; if neither matches, the title text, which may be
	 * null, is put in the field with the cursor at its end, or at 0 when it is empty.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {		
		if (view instanceof ViewGroup) {
			String query = null;
			// 读取url,点击自动联动选项,或者自动选项
			TextView urlTv = (TextView) ((ViewGroup) view).findViewById(R.id.url);
			CharSequence urlChar = urlTv == null ? null : urlTv.getText();
			query = urlChar == null ? null : urlChar.toString();
			// 如果点击的是自动联想条目,搜索url
			if (!TextUtils.isEmpty(query) 
					&& AppUtils.URL_PATTERN.matcher(query).matches()) {
				urlEdit.performSearch(query);
				return;
			}
			
			// 如果点击的是title条目联想条目,搜索title
			TextView titleTv = (TextView) ((ViewGroup) view).findViewById(R.id.title);
			CharSequence titleChar = titleTv == null ? null : titleTv.getText();
			query = titleChar == null ? null : titleChar.toString();
			if (!TextUtils.isEmpty(query) 
					&& AppUtils.URL_PATTERN.matcher(query).matches()) {
				urlEdit.performSearch(query);
				return;
			}
			
			// 非法联想条目点击,往输入框输出文本
			urlEdit.setText(query);
			int length = 0;
			if (!TextUtils.isEmpty(query)) {
				length = query.length();
			}
			urlEdit.setSelection(length);
		}
		
	}
	
	/**
	 * Message ids for messageHandler.
	 */
	private static final int CHANGE_HEIGHT_TIMONT = 2;
	private static final int UPDATE_CACHE_TIMONT = 1;
	
	private boolean urlMode = false;
	private boolean initialized = false;
	/**
	 * Starts true so clicks before the first show are ignored.
	 */
	private boolean dismissed = true;
	private final String LOG_TAG = "titlebar-dialog";
	
	private BrowserActivity browserActivity;
	
	private ImageView bgImage;
	private ListView suggestionList;
	private UrlSuggestAdapter urlAdapter;
	private SuggestionAdapter suggestionAdapter = null;
	private ImageView goButton;
	
	private View panelBackground;
	private ViewGroup editUrlContainer;
	private DFEditText urlEdit;
	private SearchBar searchBar;
	
	private int windowAnimation;
	private int homeHeight;
	private int webviewHeight;
	
	private int touchX;		//点击edit_url_container时的x坐标
	
	/**
	 * Handler() binds to the looper of the thread that builds the dialog, and that looper runs the
	 * delayed messages.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_CACHE_TIMONT:
				urlEdit.setOnEditorActionListener(TitleBarDialog.this);
		    	urlEdit.setOnTextChangeListener(TitleBarDialog.this);
		    	// The go button is enabled only when the field already has text.
		    	goButton.setEnabled(!urlEdit.isTextEmpty());
		    	
		    	// show keypanel
				((InputMethodManager) browserActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(urlEdit, 0);
				break;
			case CHANGE_HEIGHT_TIMONT:
				searchBar.requestLayout();
				searchBar.invalidate();
				break;
			}
		}
	};
}
