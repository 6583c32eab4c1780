package com.fenronia.browser;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Activity that allows the user to make a theme selection.
 */
public class DFThemeActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ListView themeList;
	private View topBorder;
	private View bottomBorder;
	private Button confirmButton;
	private Button cancelButton;

	/** Theme titles */
	String[] themeNames;

	/** Drawables that correspond to the icons for each theme indicator */
	static final int[] themeIcons = new int[] { 2130837579,
			2130837580, 2130837582, 2130837581, 2130837583 };

	/** Position values for each of the themes */
	static final int[] positionValues = new int[] { 0, 1, 2, 3, 4 };

	/** Actual position of the current theme */
	private int originalTheme;
	
	/** Position of the current selected theme */
	int selectedTheme;

	/** Separator for use in dynamically laying out this view. */
	Drawable separatorDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Initialize the settings with this context.
		AppSettings.init(this);

		// Apply the theme picker layout
		setContentView(R.layout.activity_theme_picker);
		
		// retrieve theme list strings from resource
		themeNames = getResources().getStringArray(R.array.theme_array);

		AppSettings settings = AppSettings.getInstance();

		originalTheme = settings.getThemeIndex();

		selectedTheme = originalTheme;

		// Initialize local vars to allow for easy theme switching.
		themeList = (ListView)findViewById(R.id.themeList);
		topBorder = findViewById(R.id.topBorder);
		confirmButton = (Button)findViewById(R.id.confirmButton);
		cancelButton = (Button)findViewById(R.id.cancelButton);
		bottomBorder = findViewById(R.id.bottomBorder);

		themeList.setOnItemClickListener(this);

		ThemeListAdapter adapter = new ThemeListAdapter(this);

		themeList.setAdapter(adapter);

		// This only previews the current theme; nothing is saved until confirm.
		applyTheme(originalTheme);

		confirmButton.setOnClickListener(this);

		cancelButton.setOnClickListener(this);

		// Load separator drawables.
  		separatorDrawable = getResources().getDrawable(R.drawable.sub_window_separator_handset);

  		separatorDrawable.setBounds(0, 0, separatorDrawable.getIntrinsicWidth(),
  				separatorDrawable.getIntrinsicHeight());

		updateButtonHeights();

		UsageTracker.logEvent(this, "theme");
	}

	/**
	 * Apply the theme.
	 */
	private void applyTheme(int position) {
		// use tab color for top border
		int theBarColor = BrowserUtils.getResourceForTheme(this, R.drawable.selector_tab, position);
		topBorder.setBackgroundResource(theBarColor);
		// bottom border
		int theSearchTabColor = BrowserUtils.getResourceForTheme(this, R.drawable.selector_bottom_bar, position);
		bottomBorder.setBackgroundResource(theSearchTabColor);

		int theListBgColor = BrowserUtils.getResourceForTheme(this, R.color.primaryBg, position);
		Drawable listSeparator = getResources().getDrawable(
				BrowserUtils.getResourceForTheme(this, 2130837622, position));

		int theListSelector = BrowserUtils.getResourceForTheme(this, R.drawable.selector_panel, position);
		// The cache colour hint is set to the list background so scrolling does not flash another
		// colour.
		int theListCacheColor = getResources().getColor(theListBgColor);

		// Style the theme list.
		if (themeList != null) {
			themeList.setBackgroundResource(theListBgColor);
			themeList.setDivider(listSeparator);
			themeList.setSelector(theListSelector);
			themeList.setCacheColorHint(theListCacheColor);
		}
	}

	/**
	 * Updates the button heights.
	 */
	private void updateButtonHeights() {
		// Give the buttons the minimum touch height.
		int minSize = getResources().getDimensionPixelSize(R.dimen.HandsetMinTouchTarget);

		confirmButton.setMinHeight(minSize);
		cancelButton.setMinHeight(minSize);

		// Set the bottom border accordingly.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, getResources()
				.getDimensionPixelSize(R.dimen.SubWindowsHeaderHeight));

		bottomBorder.setLayoutParams(params);

		// Also update the top border.
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, getResources().getDimensionPixelSize(
				R.dimen.SubWindowsHeaderHeight));

		topBorder.setLayoutParams(params);
	}

	/**
	 * Touch target and border heights come from dimensions that may differ per configuration, so
	 * they are recomputed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Make sure we update our touch targets.
		updateButtonHeights();
	}

	/**
	 * Handle clicks on any of the items in the theme list.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		int newTheme = positionValues[position];

		// Clicking the already selected theme skips restyling.
		if (selectedTheme != newTheme) {
			selectedTheme = newTheme;

			applyTheme(selectedTheme);
		}
	}

	/**
	 * Handle clicks on the top and bottom bar buttons
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.confirmButton: {
				// Theme has been changed
				if (selectedTheme != originalTheme) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(this);

					// Use new theme and notify browser activity
					AppSettings.getInstance().setThemeIndex(prefs, selectedTheme);

					// RESULT_OK is returned only when the saved theme actually changed.
					setResult(RESULT_OK);

					// Any index other than 1 or 2 is reported as "tblue".
					String themeColor = "tblue";
					if (selectedTheme == 1) {
						themeColor = "tblack";
					} else if (selectedTheme == 2) {
						themeColor = "torange";
					}

					// A failure in the event report is only logged, so the activity still
					// finishes.
					try {
						com.mobclick.android.MobclickAgent.onEvent(this, themeColor, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					setResult(RESULT_CANCELED);
				}
				break;
			}
			case R.id.cancelButton: {
				// Closing without setting a new theme
				setResult(RESULT_CANCELED);
				break;
			}
			default: {
				break;
			}
		}
		// Every click ends the activity, including clicks from views with other ids.
		finish();
	}

}
