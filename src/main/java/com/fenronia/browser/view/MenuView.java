/*
 * A paged popup menu for the browser. initViews inflates three item pages once, binds their items,
 * and hands them to a ViewPager through MenuPagerAdapter, while three dot images mark the current
 * page. The layout holding the pager and the indicators must already be this view's children when
 * initViews runs. applyTheme loads drawables and colors from ThemeManager. Each show calls
 * updateMenuItems, which switches the two-state items to match the hosting BrowserActivity. Every
 * item click hides the menu first and then calls into that activity. Pro unlock changes arrive
 * through a listener registered with Browser.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenronia.browser.Browser;
import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.gesture.GestureActivity;
import com.fenronia.browser.theme.ThemeManager;
import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.util.Logger;

public class MenuView extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener, Browser.ProStateListener {
	public interface DismissListener {
		void onDismiss();
	}
	
	/**
	 * Shared by every item. It shows the themed pressed background and records the view in
	 * pressedView, so that clearPressedView can reset it when the pager scrolls or the menu hides.
	 * Returning false leaves the event unconsumed, so the item's own click handling still runs.
	 */
	private View.OnTouchListener highlightListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Rounded to whole pixels for the bounds test under ACTION_MOVE. Event coordinates are
			// local to the touched item.
			int x = Math.round(event.getX());
			int y = Math.round(event.getY());
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundDrawable(pressedBackground);
				pressedView = v;
				break;
			
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.bg_browser_menu_item_nor);
				pressedView = null;
				break;
				
			case MotionEvent.ACTION_MOVE:
				// drop the highlight once the finger leaves the item
				if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
					// On a 100 by 80 item, a move to x = -3 or y = 85 lands here and restores the
					// normal background.
					v.setBackgroundResource(R.drawable.bg_browser_menu_item_nor);
					pressedView = null;
				}
				break;

			default:
				break;
			}
			return false;
		}
	};
	
	/**
	 * Optional callback run by hide. While it is null, hiding notifies no one.
	 */
	private DismissListener dismissListener = null;
	
	private BrowserActivity activity;
	private ViewPager pager;
	/**
	 * The item that currently shows the pressed background, or null. It lets a page scroll or hide
	 * clear a highlight when no ACTION_UP has reached that item.
	 */
	private View pressedView;
	
	private ImageView indicator1;
	private ImageView indicator2;
	private ImageView indicator3;
	
	/**
	 * Swapped among the three indicator images by setPagerIndicator. applyIndicatorTheme reloads
	 * them when the theme is applied.
	 */
	private Drawable indicatorSelected;
	private Drawable indicatorUnselected;
	
	/**
	 * Themed pressed-state drawable, reloaded by each applyTheme. The one instance is set on
	 * whichever item is pressed.
	 */
	private Drawable pressedBackground;
	
	/**
	 * Icon pairs for the two-state items. updateMenuItems, updateReloadButton and setCopyEnabled
	 * each pick one icon of a pair from current state.
	 */
	private Drawable dayModeIcon;
	private Drawable nightModeIcon;
	private Drawable exitFullscreenIcon;
	private Drawable enterFullscreenIcon;	
	private Drawable refreshIcon;
	private Drawable stopIcon;	
	private Drawable copyDisabledIcon;
	private Drawable copyIcon;

	private Drawable mobileIcon;
	private Drawable webIcon;
	
	private Drawable checkUpgradeIcon;
	
	private Drawable proIcon;
	private Drawable buyProIcon;
	
	private TextView homepageItem;
	private TextView downloadItem;
	private TextView fullscreenItem;
	private TextView settingsItem;
	private TextView refreshItem;
	private TextView gestureItem;
	private TextView appCenterItem;
	private TextView exitItem;
	
	private Drawable homeIcon;
	private Drawable downloadIcon;
	private Drawable settingsIcon;
	private Drawable appCenterIcon;
	private Drawable exitIcon;
	private Drawable gestureIcon;
	
	private TextView ndSwitchItem;
	private TextView uaItem;
	private TextView orientationItem;
	private TextView themeItem;
	private TextView findItem;
	private TextView screenshotItem;
	private TextView mobileItem;
	private TextView historyItem;
	private Drawable uaIcon;
	private Drawable orientationIcon;
	private Drawable helpIcon;
	private Drawable findIcon;
	private Drawable screenshotIcon;
	private Drawable historyIcon;
	private Drawable themeIcon;
	
	private TextView helpItem;
	private TextView checkUpgradeItem;
	private TextView proItem;
	private TextView copyItem;

	/**
	 * Each page is inflated once and handed out again by MenuPagerAdapter each time its position
	 * is instantiated.
	 */
	private ViewGroup page1;
	private ViewGroup page2;
	private ViewGroup page3;
	
	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MenuView(Context context) {
		super(context);
	}
	
	/**
	 * Items are looked up inside each freshly inflated page, because the pages have no parent yet.
	 * The cast requires the context to be a BrowserActivity. applyTheme runs after the pager is
	 * set, because it writes to every bound item and reads pager.getCurrentItem.
	 */
	public void initViews() {
		activity = (BrowserActivity) getContext();
		
		indicator1 = (ImageView) findViewById(R.id.page_indicator_1);
		indicator2 = (ImageView) findViewById(R.id.page_indicator_2);
		indicator3 = (ImageView) findViewById(R.id.page_indicator_3);
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		
		//page 1
		page1 = (ViewGroup) inflater.inflate(R.layout.menu1, null);
		bindPage1Views(page1);
		
		//page 2
		page2 = (ViewGroup) inflater.inflate(R.layout.menu2, null);
		bindPage2Views(page2);
				
		//page 3
		page3 = (ViewGroup) inflater.inflate(R.layout.menu3, null);
		bindPage3Views(page3);
		
		pager = (ViewPager) findViewById(R.id.menu_pager);
		pager.setAdapter(new MenuPagerAdapter());
		pager.setOnPageChangeListener(this);
		
		applyTheme();
		
		// From here on, onProStateChanged swaps the pro item icon whenever Browser reports a
		// change.
		Browser.addProStateListener(this);
	}
	
	/**
	 * Rebuilds the background, padding, pressed drawable, item icons, title colors and indicators
	 * from the current theme. Every bound item must exist first.
	 */
	public void applyTheme() {
		ThemeManager tm = ThemeManager.getInstance();
		
		// The theme's menu background, passed through ThemeManager.enableTiling.
		Drawable bg = ThemeManager.enableTiling(tm.getDrawable2(R.drawable.bg_browser_menu));
		
		setBackgroundDrawable(bg);
		
		Rect padding = new Rect();
		// Fills the rect with the drawable's own content insets, for example those of a
		// nine-patch.
		bg.getPadding(padding);
		
		// themes without their own padding get the default inner padding
		if (padding.top == 0 && padding.left == 0 && padding.bottom == 0 && padding.right == 0) {
			// If the dimension resolves to 8 px, this gives setPadding(0, 8, 0, 8), with the sides
			// left at zero. When the drawable has insets, setBackgroundDrawable has already
			// applied them as padding.
			int padding2 = activity.getResources().getDimensionPixelOffset(R.dimen.menu_default_inner_padding);
			setPadding(0, padding2, 0, padding2);
		}
		
		pressedBackground = tm.getDrawable2(R.drawable.bg_browser_menu_item_pressed);
		
		applyButtonTheme(tm);		
		applyTitleColor(tm);	
		applyIndicatorTheme(tm);
	}
	
	/**
	 * Marks the current page at once, so the new drawables show without waiting for a page change.
	 */
	private void applyIndicatorTheme(ThemeManager tm) {
		indicatorSelected = tm.getDrawable2(R.drawable.ic_browser_menu_indicator_selected);
		indicatorUnselected = tm.getDrawable2(R.drawable.ic_browser_menu_indicator_unselected);
				
		setPagerIndicator(pager.getCurrentItem());
	}
	
	private void applyTitleColor(ThemeManager tm) {
		// One themed color is applied to all twenty item titles.
		int color = tm.getColor2(R.color.cl_browser_menu_item_title_color);
		
		homepageItem.setTextColor(color);
		downloadItem.setTextColor(color);
		fullscreenItem.setTextColor(color);
		settingsItem.setTextColor(color);
		refreshItem.setTextColor(color);
		gestureItem.setTextColor(color);
		appCenterItem.setTextColor(color);
		exitItem.setTextColor(color);
		ndSwitchItem.setTextColor(color);
		uaItem.setTextColor(color);
		orientationItem.setTextColor(color);
		helpItem.setTextColor(color);
		findItem.setTextColor(color);
		screenshotItem.setTextColor(color);
		mobileItem.setTextColor(color);
		historyItem.setTextColor(color);
		checkUpgradeItem.setTextColor(color);
		copyItem.setTextColor(color);
		proItem.setTextColor(color);
		themeItem.setTextColor(color);
	}
	
	/**
	 * Fixed icons are set first. The state-dependent ones follow, then updateMenuItems picks among
	 * them.
	 */
	private void applyButtonTheme(ThemeManager tm) {
		setUnchangedButtons(tm);		
		applyIconTheme(tm);
	}
	
	/**
	 * Loads both icons of every two-state pair before updateMenuItems chooses by state. The pro
	 * icon is set from Browser.isProUnlocked, because otherwise it would only change when the
	 * listener fires.
	 */
	private void applyIconTheme(ThemeManager tm) {
		exitFullscreenIcon = tm.getDrawable2(R.drawable.ic_browser_menu_unfullscreen_nor);
		enterFullscreenIcon = tm.getDrawable2(R.drawable.ic_browser_menu_fullscreen_nor);
		
		refreshIcon = tm.getDrawable2(R.drawable.ic_browser_menu_refresh_nor);
		stopIcon = tm.getDrawable2(R.drawable.ic_browser_menu_stop_nor);
		
		copyDisabledIcon = tm.getDrawable2(R.drawable.ic_browser_menu_copy_dis);
		copyIcon = tm.getDrawable2(R.drawable.ic_browser_menu_copy_nor);
		
		nightModeIcon = tm.getDrawable2(R.drawable.ic_browser_menu_nightmode_nor);
		dayModeIcon = tm.getDrawable2(R.drawable.ic_browser_menu_daymode_nor);
		
		mobileIcon = tm.getDrawable2(R.drawable.ic_browser_menu_mobile_view_nor);
		webIcon = tm.getDrawable2(R.drawable.ic_browser_menu_web_view_nor);
				
		buyProIcon = tm.getDrawable2(R.drawable.ic_browser_menu_buypro_nor);
		proIcon = tm.getDrawable2(R.drawable.ic_browser_menu_pro_nor);
		
		updateMenuItems();
		
		onProStateChanged(Browser.isProUnlocked());
	}
	
	/**
	 * Icons for items whose image does not depend on state, set once per theme application.
	 * updateMenuItems later replaces the app center icon with a resource chosen by ad state.
	 */
	private void setUnchangedButtons(ThemeManager tm) {
		homeIcon = tm.getDrawable2(R.drawable.ic_browser_menu_home_nor);
		downloadIcon = tm.getDrawable2(R.drawable.ic_browser_menu_download_nor);
		settingsIcon = tm.getDrawable2(R.drawable.ic_browser_menu_setting_nor);
		appCenterIcon = tm.getDrawable2(R.drawable.ic_browser_menu_appcenter_nor);
		exitIcon = tm.getDrawable2(R.drawable.ic_browser_menu_exit_nor);

		uaIcon = tm.getDrawable2(R.drawable.ic_browser_menu_ua_nor);
		orientationIcon = tm.getDrawable2(R.drawable.ic_browser_menu_orientation_nor);
		helpIcon = tm.getDrawable2(R.drawable.ic_browser_menu_help_nor);
		findIcon = tm.getDrawable2(R.drawable.ic_browser_menu_find_nor);
		screenshotIcon = tm.getDrawable2(R.drawable.ic_browser_menu_screenshot_nor);
		historyIcon = tm.getDrawable2(R.drawable.ic_browser_menu_history_nor);
		checkUpgradeIcon = tm.getDrawable2(R.drawable.ic_browser_menu_check_upgrade_nor);
		gestureIcon = tm.getDrawable2(R.drawable.ic_browser_menu_gesture_nor);
		themeIcon = tm.getDrawable2(R.drawable.ic_browser_menu_theme_nor);
		
		homepageItem.setCompoundDrawablesWithIntrinsicBounds(null, homeIcon, null, null);
		downloadItem.setCompoundDrawablesWithIntrinsicBounds(null, downloadIcon, null, null);
		settingsItem.setCompoundDrawablesWithIntrinsicBounds(null, settingsIcon, null, null);
		appCenterItem.setCompoundDrawablesWithIntrinsicBounds(null, appCenterIcon, null, null);
		exitItem.setCompoundDrawablesWithIntrinsicBounds(null, exitIcon, null, null);
		uaItem.setCompoundDrawablesWithIntrinsicBounds(null, uaIcon, null, null);
		orientationItem.setCompoundDrawablesWithIntrinsicBounds(null, orientationIcon, null, null);
		helpItem.setCompoundDrawablesWithIntrinsicBounds(null, helpIcon, null, null);
		findItem.setCompoundDrawablesWithIntrinsicBounds(null, findIcon, null, null);
		screenshotItem.setCompoundDrawablesWithIntrinsicBounds(null, screenshotIcon, null, null);
		historyItem.setCompoundDrawablesWithIntrinsicBounds(null, historyIcon, null, null);
		checkUpgradeItem.setCompoundDrawablesWithIntrinsicBounds(null, checkUpgradeIcon, null, null);
		gestureItem.setCompoundDrawablesWithIntrinsicBounds(null, gestureIcon, null, null);
		themeItem.setCompoundDrawablesWithIntrinsicBounds(null, themeIcon, null, null);
	}
		
	/**
	 * Copy is turned off when a page starts loading and back on when it finishes, both through
	 * setCopyEnabled.
	 */
	public void onPageStarted(WebView view) {
		setCopyEnabled(false);
	}
	
	public void onPageFinished(WebView view) {
		setCopyEnabled(true);
	}
	
	/**
	 * The same item acts as reload or stop. onClick picks the action from activity.isLoading, not
	 * from this label.
	 */
	public void updateReloadButton(boolean networkLoading) {
		if (networkLoading) {
			refreshItem.setCompoundDrawablesWithIntrinsicBounds(null, stopIcon, null, null);
			refreshItem.setText(R.string.stop);
		} else {
			refreshItem.setCompoundDrawablesWithIntrinsicBounds(null, refreshIcon, null, null);
			refreshItem.setText(R.string.reload);
		}
	}
		
	/**
	 * activity.shouldDisableCopy overrides the request. When it returns true, setCopyEnabled(true)
	 * still disables the item and shows copyDisabledIcon.
	 */
	public void setCopyEnabled(boolean enabled) {
		if (activity.shouldDisableCopy()) {
			enabled = false;
		}		

		copyItem.setEnabled(enabled);
		
		if (enabled) {
			copyItem.setCompoundDrawablesWithIntrinsicBounds(null, copyIcon, null, null);
		} else {
			copyItem.setCompoundDrawablesWithIntrinsicBounds(null, copyDisabledIcon, null, null);
		}
	}
	
	/**
	 * Every click goes to onClick and every touch to highlightListener. onClick tells the items
	 * apart by identity against these fields.
	 */
	private void bindPage1Views(ViewGroup viewGroup) {
		homepageItem = (TextView) viewGroup.findViewById(R.id.menu_homepage);
		downloadItem = (TextView) viewGroup.findViewById(R.id.menu_dl);
		fullscreenItem = (TextView) viewGroup.findViewById(R.id.menu_fs);
		settingsItem = (TextView) viewGroup.findViewById(R.id.menu_settings);
		refreshItem = (TextView) viewGroup.findViewById(R.id.menu_refresh);
		gestureItem = (TextView) viewGroup.findViewById(R.id.menu_gesture);
		appCenterItem = (TextView) viewGroup.findViewById(R.id.menu_appcenter);
		exitItem = (TextView) viewGroup.findViewById(R.id.menu_exit);
	
		homepageItem.setOnClickListener(this);
		downloadItem.setOnClickListener(this);
		fullscreenItem.setOnClickListener(this);
		settingsItem.setOnClickListener(this);
		refreshItem.setOnClickListener(this);
		gestureItem.setOnClickListener(this);
		appCenterItem.setOnClickListener(this);
		exitItem.setOnClickListener(this);
		
		homepageItem.setOnTouchListener(highlightListener);
		downloadItem.setOnTouchListener(highlightListener);
		fullscreenItem.setOnTouchListener(highlightListener);
		settingsItem.setOnTouchListener(highlightListener);
		refreshItem.setOnTouchListener(highlightListener);
		gestureItem.setOnTouchListener(highlightListener);
		appCenterItem.setOnTouchListener(highlightListener);
		exitItem.setOnTouchListener(highlightListener);
	}
	
	/**
	 * Page two holds the night/day switch, user agent, orientation, theme, find, screenshot,
	 * mobile view and history items.
	 */
	private void bindPage2Views(ViewGroup viewGroup) {
		ndSwitchItem = (TextView) viewGroup.findViewById(R.id.menu_nd_switch);
		uaItem = (TextView) viewGroup.findViewById(R.id.menu_ua);
		orientationItem = (TextView) viewGroup.findViewById(R.id.menu_orientation);
		themeItem = (TextView) viewGroup.findViewById(R.id.menu_theme);
		findItem = (TextView) viewGroup.findViewById(R.id.menu_find);
		screenshotItem = (TextView) viewGroup.findViewById(R.id.menu_screenshot);
		mobileItem = (TextView) viewGroup.findViewById(R.id.menu_mobile);
		historyItem = (TextView) viewGroup.findViewById(R.id.menu_history);
		
		
		ndSwitchItem.setOnClickListener(this);
		uaItem.setOnClickListener(this);
		orientationItem.setOnClickListener(this);
		themeItem.setOnClickListener(this);		
		findItem.setOnClickListener(this);
		screenshotItem.setOnClickListener(this);
		mobileItem.setOnClickListener(this);
		historyItem.setOnClickListener(this);

		ndSwitchItem.setOnTouchListener(highlightListener);		
		uaItem.setOnTouchListener(highlightListener);
		orientationItem.setOnTouchListener(highlightListener);
		themeItem.setOnTouchListener(highlightListener);
		findItem.setOnTouchListener(highlightListener);
		screenshotItem.setOnTouchListener(highlightListener);
		mobileItem.setOnTouchListener(highlightListener);
		historyItem.setOnTouchListener(highlightListener);				
	}
	
	/**
	 * Page three holds the pro, upgrade check, copy and help items, wired the same way as the
	 * other pages.
	 */
	private void bindPage3Views(ViewGroup viewGroup) {
		proItem = (TextView) viewGroup.findViewById(R.id.menu_pro);
		checkUpgradeItem = (TextView) viewGroup.findViewById(R.id.menu_check_upgrade);
		copyItem = (TextView) viewGroup.findViewById(R.id.menu_copy);
		helpItem = (TextView) viewGroup.findViewById(R.id.menu_help);
		
		proItem.setOnClickListener(this);
		helpItem.setOnClickListener(this);
		checkUpgradeItem.setOnClickListener(this);
		copyItem.setOnClickListener(this);

		checkUpgradeItem.setOnTouchListener(highlightListener);
		copyItem.setOnTouchListener(highlightListener);
		proItem.setOnTouchListener(highlightListener);
		helpItem.setOnTouchListener(highlightListener);
	}
	
	/**
	 * Brings the toggle items in line with current state. It is called at the end of
	 * applyIconTheme and on every show, and it needs the icon pairs loaded first.
	 */
	public void updateMenuItems() {
		// In day mode the item offers night mode, with the night-mode icon and label.
		if (BrowserSettings.getInstance().isDayMode()) {
			ndSwitchItem.setCompoundDrawablesWithIntrinsicBounds(null, nightModeIcon, null, null);
			ndSwitchItem.setText(R.string.night_mode);
		} else {
			ndSwitchItem.setCompoundDrawablesWithIntrinsicBounds(null, dayModeIcon, null, null);
			ndSwitchItem.setText(R.string.day_mode);
		}
		
		// The label follows activity.isFullScreenShowing, while a click decides between entering
		// and exiting with isFullScreenEnabled.
		if (activity.isFullScreenShowing()) {
			fullscreenItem.setCompoundDrawablesWithIntrinsicBounds(null, exitFullscreenIcon, null, null);
			fullscreenItem.setText(R.string.un_fs);
		} else {
			fullscreenItem.setCompoundDrawablesWithIntrinsicBounds(null, enterFullscreenIcon, null, null);
			fullscreenItem.setText(R.string.fs);
		}
		
		String url = activity.getCurrentUrl();
		
		// A URL that isGwtUrl accepts offers web mode, which onClick maps back with toOriginalUrl.
		// Any other URL offers mobile mode.
		if (BrowserSettings.getInstance().isGwtUrl(url)) {
			mobileItem.setText(R.string.web_mode);
			mobileItem.setCompoundDrawablesWithIntrinsicBounds(null, webIcon, null, null);
		} else {
			mobileItem.setText(R.string.mobile_mode);
			mobileItem.setCompoundDrawablesWithIntrinsicBounds(null, mobileIcon, null, null);
		}
		
		// Picked by resource id rather than through ThemeManager. The variant with a new badge is
		// used while isSoloAdsDue is true.
		if (BrowserSettings.getInstance().isSoloAdsDue(activity)) {
			appCenterItem.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_browser_menu_appcenter_new_nor, 0, 0);
		} else {
			appCenterItem.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_browser_menu_appcenter_nor, 0, 0);
		}
		

		// Both calls read isLoading, so the two items agree. While a page is loading, the menu
		// shows the stop label and a disabled copy item.
		setCopyEnabled(!activity.isLoading());
		
		updateReloadButton(activity.isLoading());
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// Any drag of the pager clears the highlight, so an item does not stay pressed while its
		// page slides away.
		clearPressedView();
	}

	@Override
	public void onPageSelected(int position) {
		setPagerIndicator(position);
	}
	
	/**
	 * Positions outside 0 to 2 leave the indicators as they are; the adapter only has three pages.
	 */
	private void setPagerIndicator(int position) {
		switch (position) {
		case 0:
			indicator1.setImageDrawable(indicatorSelected);
			indicator2.setImageDrawable(indicatorUnselected);
			indicator3.setImageDrawable(indicatorUnselected);
			break;
			
		case 1:
			indicator2.setImageDrawable(indicatorSelected);
			indicator1.setImageDrawable(indicatorUnselected);
			indicator3.setImageDrawable(indicatorUnselected);
			break;
			
		case 2:
			indicator1.setImageDrawable(indicatorUnselected);
			indicator2.setImageDrawable(indicatorUnselected);
			indicator3.setImageDrawable(indicatorSelected);
			break;

		default:
			break;
		}
	}
	
	/**
	 * The dismiss listener runs after the view is already gone. The highlight is cleared so the
	 * menu reopens with no item pressed.
	 */
	public void hide() {
		setVisibility(View.GONE);
		
		if (dismissListener != null) {
			dismissListener.onDismiss();
		}
		
		clearPressedView();
	}
	
	/**
	 * Nothing happens while activity.menuBlocked is set. Items are refreshed on every show, so
	 * changes made while the menu was hidden appear.
	 */
	public void show() {	
		if (activity.menuBlocked) {
			return;
		}		
		
		setVisibility(View.VISIBLE);	
		
		updateMenuItems();
	}
	
	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}
	
	private void clearPressedView() {
		if (pressedView != null) {
			pressedView.setBackgroundResource(R.drawable.bg_browser_menu_item_nor);
			pressedView = null;
		}
	}
		
	public void setDismissListener(DismissListener listener) {
		dismissListener = listener;
	}

	/**
	 * hide runs before any item's action, so the menu closes even when a branch below does
	 * nothing, such as refresh with no current tab.
	 */
	@Override
	public void onClick(View v) {	
		hide();
		
		if (v == homepageItem) {
			activity.goHome();
			
		} else if (v == downloadItem) {
			activity.openDownloads((Uri) null);
			
		} else if (v == fullscreenItem) {
			if (activity.isFullScreenEnabled()) {
				activity.exitFullScreen(true);
			} else {
				activity.enterFullScreen(true);
			}
			
		} else if (v == settingsItem) {
			activity.openSettings(null, null);
			
		} else if (v == refreshItem) {
			if (activity.getCurrentTab() != null) {	
				if (activity.isLoading()) {
					activity.stopLoading();
				} else {
					activity.reload();
				}
			}
			
		} else if (v == copyItem) {
			activity.copyText(true);
			
		} else if (v == appCenterItem) {
			AppUtils.openAppCenter(activity, "menu");
			
		} else if (v == exitItem) {
			// When the exit prompt setting is on, a dialog appears; otherwise the activity exits
			// at once.
			if (BrowserSettings.getInstance().isPromptWhenExit()) {
				activity.showExitDialog();
			} else {
				activity.exit();
			}
			
		} else if (v == ndSwitchItem) {
			// Switches between day and night mode; updateMenuItems relabels this item on the next
			// show.
			activity.toggleNightMode(false);
			
		} else if (v == uaItem) {
			activity.openSettings("user_agent", null);
			
		} else if (v == orientationItem) {
			activity.openSettings("orientation", null);
			
		} else if (v == helpItem) {
			activity.showHelp(0);
			
		} else if (v == findItem) {
			activity.showFindDialog();
			
		} else if (v == screenshotItem) {
			activity.takeScreenshot();
			
		} else if (v == mobileItem) {
			// A URL that is not converted is rewritten by toGwtUrl and loaded only when it is
			// non-null and matches URL_PATTERN. A converted URL is mapped back by toOriginalUrl,
			// any load in progress is stopped, and the result is loaded if it is non-null.
			String url = activity.getCurrentUrl();
			
			Logger.e("gwt", "url = " + url);
			
			BrowserSettings setting = BrowserSettings.getInstance();

			if (!setting.isGwtUrl(url)) {
				String gwt = setting.toGwtUrl(url);
				
				Logger.e("gwt", "gwt = " + gwt);
				
				if (url != null && AppUtils.URL_PATTERN.matcher(url).matches()) {
					activity.loadUrl(activity.getCurrentTab(), gwt);
				}
			} else {
				if (url != null) {
					String org = setting.toOriginalUrl(url);
					
					Logger.e("gwt", "org = " + org);
					
					if (org != null) {
						if (activity.isLoading()) {
							activity.stopLoading();
						}
						
						activity.loadUrl(activity.getCurrentTab(), org);
					}
				}
			}
		} else if (v == historyItem) {
			activity.openHistory();
		} else if (v == checkUpgradeItem) {
			Analytics.checkUpgrade(activity);
		} else if (v == gestureItem) {
			Intent intent = new Intent(activity, GestureActivity.class);
			activity.startActivity(intent);
		} else if (v == proItem) {
			Browser.startBuyProActivity(activity, "pro_from_menu");
		} else if (v == themeItem) {
			activity.openThemes();
		}
	}
	
	/**
	 * Serves the three prebuilt pages by position, with a fixed count of three.
	 */
	private class MenuPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page view is its own key, because instantiateItem returns the page itself.
			return arg0 == ((View) arg1);
		}
		
		@Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        Object result = null;
	        switch( position ) {
	        case 0:
	            container.addView( page1 );
	            result = page1;
	            break;
	        case 1:
	            container.addView( page2 );
	            result = page2;
	            break;
	        case 2:
	            container.addView( page3 );
	            result = page3;
	            break;
	        default:
	            result = super.instantiateItem(container, position);
	        }
	        return result;
	    }
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Mirrors instantiateItem by position. A page must be detached before it can be added
			// again, since Android refuses to add a view that already has a parent.
			switch (position) {
			case 0:
				container.removeView(page1);
				break;
				
			case 1:
				container.removeView(page2);
				break;
				
			case 2:
				container.removeView(page3);
				break;

			default:
				break;
			}
		}
		
	}

	/**
	 * Called by Browser through the listener and also by applyIconTheme. The null check covers a
	 * call made before bindPage3Views has run.
	 */
	@Override
	public void onProStateChanged(boolean proUnlocked) {
		if (proItem != null) {
			if (proUnlocked) {
				proItem.setCompoundDrawablesWithIntrinsicBounds(null, proIcon, null, null);
			} else {
				proItem.setCompoundDrawablesWithIntrinsicBounds(null, buyProIcon, null, null);
			}
		}
		
	}
}
