/*
 * Main browser bottom bar with a primary and a secondary row of buttons, all wired to one shared
 * click listener. updateForPage and updateBackForward mirror a WebView's history, and
 * updateTabButton asks the activity whether a new tab may be opened. switchBar swaps the two rows
 * either at once or by fading out the row being hidden. openTab, clickMenu and clickTabImage
 * simulate clicks, so those actions go through the same listener as user taps.
 */
package com.fenronia.browser;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Main bottom bar.
 */
public class DFBottomBarMain extends LinearLayout {
	/**
	 * Taken from the constructor's context, which must be a BrowserActivity.
	 */
	BrowserActivity activity;
	
	/** If currently is switching state. */
	boolean busy = false;
	/** Next Tab which is to open. */
	Tab pendingTab;
	String pendingUrl;
	/** Fade-out animation of the bars. */
	private AlphaAnimation fadeOutAnimation;
	
	private View.OnClickListener clickListener;
	/**
	 * Set as soon as switchBar is called, before any fade-out has finished.
	 */
	boolean primaryShown;
	
	private Button menuButton;
	private Button openTabButton;
	private ImageView backButton;
	private ImageView forwardButton;
	private ImageView reloadButton;
	private ImageView bookmarksButton;
	private DFTabImageView tabButton;
	
	private LinearLayout secondaryBar;
	private LinearLayout primaryBar;

	public DFBottomBarMain(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = (BrowserActivity) context;
        // A single listener instance is attached to all seven buttons in onFinishInflate.
        clickListener = new BottomBarMainClickListener(this);
        pendingUrl = null;
        pendingTab = null;
        primaryShown = true;
    }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		primaryBar = (LinearLayout) findViewById(R.id.primarybar);
		secondaryBar = (LinearLayout) findViewById(R.id.secondarybar);

        backButton = (ImageView) findViewById(R.id.back);
        forwardButton = (ImageView) findViewById(R.id.forward);
        reloadButton = (ImageView) findViewById(R.id.reload);
        bookmarksButton = (ImageView) findViewById(R.id.bookmarks);
        tabButton = (DFTabImageView) findViewById(R.id.tabview);
        openTabButton = (Button) findViewById(R.id.opentab);
        menuButton = (Button) findViewById(R.id.openmenu);

        backButton.setOnClickListener(clickListener);
        forwardButton.setOnClickListener(clickListener);
        reloadButton.setOnClickListener(clickListener);
        bookmarksButton.setOnClickListener(clickListener);
        tabButton.setOnClickListener(clickListener);
        openTabButton.setOnClickListener(clickListener);
        menuButton.setOnClickListener(clickListener);
                
        // Runs after the buttons are looked up, because it sets their minimum heights.
        updateHeights();
        
        applyBackground();
	}

	/*
	 * Apply background to main bottom bar.
	 */
	public final void applyBackground() {
		int id = BrowserUtils.resolveResource(activity, 2130837531);
		setBackgroundResource(id);
	}
	
	/*
	 * Update the enable status of back/forward buttons and reload button 
	 * for new page.
	 */
	public final void updateForPage(WebView webView) {
		updateBackForward(webView);
		// A new page starts with reload disabled until setReloadEnabled(true) is called.
		setReloadEnabled(false);
	}
	
	/*
	 * Update the enable status of back/forward buttons.
	 */
	public final void updateNavigation(WebView webView) {
		updateBackForward(webView);
	}

	/*
	 * Update the enable status of back/forward buttons.
	 */
	public final void updateBackForward(WebView webView) {
		// With no WebView, both history buttons are disabled.
		if (webView == null) {
			backButton.setEnabled(false);
	        forwardButton.setEnabled(false);
		}
		else {
	        backButton.setEnabled(webView.canGoBack());
	        forwardButton.setEnabled(webView.canGoForward());
		}
	}

	/*
	 * Set reload button enabled.
	 */
	public final void setReloadEnabled(boolean enabled) {
		reloadButton.setEnabled(enabled);
	}

	/*
	 * Set the index of tab image view.
	 */
	public final void setTabIndex(int index) {
		tabButton.setIndex(index);
	}
	
	/*
	 * Update if open tab button is enabled.
	 */
	public final void updateTabButton() {
		if (activity.canOpenNewTab()) {
			openTabButton.setEnabled(true);
		}
		else {
			openTabButton.setEnabled(false);
		}
	}
	
	public final void clickMenu() {
		menuButton.performClick();
	}

	/*
	 * Apply minHeight to open tab and menu buttons.
	 */
	public final void updateHeights() {
        Resources res = activity.getResources();
        // The dimension is resolved to pixels and applied to both buttons, so they share one
        // minimum height.
        int h = res.getDimensionPixelSize(2131230721);
        openTabButton.setMinHeight(h);
        menuButton.setMinHeight(h);
	}
			
	/*
	 * Set busy.
	 */
	public synchronized final void setBusy(boolean busy) {
		// Synchronized so that writes to busy are serialized; toggleBars clears the flag through
		// this setter.
		this.busy = busy;
	}
	
	public final void clickTabImage() {
		tabButton.performClick();
	}
	
	/*
	 * Open the specified tab.
	 */
	public final void openTab(Tab tab) {
		// The tab is stored before the simulated click, so pendingTab is already set when the
		// shared listener handles the click.
		pendingTab = tab;
		openTabButton.performClick();
	}
	
	/*
	 * Switch primary bar and the other.
	 */
	final void switchBar(boolean showPrimary, boolean withAnimation) {
		primaryShown = showPrimary;
		
        // The fade-out is built on its first animated use and reused by later calls.
        if (withAnimation && fadeOutAnimation == null) {
            fadeOutAnimation = new AlphaAnimation(1f, 0f);
            fadeOutAnimation.setDuration(200);
            fadeOutAnimation.setAnimationListener(
            	new BottomBarMainAnimationListener(this));
        }

        if (withAnimation) {
            if (showPrimary) {
            	// The row being hidden fades out: the secondary row when showing the primary one,
            	// and the primary row otherwise.
            	secondaryBar.startAnimation(fadeOutAnimation);
            }
            else {
            	primaryBar.startAnimation(fadeOutAnimation);
            }
        } 
        else {
            toggleBars();
        }
	}
	
	/*
	 * Toggle bars.
	 */
	final void toggleBars() {
		setBusy(false);
        // Flips whichever row is visible without reading primaryShown, so it assumes the requested
        // row is currently hidden.
        if (secondaryBar.getVisibility() == View.VISIBLE) {
            secondaryBar.setVisibility(View.GONE);
            primaryBar.setVisibility(View.VISIBLE);
        } else {
            primaryBar.setVisibility(View.GONE);
            secondaryBar.setVisibility(View.VISIBLE);
            // The open-tab button's enabled state is refreshed each time the secondary row is
            // shown.
            updateTabButton();
        }
    }

	/*
	 * Return if primary bar is shown.
	 */
	final boolean isPrimaryShown() {
		return primaryShown;
	}
}
