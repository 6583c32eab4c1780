/*
 * Builds a settings screen with up to three full-size pages: general and advanced lists of
 * preference rows, plus an edit page for changing one row. Each page is inflated on first use, and
 * bindPreferenceItem ties every row to a PreferenceItem stored as its tag, shows the value read
 * from the default SharedPreferences, applies theme colors and sets a click listener by item type.
 * The edit flow uses the row held in selectedItemView: showEditPanel prepares the edit page,
 * openEditPanel slides to it, commitEdit or updateCurrentValue saves the value, and closeEditPanel
 * rebinds the row and slides back. Choice values move between stored form and display label
 * through pairs of string arrays that share indexes.
 */
package com.fenronia.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Frame view holding the preference pages as stacked children; only one page is meant to be
 * visible at a time, and visibility is switched by the switch, open and close methods.
 */
public class DFPrefContent extends FrameLayout {

	/**
	 * Each page stays null until its show method first inflates it; code that reads these fields
	 * must run after that.
	 */
	private ScrollView generalPage;
	private ScrollView advancedPage;
	private ScrollView editPage;
	
	/**
	 * One listener instance of each kind, built with this view, is shared by every row that binds
	 * to it.
	 */
	private OnClickListener optionClickListener = new OptionClickListener(this);
	private OnClickListener itemClickListener = new ItemClickListener(this);
	private OnToggleListener yesNoListener = new PrefYesNoListener(this);
	private OnClickListener promptClickListener = new PromptClickListener(this);
	DialogInterface.OnCancelListener cancelListener = new PrefCancelListener(this);
	private OnTouchListener editTouchListener = new EditTouchListener(this);
	private TextWatcher textWatcher = new UrlTextWatcher(this);
	private OnClickListener browseClickListener = new BrowseClickListener(this);
	OnClickListener closeClickListener = new CloseClickListener(this);
	OnClickListener confirmClickListener = new ConfirmClickListener(this);
	
	/**
	 * Kept between saves so a repeated cache2sd toggle cancels the toast on screen before showing
	 * it again, instead of stacking toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Row whose tag is the PreferenceItem being edited; null when nothing is selected, which turns
	 * updateCurrentValue, commitEdit and getSelectedItem into no-ops or null returns.
	 */
	View selectedItemView;
	
	/**
	 * True between openEditPanel and closeEditPanel, and only when a page matched the host's
	 * screen type.
	 */
	private boolean editing = false;
	
	/**
	 * Filled by loadColors; the first three hold resolved colors, the background fields hold
	 * drawable resource ids for setBackgroundResource.
	 */
	private int backgroundColor;
	private int labelColor;
	private int valueColor;
	private int firstItemBackground;
	private int middleItemBackground;
	private int lastItemBackground;
	private int sectionBackground;
	
	/**
	 * Field initializers run after the FrameLayout constructor, so getContext() is already valid
	 * here.
	 */
	private LayoutInflater inflater = LayoutInflater.from(getContext());
	private Animation showGeneralAnimation = AnimationUtils.loadAnimation(getContext(), 2130968578);
	private Animation hideAdvancedAnimation = AnimationUtils.loadAnimation(getContext(), 2130968579);
	private Animation showAdvancedAnimation = AnimationUtils.loadAnimation(getContext(), 2130968580);
	private Animation hideGeneralAnimation = AnimationUtils.loadAnimation(getContext(), 2130968581);
	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
	private LinearLayout editContainer;
	
	/**
	 * editIconWidth is recomputed on every showEditPanel call as one and a half times a drawable's
	 * intrinsic width, using integer math.
	 */
	EditText editText;
	int editIconWidth;
	private TextView browseButton;
	private LinearLayout browseContainer;
	private TextView browseIconView;
	private EditText urlEditText;
	private LinearLayout hintContainer;
	
	/**
	 * Nine fixed option slots for choice lists, created once in showEditPanel.
	 */
	TextView[] optionViews;
	
	/**
	 * Set from AppSettings when the homepage editor opens; it chooses the layout in showUrlEditor
	 * and is passed to setHomepage in commitEdit.
	 */
	boolean homepageFlag;
	
	/**
	 * Notified at the end of refreshTheme when not null.
	 */
	RefreshListener refreshListener;
	
	// Shows the check mark only on the chosen visible option.
	static void markSelectedOption(DFPrefContent content, TextView view) {
		// Slots that are hidden are skipped and keep their old drawable; showEditPanel sets the
		// drawable again for each slot it shows.
		for (int i = 0; i < content.optionViews.length; i++) {
			if (content.optionViews[i].getVisibility() == View.VISIBLE) {
				if (content.optionViews[i].equals(view)) {
					content.optionViews[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 2130837677, 0);
				}
				else {
					content.optionViews[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}
		}
	}
	
	/**
	 * Static route to the private savePreference, so holders of a reference to this view can
	 * persist an item.
	 */
	static void storePreference(DFPrefContent content, PreferenceItem item) {
		content.savePreference(item);
	}
	
	/**
	 * Builds nothing yet; pages are inflated later by showGeneralPage, showAdvancedPage and
	 * showEditPanel.
	 */
	public DFPrefContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Rebinds the general rows only when update is true or the page was just created; a plain
	 * switch passes false and keeps the rows as they are.
	 */
	public final void showGeneralPage(boolean update) {
                
        if (generalPage == null) {
                // -1 for both sizes is MATCH_PARENT, so the page fills this frame; update is
                // forced so a new page gets its rows bound once.
                generalPage = (ScrollView) inflater.inflate(2130903063, null);
                addView(generalPage, -1, -1);
                generalPage.setScrollbarFadingEnabled(true);  
                loadColors();
                generalPage.setBackgroundColor(backgroundColor);              
                update = true;            
        }
        
        if (!update) {
        	return;
        }
          
        // The stored value is turned into its display label; an unknown stored value shows an
        // empty label. The options array is the same label array textSizeLabel searches, so a
        // picked option maps back through textSizeValue.
        bindPreferenceItem(new PreferenceItem("text_size",
                		R.id.preferences_item_text_size,
            			R.id.general_label_text_size, 
            			R.id.general_value_text_size,
            			PreferenceItemType.PREFITEM_SELECT,
            			0,
            			getResources().getTextArray(2131099650),
            			textSizeLabel(prefs.getString("text_size", "NORMAL"))));
              
        // The pinch zoom button defaults to on only when BrowserUtils reports no multi-touch
        // support; a stored value overrides this.
        boolean showZoomButton = !BrowserUtils.supportsMultiTouch(getContext());
        bindPreferenceItem(new PreferenceItem("show_pinch_zoom_button",
            			R.id.preferences_item_pinch_zoom,
                		R.id.general_label_pinch_zoom,
                		R.id.general_value_pinch_zoom,
	                	PreferenceItemType.PREFITEM_YESNO,
            			1,
            			null,
            			prefs.getBoolean("show_pinch_zoom_button", showZoomButton)));
              
        bindPreferenceItem(new PreferenceItem("load_images",
                		R.id.preferences_item_load_images,
            			R.id.general_label_load_images,
            			R.id.general_value_load_images,
    					PreferenceItemType.PREFITEM_YESNO,
            			1,
            			null,
            			prefs.getBoolean("load_images", true)));
        	
        boolean blockPopups = prefs.getBoolean("block_popup_windows", true);
        bindPreferenceItem(new PreferenceItem(
        			"block_popup_windows",
        			R.id.preferences_item_popupwindows_blocker,
        			R.id.general_label_popupwindows_blocker,
        			R.id.general_value_popupwindows_blocker,
        			PreferenceItemType.PREFITEM_YESNO,
                        1,
                        null,
                        blockPopups));
                        
        // When no homepage is stored, the default comes from the same string resource that getUrl
        // returns before the URL editor exists.
        String homepageUrl = prefs.getString("homepage", getContext().getResources().getString(2131296487));
        bindPreferenceItem(new PreferenceItem(
        			"homepage",
        			R.id.preferences_item_homepage,
        			R.id.general_label_homepage,
        			R.id.general_value_homepage,
        			PreferenceItemType.PREFITEM_EDIT,
        			2,
        			null,
        			homepageUrl));
                        		
        // Prompt rows have no value view (valueId 0) and no value; they get the section background
        // (index 3) and the prompt listener.
        bindPreferenceItem(new PreferenceItem(
        			"privacy_clear_history",
        			R.id.preferences_item_clear_history,
        			R.id.general_label_clear_history,
        			0,
        			PreferenceItemType.PREFITEM_PROMPTYESNO,
        			3,
        			null,
        			null));
        
        bindPreferenceItem(new PreferenceItem(
        			"reset_default_preferences",
        			R.id.preferences_item_restore_defaults,
        			R.id.general_label_restore_defaults,
        			0,
        			PreferenceItemType.PREFITEM_PROMPTYESNO,
        			3,
        			null,
        			null));           
	}
	
	/**
	 * Resolves each theme entry through BrowserUtils.getThemeResource; the first three results are
	 * color resources turned into colors, the rest are kept as drawable ids.
	 */
	private void loadColors() {
		
		Context ctx = getContext();
		backgroundColor = ctx.getResources().getColor(BrowserUtils.getThemeResource(ctx, 2131165196));
		labelColor = ctx.getResources().getColor(BrowserUtils.getThemeResource(ctx, 2131165217));
		valueColor = ctx.getResources().getColor(BrowserUtils.getThemeResource(ctx, 2131165222));
				
		firstItemBackground = BrowserUtils.getThemeResource(ctx, 2130837699);
		middleItemBackground = BrowserUtils.getThemeResource(ctx, 2130837709);
		lastItemBackground = BrowserUtils.getThemeResource(ctx, 2130837704);
		
		sectionBackground = BrowserUtils.getThemeResource(ctx, 2130837714);
	}
	
	/**
	 * Reloads colors and rebinds each existing page so that row backgrounds and text colors follow
	 * the new theme; pages not yet created get the colors when they are inflated.
	 */
	public final void refreshTheme() {
		
		loadColors();
		
		if (generalPage != null) {
			generalPage.setBackgroundColor(backgroundColor);
			showGeneralPage(true);
		}
		
		if (advancedPage != null) {
			advancedPage.setBackgroundColor(backgroundColor);
			showAdvancedPage(true);
		}
		
		// The edit page only gets its background here; option slot backgrounds pick up the new
		// values on the next showEditPanel call.
		if (editPage != null) {
			editPage.setBackgroundColor(backgroundColor);
		}
		
		if (editContainer != null) {
			editContainer.setBackgroundResource(sectionBackground);
		}
		
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}
	
	/**
	 * Same lazy creation and forced first bind as showGeneralPage, for the advanced rows.
	 */
	public final void showAdvancedPage(boolean update) {
		if (advancedPage == null) {
			
			advancedPage = (ScrollView) inflater.inflate(2130903062, null);
			addView(advancedPage, -1, -1);
			advancedPage.setScrollbarFadingEnabled(true);			
			loadColors();
			advancedPage.setBackgroundColor(backgroundColor);			
			update = true;          
        }
			
		if (!update) {
        	return;
        }
        
		bindPreferenceItem(new PreferenceItem("default_zoom",
                		R.id.preferences_item_default_zoom,
                		R.id.advanced_label_default_zoom,
                		R.id.advanced_value_default_zoom,
                		PreferenceItemType.PREFITEM_SELECT,
                		0,
                		getResources().getTextArray(2131099656),
                		zoomLabel(prefs.getString("default_zoom", "MEDIUM"))));
                				
		bindPreferenceItem(new PreferenceItem("load_page", 
				R.id.preferences_item_load_pages,
				R.id.advanced_label_load_pages,
				R.id.advanced_value_load_pages,
				PreferenceItemType.PREFITEM_YESNO,
				1,
				null, 
				prefs.getBoolean("load_page", false)));
				            		
		bindPreferenceItem(new PreferenceItem("default_text_encoding",
                		R.id.preferences_item_text_encoding,
                		R.id.advanced_label_text_encoding,
                		R.id.advanced_value_text_encoding,
                		PreferenceItemType.PREFITEM_SELECT,
                		1,
                		getResources().getTextArray(2131099666),
                		encodingLabel(prefs.getString("default_text_encoding", getContext().getString(2131296428)))));
        
		// The volume key setting is stored as an int index into the options array, and the label
		// shown is that entry; the default 0 picks the first one, and a stored index must stay
		// inside the array.
		bindPreferenceItem(new PreferenceItem("vol_settings",
            			R.id.preferences_item_vol_keys,
                		R.id.advanced_label_vol_keys,
                		R.id.advanced_value_vol_keys,
                		PreferenceItemType.PREFITEM_SELECT,
                		1,
                		getResources().getTextArray(2131099669),
                		getResources().getTextArray(2131099669)[prefs.getInt("vol_settings", 0)]));
		                        
        bindPreferenceItem(new PreferenceItem(
        			"autofit_pages",
        			R.id.preferences_item_autofit_pages,
        			R.id.advanced_label_autofit_pages,
        			R.id.advanced_value_autofit_pages,
        			PreferenceItemType.PREFITEM_YESNO,
        			1,
        			null,
        			prefs.getBoolean("autofit_pages", true)));
            
        bindPreferenceItem(new PreferenceItem(
        			"enable_javascript",
        			R.id.preferences_item_enable_javascript,
        			R.id.advanced_label_enable_javascript,
        			R.id.advanced_value_enable_javascript,
        			PreferenceItemType.PREFITEM_YESNO,
        			1,
        			null,
        			prefs.getBoolean("enable_javascript", true)));
 
        // Plugin states are offered only where WebSettings supports setPluginState.
        try {
				// Class.forName and getMethod throw when the enum or method is absent, and the
				// catch below then binds the plain yes/no plugin row instead.
				Class<?> c = Class.forName("android.webkit.WebSettings$PluginState");
	            c.getEnumConstants();
	            // Requires at least one WebView registered in AppSettings; with none, reading
	            // element 0 throws and also leads to the fallback row.
	            WebSettings set = ((WebView) AppSettings.getInstance().getWebViews().toArray()[0]).getSettings();
	            set.getClass().getMethod("setPluginState", c);
	    
	            bindPreferenceItem(new PreferenceItem(
	        			"enable_plugins_ex",
	                    R.id.preferences_item_enable_plugins_ex,
	                    R.id.advanced_label_enable_plugins_ex,
	                    R.id.advanced_value_enable_plugins_ex,
	                    PreferenceItemType.PREFITEM_SELECT,
	                    1,
	                    getResources().getTextArray(2131099665),
	                    pluginStateLabel(prefs.getString("enable_plugins_ex", "ON_DEMAND"))));
	            // Only one of the two plugin rows stays visible: here the yes/no row is hidden, in
	            // the catch the choice row is.
	            advancedPage.findViewById(R.id.preferences_item_enable_plugins).setVisibility(View.GONE); 
        }
        catch (Exception ex) {
            // Fallback when the probe fails: a simple on/off row under its own key, off by
            // default.
            bindPreferenceItem(new PreferenceItem(
        			"enable_plugins",
        			R.id.preferences_item_enable_plugins,
        			R.id.advanced_label_enable_plugins,
        			R.id.advanced_value_enable_plugins,
        			PreferenceItemType.PREFITEM_YESNO,
        			1,
        			null,
        			prefs.getBoolean("enable_plugins", false)));
            advancedPage.findViewById(R.id.preferences_item_enable_plugins_ex).setVisibility(View.GONE);
        }
	       		
		bindPreferenceItem(new PreferenceItem(
					"privacy_clear_cache",
					R.id.preferences_item_clear_cache,
					R.id.advanced_label_clear_cache,
					0,
					PreferenceItemType.PREFITEM_PROMPTYESNO,
					0,
        			null,
        			null));			
       
		bindPreferenceItem(new PreferenceItem(
        			"accept_cookies",
        			R.id.preferences_item_accept_cookies,
        			R.id.advanced_label_accept_cookies,
        			R.id.advanced_value_accept_cookies,
        			PreferenceItemType.PREFITEM_YESNO,
        			1,
        			null,
        			prefs.getBoolean("accept_cookies", true)));
		
		bindPreferenceItem(new PreferenceItem(
		        	"privacy_clear_cookies", 
					R.id.preferences_item_clear_cookies,
					R.id.advanced_label_clear_cookies,
					0,
					PreferenceItemType.PREFITEM_PROMPTYESNO,
					1,
        			null,
        			null));
		
		bindPreferenceItem(new PreferenceItem(
        			"save_formdata",
        			R.id.preferences_item_save_formdata,
        			R.id.advanced_label_save_formdata,
        			R.id.advanced_value_save_formdata,
        			PreferenceItemType.PREFITEM_YESNO,
        			1,
        			null,
        			prefs.getBoolean("save_formdata", true)));        
		
		bindPreferenceItem(new PreferenceItem(
	        		"privacy_clear_form_data",
					R.id.preferences_item_clear_form_data,
					R.id.advanced_label_clear_form_data,
					0,
					PreferenceItemType.PREFITEM_PROMPTYESNO,
					1,
        			null,
        			null));
             
        bindPreferenceItem(new PreferenceItem(
        			"enable_geolocation",
        			R.id.preferences_item_enable_geolocation,
        			R.id.advanced_label_enable_geolocation,
        			R.id.advanced_value_enable_geolocation,
        			PreferenceItemType.PREFITEM_YESNO,
        			1,
        			null,
        			prefs.getBoolean("enable_geolocation", true)));        
		
		bindPreferenceItem(new PreferenceItem(
		        	"privacy_clear_geolocation_access",
					R.id.preferences_item_clear_geolocation_access,
					R.id.advanced_label_clear_geolocation_access,
					0,
					PreferenceItemType.PREFITEM_PROMPTYESNO,
					1,
        			null,
        			null));
		
		bindPreferenceItem(new PreferenceItem(
	        	"remember_passwords",
				R.id.preferences_item_remember_passwords,
				R.id.advanced_label_remember_passwords,
				R.id.advanced_value_remember_passwords,
				PreferenceItemType.PREFITEM_YESNO,
				1,
				null,
				prefs.getBoolean("remember_passwords", true)));		           
		
		bindPreferenceItem(new PreferenceItem(
	        	"privacy_clear_passwords",
	        	R.id.preferences_item_clear_passwords,
	        	R.id.advanced_label_clear_passwords,
	        	0,
	        	PreferenceItemType.PREFITEM_PROMPTYESNO,
	        	2,
	        	null,
	        	null));

		bindPreferenceItem(new PreferenceItem(
	        	"show_security_warnings", 
				R.id.preferences_item_show_security_warnings,
				R.id.advanced_label_show_security_warnings,
				R.id.advanced_value_show_security_warnings,
				PreferenceItemType.PREFITEM_YESNO,
				2,
				null,
				prefs.getBoolean("show_security_warnings", true)));	

        bindPreferenceItem(new PreferenceItem(
    			"fullscreen_when_landscape",
    			R.id.preferences_item_fullscreen_when_landscape,
    			R.id.advanced_label_fullscreen_when_landscape,
    			R.id.advanced_value_fullscreen_when_landscape,
    			PreferenceItemType.PREFITEM_YESNO,
    			1,
    			null,
    			prefs.getBoolean("fullscreen_when_landscape", true)));	

        // Stored as a path relative to external storage; bindPreferenceItem and openEditPanel show
        // it with the external storage path in front.
        bindPreferenceItem(new PreferenceItem(
    			"download_dir",
    			R.id.preferences_item_download_dir,
    			R.id.advanced_label_download_dir,
    			R.id.advanced_value_download_dir,
    			PreferenceItemType.PREFITEM_EDIT,
    			1,
    			null,
    			prefs.getString("download_dir", "BoatDownload")));	
        
        bindPreferenceItem(new PreferenceItem(
    			"prompt_when_exit",
    			R.id.preferences_item_prompt_when_exit,
    			R.id.advanced_label_prompt_when_exit,
    			R.id.advanced_value_prompt_when_exit,
    			PreferenceItemType.PREFITEM_YESNO,
    			1,
    			null,
    			prefs.getBoolean("prompt_when_exit", true)));
        
        PreferenceItem cache2sdItem = new PreferenceItem(
    			"cache2sd",
    			R.id.preferences_item_cache2sd,
    			R.id.advanced_label_cache2sd,
    			R.id.advanced_value_cache2sd,
    			PreferenceItemType.PREFITEM_YESNO,
    			1,
    			null,
    			prefs.getBoolean("cache2sd", false));
        
        // The cache2sd row is enabled only when external storage reports MEDIA_MOUNTED;
        // bindPreferenceItem passes this to the button's enabled state.
        cache2sdItem.enabled = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        bindPreferenceItem(cache2sdItem);
        
        bindPreferenceItem(new PreferenceItem(
    			"keep_screen_on",
    			R.id.preferences_item_keep_screen_on,
    			R.id.advanced_label_keep_screen_on,
    			R.id.advanced_value_keep_screen_on,
    			PreferenceItemType.PREFITEM_YESNO,
    			1,
    			null,
    			prefs.getBoolean("keep_screen_on", false)));
	}
	
	
    /**
     * Must run before openEditPanel, since that method uses editPage and the child views found
     * here. Each view is looked up and given its listener only once, guarded by its null check, so
     * repeat calls add no second text watcher; then the page is set up for the item's type.
     */
    public final void showEditPanel(PreferenceItem prefItem) {
		
		if (editPage == null) {
					
			editPage = (ScrollView) inflater.inflate(2130903064, null);
			addView(editPage, -1, -1);
			editPage.setScrollbarFadingEnabled(true);
			loadColors();
			editPage.setBackgroundColor(backgroundColor);			
		}
		
		if (editContainer == null) {
			
			editContainer = (LinearLayout) editPage.findViewById(R.id.preference_edit_container);
			editContainer.setBackgroundResource(sectionBackground);		
		}
		
		if (editText == null) {
			
			editText = (EditText) editPage.findViewById(R.id.preference_edit_text);
			editText.addTextChangedListener(textWatcher);
			editText.setOnTouchListener(editTouchListener);
		}

		// Integer math: an intrinsic width of 31 gives 31*3/2 = 46.
		editIconWidth = getContext().getResources().getDrawable(2130837560).getIntrinsicWidth()*3/2;
		
		if (hintContainer == null) {
			
			hintContainer = (LinearLayout) editPage.findViewById(R.id.preference_hint_container);
		}
		
		if (browseButton == null) {
			
			browseButton = (TextView) editPage.findViewById(R.id.preference_hint_browse);
			browseButton.setOnClickListener(browseClickListener);
		}
		
		if (browseContainer == null) {
			
			browseContainer = (LinearLayout) editPage.findViewById(R.id.preference_browse_container);
			browseContainer.setOnClickListener(browseClickListener);
		}
		
		if (browseIconView == null) {
			
			browseIconView = (TextView) editPage.findViewById(2131558612);
		}
		
		if (urlEditText == null) {
			
			urlEditText =  (EditText) editPage.findViewById(R.id.preference_homepage_editor);
			urlEditText.setOnTouchListener(editTouchListener);
		}
		
		if (optionViews == null) {
			
			optionViews = new TextView[9];
			optionViews[0] = (TextView) editPage.findViewById(R.id.preference_edit_option1);
		    optionViews[0].setOnClickListener(optionClickListener);
		    optionViews[1] = (TextView) editPage.findViewById(R.id.preference_edit_option2);
		    optionViews[1].setOnClickListener(optionClickListener);
		    optionViews[2] = (TextView) editPage.findViewById(R.id.preference_edit_option3);
		    optionViews[2].setOnClickListener(optionClickListener);
		    optionViews[3] = (TextView) editPage.findViewById(R.id.preference_edit_option4);
		    optionViews[3].setOnClickListener(optionClickListener);
		    optionViews[4] = (TextView) editPage.findViewById(R.id.preference_edit_option5);
		    optionViews[4].setOnClickListener(optionClickListener);
		    optionViews[5] = (TextView) editPage.findViewById(R.id.preference_edit_option6);
		    optionViews[5].setOnClickListener(optionClickListener);
		    optionViews[6] = (TextView) editPage.findViewById(R.id.preference_edit_option7);
		    optionViews[6].setOnClickListener(optionClickListener);
		    optionViews[7] = (TextView) editPage.findViewById(R.id.preference_edit_option8);
		    optionViews[7].setOnClickListener(optionClickListener);
		    optionViews[8] = (TextView) editPage.findViewById(R.id.preference_edit_option9);
		    optionViews[8].setOnClickListener(optionClickListener);
		}           
        
		// Only edit and choice items change the page here; other types leave the views as the last
		// call left them.
		switch (prefItem.type) {
			
			case PREFITEM_EDIT:
				for (int i = 0; i < optionViews.length; i++) {
					optionViews[i].setVisibility(View.GONE);
				}
				
				// The homepage uses the hint and URL section and hides the plain edit box; the
				// download folder does the reverse. Other edit items keep the previous visibility.
				switch (prefItem.itemId) {
									
					case R.id.preferences_item_homepage:
						
						editText.setHint(2131296540);
						editContainer.setVisibility(View.GONE);
						hintContainer.setVisibility(View.VISIBLE);
						break;
						
					case R.id.preferences_item_download_dir:
						
						editText.setHint(2131296541);
						editContainer.setVisibility(View.VISIBLE);
						hintContainer.setVisibility(View.GONE);
						break;
						
					default:
						break;
				}
				break;
				
			case PREFITEM_SELECT:
				
				editContainer.setVisibility(View.GONE);
				hintContainer.setVisibility(View.GONE);							
				
				// init options		
				for (int i = 0; i < optionViews.length; i++) {
					optionViews[i].setVisibility(View.GONE);
				}
				
				CharSequence[] items = (CharSequence[]) prefItem.options;
				// The count is capped at the slot count, and the check below rejects longer lists
				// outright: 10 options against 9 slots throws AssertionError with "option-10,
				// view-9".
				int length = (items == null ? 0 : Math.min(items.length, optionViews.length));
				
				if (items.length > optionViews.length) {
					throw new AssertionError("option-" + items.length + ", view-" + optionViews.length);
				}
				
				for (int i = 0; i < length; i++) {
					
					optionViews[i].setVisibility(View.VISIBLE);
					optionViews[i].setText(items[i]);
					
					// The check mark goes on the option whose text equals the item's current
					// value, which must be a String.
					if (items[i].equals((String) prefItem.value)) {
						optionViews[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 2130837677, 0);
					}
					else {				
						optionViews[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
					
					// With three options the backgrounds are first, middle, last; a single option
					// takes the first branch and gets the first-item background.
					if (i == 0) {
						optionViews[i].setBackgroundResource(firstItemBackground);
					}
					else if (length - 1 == i) {
						optionViews[i].setBackgroundResource(lastItemBackground);
					}
					else {
						optionViews[i].setBackgroundResource(middleItemBackground);
					}
				}
				
				break;
		}
	}
    
	/**
	 * Looks the row up by itemId across all pages added to this frame, so the row's page must
	 * already be inflated. The item is stored as the row's tag, which the edit methods later read
	 * back.
	 */
	private void bindPreferenceItem(PreferenceItem item) {
				
		if (null == item) {
			return;
		}
		
		View v = findViewById(item.itemId);
		v.setTag(item);
				
		switch (item.type) {
		
			case PREFITEM_SELECT:
				
				TextView valueV = (TextView) findViewById(item.valueId);
				// Choice and edit values are cast to String, so the item must hold a String there.
				valueV.setText((String)item.value);
				v.setOnClickListener(itemClickListener);				
				break;
				
			case PREFITEM_EDIT:
				
				valueV = (TextView) findViewById(item.valueId);
				// A stored folder d under an external storage path P is shown as P/d; commitEdit
				// strips the P/ again.
				if (item.itemId == R.id.preferences_item_download_dir){
					//make a full path
					valueV.setText(Environment.getExternalStorageDirectory().getPath()+"/"+(String)item.value);
				} else {
					valueV.setText((String)item.value);
				}
				v.setOnClickListener(itemClickListener);
				break;
				
			case PREFITEM_YESNO:
				
				// The yes/no button inside the row also gets the item as its tag, and its enabled
				// state comes from item.enabled, which is false only when a caller cleared it, as
				// for cache2sd.
				Boolean flag = (Boolean) item.value;
				DFYesOrNoButton btn = (DFYesOrNoButton) v.findViewById(item.valueId);
				btn.setChecked(flag);
				btn.setListener(yesNoListener);
				btn.setTag(item);
				
				btn.setEnabledState(item.enabled);
				v.setOnClickListener(itemClickListener);			
				break;
				
			case PREFITEM_PROMPTYESNO:
				
				v.setOnClickListener(promptClickListener);
				break;
		}
		
		if (v == null) {
			v = (View)findViewById(item.itemId);
		}
		
		// Index 0 to 2 picks first, middle or last position in a group, 3 the section style; any
		// other value leaves the row background unchanged.
		switch (item.background) {
			case 0:
				v.setBackgroundResource(firstItemBackground);
				break;
			case 1:
				v.setBackgroundResource(middleItemBackground);
				break;
			case 2:
				v.setBackgroundResource(lastItemBackground);
				break;
			case 3:
				v.setBackgroundResource(sectionBackground);
				break;
		}
		
		// Label and value views are colored only if they are TextViews; a yes/no button is
		// recolored only if its class extends TextView.
		View child = v.findViewById(item.labelId);
		if (child != null && child instanceof TextView) {
			((TextView) child).setTextColor(labelColor);
		}
		
		child = v.findViewById(item.valueId);
		if (child != null && child instanceof TextView) {
			((TextView) child).setTextColor(valueColor);
		}
	}
	
	
	/**
	 * Replaces the selected item's value with the given text and persists it at once; does nothing
	 * when no row is selected.
	 */
	public final void updateCurrentValue(String newValueText) {
		
		if (selectedItemView != null) {
			
			PreferenceItem item = (PreferenceItem)selectedItemView.getTag();
			item.value = newValueText;
			savePreference(item);			
		}		
	}

	/**
	 * Puts the caret after the last character, e.g. "abc" gives selection 3 to 3, then focuses the
	 * field; value must not be null.
	 */
	private static void setTextAndSelectEnd(EditText et, String value) {
		
		et.setText(value);
    	Editable etext = et.getText();
    	int pos = value.length();
    	Selection.setSelection(etext, pos, pos);
    	et.requestFocus();
	}

	
	/**
	 * Forgets the selected row without saving anything.
	 */
	public final void clearSelectedItem() {
		
		if (selectedItemView != null) {
						
			selectedItemView.getBackground();
			selectedItemView = null;
		}
	}
	
	/**
	 * Collects all writes in one editor and commits them at the end, which writes synchronously.
	 * Choice items turn the display label back into its stored value; an unknown label is stored
	 * as an empty string.
	 */
	private void savePreference(PreferenceItem item) {
		
		SharedPreferences.Editor editor = prefs.edit();
		
		switch (item.type) {
		
			case PREFITEM_SELECT:
				
				switch (item.itemId) {
					
					case R.id.preferences_item_text_size:
						
						editor.putString(item.key, textSizeValue((String)item.value).toString());						
						break;
						
					case R.id.preferences_item_default_zoom:
						
						editor.putString(item.key, zoomValue((String)item.value).toString());						
						break;
						
					case R.id.preferences_item_text_encoding:
						
						editor.putString(item.key, encodingValue((String)item.value).toString());
						// Besides storing the encoding, the host page is told about the change,
						// but only when the context is a DFPreferencesPage.
						if (getContext() instanceof DFPreferencesPage) {
							DFPreferencesPage prefPage = (DFPreferencesPage)getContext();
							prefPage.onEncodingChanged();
						}
						break;
						
					case R.id.preferences_item_vol_keys:
						// Case-insensitive match of the label against the options; if several
						// match, the last wins, and no match gives index 0. The index goes to
						// AppSettings rather than to this editor.
						CharSequence[] keys = (CharSequence[]) item.options;
						String value = (String) item.value;
						int ind = 0;
						for (int i = 0; i < keys.length; i++) {
							if (value.equalsIgnoreCase(keys[i].toString())) {
								ind = i;
							}
						}
						
						AppSettings settings = AppSettings.getInstance();
						settings.setVolumeKeys(this.getContext(), ind);
						
						break;
						
					case R.id.preferences_item_enable_plugins_ex:
						
						editor.putString(item.key, enablePluginsValue((String)item.value).toString());
						
						break;
				}	
				break;
				
		    case PREFITEM_EDIT:
				
				switch (item.itemId) {
					
					// Homepage edits are not written here; commitEdit saves them through
					// AppSettings.setHomepage.
					case R.id.preferences_item_homepage:
						break;
						
					default:
						editor.putString(item.key, (String)item.value);
						break;
					}
				break;
				
			case PREFITEM_YESNO:
					
				// Every yes/no item stores its boolean under its key; of the keys listed below,
				// only cache2sd triggers more work.
				boolean flag = (Boolean) item.value;				
				editor.putBoolean(item.key, flag);
					
				if (item.key.equals("load_images")) {
				} 
				else if (item.key.equals("block_popup_windows")) {
				}
				else if (item.key.equals("show_pinch_zoom_button")) {
				} 
				else if (item.key.equals("fullscreen_when_landscape")) {
				} 
				else if (item.key.equals("load_page")) {
				} 
				else if (item.key.equals("autofit_pages")) {
				} 
				else if (item.key.equals("enable_javascript")) {
				} 
				else if (item.key.equals("enable_plugins")) {
				} 
				else if (item.key.equals("accept_cookies")) {
				} 
				else if (item.key.equals("save_formdata")) {
				} 
				else if (item.key.equals("enable_geolocation")) {
				} 
				else if (item.key.equals("remember_passwords")) {
				} 
				else if (item.key.equals("show_security_warnings")) {
				} 
				else if (item.key.equals("cache2sd"))
				{
					if (toast == null) {
						toast = Toast.makeText(this.getContext(), 2131296635, Toast.LENGTH_SHORT);
					}
					else {
						toast.cancel();
					}					
					toast.show();
					
					// applyCacheSettings runs before editor.commit() below.
					AppSettings settings = AppSettings.getInstance();
					settings.applyCacheSettings();
				} 
				else if (item.key.equals("keep_screen_on")) {
				}

				break;
		}	
		
		editor.commit();
	}
	
	/**
	 * Finds the stored value in the values array and returns the label at the same index; arrays
	 * of different lengths or no match give "". The other label and value helpers below follow the
	 * same pattern with their own array pairs.
	 */
	private CharSequence textSizeLabel(String value) {
		
		CharSequence[] keys = getResources().getTextArray(2131099650);
		CharSequence[] values = getResources().getTextArray(2131099651);
		
		if (keys.length != values.length) {
			return "";
		}
		
		for (int i = 0; i < values.length; ++i) {
			if (values[i].equals(value)) {
				return keys[i];
			}
		}
		
		return "";
	}
	
    /**
     * Reverse lookup: the index of the label in the label array selects the stored value, e.g. a
     * match at index 2 returns values[2].
     */
    private CharSequence textSizeValue(String label) {    	

    	CharSequence[] keys = getResources().getTextArray(2131099650);
    	CharSequence[] values = getResources().getTextArray(2131099651);
    	
    	if (keys.length != values.length) {
    		return "";
    	}
    	
    	for (int i = 0; i < keys.length; ++i) {
    		if (keys[i].equals(label)) {
    			return values[i];
    		}
    	}
    	
    	return "";
    }

	private CharSequence zoomLabel(String value) {
		
		CharSequence[] keys = getResources().getTextArray(2131099656);
		CharSequence[] values = getResources().getTextArray(2131099657);
		
		if (keys.length != values.length) {
			return "";
		}
		
		for (int i = 0; i < values.length; ++i) {
			if (values[i].equals(value)) {
				return keys[i];
			}
		}
		
		return "";
	}
	
	private CharSequence zoomValue(String label) {
    	
    	CharSequence[] keys = getResources().getTextArray(2131099656);
    	CharSequence[] values = getResources().getTextArray(2131099657);
    	
    	if (keys.length != values.length) {
    		return "";
    	}
    	
    	for (int i = 0; i < keys.length; ++i) {
    		if (keys[i].equals(label)) {
    			return values[i];
    		}
    	}
    	
    	return "";
	}

	/**
	 * For encodings the label array is also the options array of the encoding row, so any option
	 * picked there has a value here.
	 */
	private CharSequence encodingLabel(String value) {
		
		CharSequence[] keys = getResources().getTextArray(2131099666);
		CharSequence[] values = getResources().getTextArray(2131099660);
		
		if (keys.length != values.length) {
			return "";
		}
		
		for (int i = 0; i < values.length; ++i) {
			if (values[i].equals(value)) {
				return keys[i];
			}
		}
		
		return "";
	}
	
    private CharSequence encodingValue(String label) {
    	
    	CharSequence[] keys = getResources().getTextArray(2131099666);
    	CharSequence[] values = getResources().getTextArray(2131099660);
    	
    	if (keys.length != values.length) {
    		return "";
    	}
    	
    	for (int i = 0; i < keys.length; ++i) {
    		if (keys[i].equals(label)) {
    			return values[i];
    		}
    	}
    	
    	return "";
    }
    
	private CharSequence pluginStateLabel(String value) {
		
		CharSequence[] keys = getResources().getTextArray(2131099665);
		CharSequence[] values = getResources().getTextArray(2131099653);
		
		if (keys.length != values.length) {
			return "";
		}
		
		for (int i = 0; i < values.length; ++i) {
			if (values[i].equals(value)) {
				return keys[i];
			}
		}
		
		return "";
	}
	
    /**
     * Converts a chosen plugin-state label to its stored value, using the arrays pluginStateLabel
     * uses.
     */
    private CharSequence enablePluginsValue(String label) {
    	
    	CharSequence[] keys = getResources().getTextArray(2131099665);
    	CharSequence[] values = getResources().getTextArray(2131099653);
    	
    	if (keys.length != values.length) {
    		return "";
    	}
    	
    	for (int i = 0; i < keys.length; ++i) {
    		if (keys[i].equals(label)) {
    			return values[i];
    		}
    	}
    	
    	return "";
    }
	
	/**
	 * Makes sure the general page exists without rebinding it; advancedPage is used directly, so
	 * it must already exist. Both animations start before visibility changes.
	 */
	public final void switchToGeneralPage() {
		
		showGeneralPage(false);
		generalPage.startAnimation(showGeneralAnimation);
		advancedPage.startAnimation(hideAdvancedAnimation);
		
		generalPage.setVisibility(View.VISIBLE);
        advancedPage.setVisibility(View.GONE);		
	}
	
	/**
	 * Mirror of switchToGeneralPage; generalPage must already exist.
	 */
	public final void switchToAdvancedPage() {
		
		showAdvancedPage(false);
		generalPage.startAnimation(hideGeneralAnimation);
		advancedPage.startAnimation(showAdvancedAnimation);
		
		generalPage.setVisibility(View.GONE);
        advancedPage.setVisibility(View.VISIBLE);
	}
	
	public final boolean isEditing() {
		
		return editing;
	}
	
    /**
     * The context must be a DFPreferencesPage, or the cast throws. The page to hide is chosen by
     * the host's screen type; with another type nothing happens and editing stays false. Needs a
     * selected row and an edit page from showEditPanel.
     */
    public final void openEditPanel() {
    	
        final DFPreferencesPage menu = ((DFPreferencesPage)getContext());
        View currentPage = null;
        if (menu.getScreenType() == PreferenceScreenType.ST_GENERAL) {
        	currentPage = generalPage;
        }
        else if (menu.getScreenType() == PreferenceScreenType.ST_ADVANCED) {
        	currentPage = advancedPage;
        }
        
        if (currentPage != null) {
        	
            // Reuses the general-to-advanced slide animations for the list-to-editor transition.
            currentPage.startAnimation(hideGeneralAnimation);
            editPage.startAnimation(showAdvancedAnimation);
            
            currentPage.setVisibility(GONE);
            editPage.setVisibility(VISIBLE);
        	
        	PreferenceItem item = (PreferenceItem) selectedItemView.getTag();
	  		if (item.type == PreferenceItemType.PREFITEM_EDIT) {	// 输入框编辑模式
	  			if (item.itemId == R.id.preferences_item_download_dir) {
	  				// The box shows the full path; commitEdit removes the external storage prefix
	  				// before storing.
	  				setTextAndSelectEnd(this.editText, Environment.getExternalStorageDirectory().getPath()+"/"+(String) item.value);
	  				editContainer.setVisibility(View.VISIBLE);
					editContainer.setBackgroundResource(sectionBackground);
	  				hintContainer.setVisibility(View.GONE);
	  				showKeyboard(editText);
	  			} else if (item.itemId == R.id.preferences_item_homepage) {	// URL编辑模式
	  				setTextAndSelectEnd(urlEditText, (String) item.value);
	  				// The flag is fixed when the editor opens and is reused by commitEdit, so the
	  				// mode chosen here is the one saved with the homepage.
	  				this.homepageFlag = AppSettings.getInstance().shouldShowUrlEditor();
	  				showUrlEditor(homepageFlag);
	  			} else {	//other modes
	    			setTextAndSelectEnd(editText, (String) item.value);
	    			showKeyboard(editText);
	  			}
	  		}
	  		else if (item.type == PreferenceItemType.PREFITEM_SELECT)	{	// 列表编辑模式
	  			// Choice items do not fill a text box; the current value is passed to the host
	  			// page.
	  			menu.updateCurrentValue((String) item.value);
	  		}
	  		
	  		this.editing = true;
        }
    }
    
    
    public final void clearHomepageFlag() {
    	
    	// Resets the homepage mode flag that openEditPanel set.
    	this.homepageFlag = false;
    }
    
    
    public final boolean isHomepageSelected() {
    	
    	return homepageFlag;
    }
    
    
    public final void setUrlText(String url) {
    	
    	if (urlEditText != null) {
    		setTextAndSelectEnd(urlEditText, url);
    	}
    }
    
    
    /**
     * A blank or whitespace-only field gives "about:blank", other text goes through
     * BrowserUtils.normalizeUrl; before the editor exists the default homepage string is returned.
     */
    public final String getUrl() {
    	
    	if (urlEditText != null) {
            String url = urlEditText.getText().toString().trim();
            return url.length() == 0 ? "about:blank" : BrowserUtils.normalizeUrl(url);
    	}
    	else {
    		return this.getContext().getResources().getString(2131296487);
    	}
    }
    
    
    /**
     * Both modes hide the plain edit box and show the URL section. true hands the two drawables
     * one way, gives the URL field one background, focuses editText and hides the keyboard; false
     * swaps them, uses the other background, focuses the URL field and shows the keyboard.
     */
    public final void showUrlEditor(boolean showFlag) {
    	
        editContainer.setVisibility(View.GONE);
	    hintContainer.setVisibility(View.VISIBLE);

		if (showFlag) {			
		    browseButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 2130837675, 0);
		    browseIconView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 2130837676, 0);
		    urlEditText.setBackgroundResource(2130837846);
		    this.editText.requestFocus();
		    hideKeyboard();
		}
		else {				
	    	browseButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 2130837676, 0);
	    	browseIconView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 2130837675, 0);	
	    	urlEditText.setBackgroundResource(2130837847);
	    	urlEditText.requestFocus();	    	
	    	showKeyboard(urlEditText);
		}
		// Whatever the mode, the browse button and its container get first and last group
		// backgrounds.
		browseButton.setBackgroundResource(firstItemBackground);
		browseContainer.setBackgroundResource(lastItemBackground);
    	
    	// the editor's parent gets the last-item background as well
    	ViewParent container = urlEditText.getParent();
    	if (container instanceof View) {
    		((View)container).setBackgroundResource(lastItemBackground);
    	}
    }
    
    
    /**
     * Reverse of openEditPanel with the reverse animations; the selected row is rebound so it
     * shows the saved value, then the selection is cleared. hideKeyboard needs editText, so
     * showEditPanel must have run. With an unmatched screen type nothing changes and editing stays
     * true.
     */
    public final void closeEditPanel() {
    	
        final DFPreferencesPage menu = ((DFPreferencesPage)getContext());
        View currentPage = null;
        if (menu.getScreenType() == PreferenceScreenType.ST_GENERAL) {
        	currentPage = generalPage;
        }
        else if (menu.getScreenType() == PreferenceScreenType.ST_ADVANCED) {
        	currentPage = advancedPage;
        }
        
        if (currentPage != null) {
        	
            currentPage.startAnimation(showGeneralAnimation);
            editPage.startAnimation(hideAdvancedAnimation);
            
            currentPage.setVisibility(VISIBLE);
            editPage.setVisibility(GONE);
        	
    		if (selectedItemView != null) {		
	    		PreferenceItem prefItem = (PreferenceItem) selectedItemView.getTag();
	    		bindPreferenceItem(prefItem);	// 更新列表项值的显示
	    		selectedItemView = null;
    		}
    		
    		hideKeyboard();
    		editing = false;
        }
    }
    
    
    /**
     * Saves only the homepage and download folder; other items are saved by savePreference.
     * editText is read first for every item, so it must exist even when the homepage is committed.
     */
    public final void commitEdit() {
    	
        if (this.selectedItemView != null) {
        	
	        PreferenceItem prefItem = (PreferenceItem)this.selectedItemView.getTag();
	    	String value = editText.getText().toString().trim();
        	switch (prefItem.itemId) {
        		case R.id.preferences_item_homepage:
        			
        			value = urlEditText.getText().toString().trim();
                    // Same blank-to-"about:blank" rule as getUrl; the stored homepage and mode
                    // flag go to AppSettings, not to this editor.
                    prefItem.value = value.length() == 0 ? "about:blank" : BrowserUtils.normalizeUrl(value);
                    AppSettings settings = AppSettings.getInstance();
                    settings.setHomepage(getContext(), (String)prefItem.value, this.homepageFlag); 
                    
        			break;
        			
        		case R.id.preferences_item_download_dir:
        			//if $ext prefix, remove it.
        			String ext = Environment.getExternalStorageDirectory().getPath();
        			// With external path P, "P/d" is stored as "d"; text outside P is stored as
        			// typed.
        			prefItem.value = value.startsWith(ext+"/")?value.substring(ext.length()+1):value;
    	    		SharedPreferences.Editor editor = prefs.edit();
    	    		editor.putString(prefItem.key, (String)prefItem.value);
    	    		editor.commit();
    	    		break;
   			
        		default:
        			break;
	    	}
        }
    }
    
    
    /**
     * Returns the selected row's item, or null when nothing is selected.
     */
    public final PreferenceItem getSelectedItem() {
    	
    	if (selectedItemView != null) {
    		return (PreferenceItem)selectedItemView.getTag();
    	}
    	
    	return null;
    }
    

    /**
     * Forces a rebind of the general rows, creating the page if needed.
     */
    public final void refreshGeneralPage() {
    	
    	showGeneralPage(true);
    }

    /**
     * Forces a rebind of the advanced rows, creating the page if needed.
     */
    public final void refreshAdvancedPage() {
    	
    	showAdvancedPage(true);
    }
    
    /**
     * Null until showAdvancedPage has run.
     */
    public final View getAdvancedPage() {
    	
    	return advancedPage;
    }
    
    /**
     * Asks the input method to show the keyboard for the given field, with no flags.
     */
    private void showKeyboard(EditText editText) {
		
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);
	}

	/**
	 * Hides the keyboard via editText's window token, so editText must have been set by
	 * showEditPanel.
	 */
	private void hideKeyboard() {
		
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
