/*
 * Bottom browser toolbar with two layouts: a main state for page navigation and a subwindow state
 * shown with the tab list, which holds new-tab and done. navEnabled records which state is meant
 * to be shown and decides which buttons act. inAction blocks repeated tab-list and new-tab actions
 * until switchState clears it, either directly or when the fade animation ends. The background
 * drawable depends on orientation, navEnabled and the activity's auto-show setting, and the icons
 * are reloaded from ThemeManager.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserConfig;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.browser.Tab;
import com.fenronia.browser.theme.ThemeManager;

public class Toolbar extends LinearLayout {

	private LinearLayout mainState;
	private LinearLayout subwindowState;

	private ImageView backButton, forwardButton;
	private ImageView shareButton;
	private ImageView bookmarksButton;
	private ImageView menuButton;
	private TabImageView tabsButton;
	private ImageView newTabButton;
	private ImageView doneButton;

	private BrowserActivity activity;
	/**
	 * Set when a tab-list show or hide or a new-tab action starts and cleared only in switchState;
	 * while it is true, openTabList, finishDone and openNewTab do nothing.
	 */
	private boolean inAction = false;
	private View.OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			WebView webV = activity.getCurrentWebView ();

			switch (v.getId()) {
			case R.id.done:
				finishDone();
				break;
			case R.id.add_new_tab:				
				openNewTab ();
				break;
			case R.id.backward:
				// Back and forward act only in the main state and only when there is a current web
				// view.
				if (navEnabled && webV != null) {
					webV.goBack();
				}
				break;
			case R.id.forward:
				if (navEnabled && webV != null) {
					webV.goForward();
				}
				break;
			case R.id.share_page:
				if(navEnabled)
					activity.sharePage();
				break;
			case R.id.bookmarks:
				if(navEnabled)
					activity.showBookmarks();
				break;
			case R.id.tabs:
				openTabList();
				break;
			case R.id.menu:
				if(activity.isMenuShowing()){
					activity.hideMenu(true);
				}else{
					activity.showMenu(true);
				}
				break;
			}
		}
	};

	private AlphaAnimation navAnimation;

	/**
	 * A tab that the new-tab action should switch to instead of opening a blank tab; it is cleared
	 * after use, and while it is set the tab-limit check is skipped.
	 */
	private Tab pendingTab = null;

	private boolean navEnabled = true;
	public Toolbar(Context context) {
		super(context);
		bindActivity(context);
	}

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		bindActivity(context);
	}

	private void bindActivity(Context context) {
		activity = (BrowserActivity) context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mainState = (LinearLayout) findViewById(R.id.main_state);
		subwindowState = (LinearLayout) findViewById(R.id.subwindow_state);

		backButton = (ImageView) findViewById(R.id.backward);
		forwardButton = (ImageView) findViewById(R.id.forward);
		shareButton = (ImageView) findViewById(R.id.share_page);
		bookmarksButton = (ImageView) findViewById(R.id.bookmarks);
		menuButton = (ImageView) findViewById(R.id.menu);
		tabsButton = (TabImageView) findViewById(R.id.tabs);
		newTabButton = (ImageView) findViewById(R.id.add_new_tab);
		doneButton = (ImageView) findViewById(R.id.done);


		backButton.setOnClickListener(clickListener);
		forwardButton.setOnClickListener(clickListener);
		shareButton.setOnClickListener(clickListener);
		bookmarksButton.setOnClickListener(clickListener);
		menuButton.setOnClickListener(clickListener);
		tabsButton.setOnClickListener(clickListener);
		newTabButton.setOnClickListener(clickListener);
		doneButton.setOnClickListener(clickListener);
		updateIcons();
	}

	public void updateBackground(boolean reSize,boolean autoShow) {

		ThemeManager tm = ThemeManager.getInstance();
		Drawable toolbarBg = tm.getDrawable(getBgResId());
		toolbarBg = ThemeManager.adjustDrawable(toolbarBg);
		setBackgroundDrawable(toolbarBg);
		// When resizing, the layout params are replaced with match-parent width (-1) and a height
		// equal to the background's intrinsic height.
		if(reSize){
			setLayoutParams(new LinearLayout.LayoutParams(-1, toolbarBg.getIntrinsicHeight()));
		}
	}

	private int getBgResId(){
		int res = R.drawable.bg_browser_toolbar_land;
		boolean landscape = activity.isLandscape();
		boolean autoShow = activity.isToolbarAutoShow();
		// In either orientation, the webview variant is used only when navigation is enabled and
		// auto-show is off; otherwise the plain variant for that orientation is used.
		if(landscape){
			if(!navEnabled||autoShow){
				res = R.drawable.bg_browser_toolbar_land;
			}else{
				res = R.drawable.bg_browser_toolbar_webview_land;
			}
		}else{
			if(!navEnabled){
				res = R.drawable.bg_browser_toolbar;
			}else{
				if(autoShow){
					res = R.drawable.bg_browser_toolbar;
				}else{
					res = R.drawable.bg_browser_toolbar_webview;
				}
			}
		}
		return res;
	}

	public int getToolbarHeight() {
		// Height is 0 before layout, so it falls back to the background's intrinsic height, or 0
		// if there is no background.
		return getHeight() == 0 ? (getBackground() != null ? getBackground().getIntrinsicHeight(): 0 ) : getHeight();
	}

	public void updateIcons() {
		updateBackground(true, activity.isToolbarAutoShow());
		ThemeManager tm = ThemeManager.getInstance();

		//Load Drawables
		Drawable backDrawable = tm.getDrawable(R.drawable.ic_browser_toolbar_bw);
		Drawable forwardDrawable = tm.getDrawable(R.drawable.ic_browser_toolbar_fw);
		Drawable shareDrawable = tm.getDrawable(R.drawable.ic_browser_toolbar_share);
		Drawable bookmarksDrawable = tm.getDrawable(R.drawable.ic_browser_toolbar_bookmark);
		Drawable menuDrawable = tm.getDrawable(R.drawable.ic_browser_toolbar_menu);
		Drawable tabsDrawable = tm.getDrawable(R.drawable.ic_browser_toolbar_tabs);
		Drawable newTabDrawable = tm.getDrawable(R.drawable.ic_browser_toolbar_newpage);
		Drawable doneDrawable = tm.getDrawable(R.drawable.ic_browser_toolbar_back);

		//Set ScaleType
		backButton.setScaleType(ThemeManager.getScaleType(backDrawable));
		forwardButton.setScaleType(ThemeManager.getScaleType(forwardDrawable));
		shareButton.setScaleType(ThemeManager.getScaleType(shareDrawable));
		bookmarksButton.setScaleType(ThemeManager.getScaleType(bookmarksDrawable));
		menuButton.setScaleType(ThemeManager.getScaleType(menuDrawable));
		tabsButton.setScaleType(ThemeManager.getScaleType(tabsDrawable));
		newTabButton.setScaleType(ThemeManager.getScaleType(newTabDrawable));
		doneButton.setScaleType(ThemeManager.getScaleType(doneDrawable));

		//Set Drawables
		backButton.setImageDrawable(backDrawable);
		forwardButton.setImageDrawable(forwardDrawable);
		shareButton.setImageDrawable(shareDrawable);
		bookmarksButton.setImageDrawable(bookmarksDrawable);
		menuButton.setImageDrawable(menuDrawable);
		tabsButton.setImageDrawable(tabsDrawable);
		newTabButton.setImageDrawable(newTabDrawable);
		doneButton.setImageDrawable(doneDrawable);		
	}

	private void openNewTab () {
		// Acts only in the subwindow state. If there is no pending tab and the tab limit is
		// reached, it shows the limit prompt when BrowserConfig.edition is 8 and the feature is
		// enabled, and a message otherwise.
		if(navEnabled)return;
		if (pendingTab == null && !activity.getTabControl().canAddTab()){
			if(BrowserConfig.edition == 8
					&& BrowserSettings.getInstance().isFeatureEnabled(activity)){
				activity.showTabLimitPrompt ();
			} else {
				activity.showMessage (R.string.too_many_windows_dialog_message, 1);
			}			
		} else if(!inAction&&!activity.isTabAnimating()&&activity.isTabListShowing()){
			setInAction(true);
			if(pendingTab != null){
				activity.switchToTab (pendingTab, true);
			}else{
				activity.openTab((String)null);
			}					
			pendingTab = null;
		}
	}

	private void openTabList() {
		// Shows the tab list only from the main state, and hides the menu without animation.
		if(navEnabled&&!inAction&&!activity.isTabListShowing()){
			setInAction(true);		
			activity.showTabList();
			activity.hideMenu(false);
		}
	}

	private void finishDone() {
		// Hides the tab list only from the subwindow state while it is showing.
		if(!navEnabled&&!inAction&&activity.isTabListShowing()){
			setInAction(true);		
			activity.hideTabList ();
		}
	}

	public void updateNavigation(WebView webV) {
		updateButtons(webV);
		// Unlike refreshNavigation, this also calls onSwitched(false).
		onSwitched(false);
	}

	public void refreshNavigation(WebView webV) {
		updateButtons(webV);
	}

	public void updateButtons (WebView webV) {
		// With no web view, both arrows are disabled.
		if ( webV == null ) {
			backButton.setEnabled( false );
			forwardButton.setEnabled( false );
		} else {
			backButton.setEnabled( webV.canGoBack() );
			forwardButton.setEnabled( webV.canGoForward() );
		}
	}

	public void onSwitched(boolean emptyTab) {

	}

	public void setTabLevel(int value) {
		// The tabs button adds one to this value before drawing it.
		tabsButton.setIndex(value);
	}

	public void onReset() {
	}

	public void triggerDone() {
		finishDone();
	}

	public void refreshLayout() {
		updateBackground(true, activity.isToolbarAutoShow());
	}

	public void setInAction(boolean enable) {
		synchronized(this){
			inAction = enable;
		}
	}

	public void triggerTabs() {
		openTabList();
	}

	public void setPendingTab(Tab tab) {
		// Tries to open the tab right away; if openNewTab's conditions fail, the tab stays pending
		// until the next new-tab click.
		pendingTab = tab;
		openNewTab();
	}

	public void setNavigationVisible(boolean enable,boolean animate,final boolean autoShow) {
		navEnabled = enable;
		// The animation and its listener are created only once, so the autoShow that switchState
		// receives after a fade is the value from the first animated call.
		if(animate&&navAnimation==null){
			navAnimation = new AlphaAnimation(1.0f,0);
			navAnimation.setDuration(200);
			navAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}
				@Override
				public void onAnimationRepeat(Animation animation) {

				}
				@Override
				public void onAnimationEnd(Animation animation) {
					switchState(autoShow);
				}
			});
		}

		// Fades out whichever layout is visible: enabling fades the subwindow layout and disabling
		// fades the main one; the visibility swap itself happens when the animation ends.
		if(animate){
			if(enable){
				subwindowState.startAnimation(navAnimation);
			}else{
				mainState.startAnimation(navAnimation);
			}
		}else{
			switchState(autoShow);
		}
	}

	/**
	 * Toggles based on which layout is visible now, not on navEnabled, so each call must match a
	 * real change of state; it also clears inAction and updates the background without resizing.
	 */
	private void switchState(boolean autoShow) {
		setInAction(false);
		if(subwindowState.getVisibility() == View.VISIBLE){				
			subwindowState.setVisibility(View.GONE);
			mainState.setVisibility(View.VISIBLE);
		}else{								
			mainState.setVisibility(View.GONE);
			subwindowState.setVisibility(View.VISIBLE);
			onReset();
		}
		updateBackground(false, autoShow);
	}

	public boolean isNavigationEnabled() {
		return navEnabled;
	}

}
