/*
 * Gives the page in the current tab a bottom panel of actions: sharing, a bookmark, a shortcut,
 * the homepage preference, a floating tab and saving the page. One click listener serves every
 * button. It closes the dialog, then loadPageInfo reads the URL and title from the web view passed
 * to setWebView, or uses the home marker when the home view is showing. The result goes to
 * BrowserActivity, BookmarkContract or AppUtils. The context must be a BrowserActivity.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.util.UrlUtils;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.widget.BrowserDialog;

public class CurrentPageDialog extends BrowserDialog {
	private BrowserActivity activity;
	private WebView webView;
	private Button shareButton;
	private Button addBookmarkButton;
	private Button addShortcutButton;
	private Button setHomepageButton;
	private Button floatingTabButton;
	private Button saveToSdButton;
	/**
	 * Set by loadPageInfo on each click and read by the listener right after, so they hold the
	 * last page asked about.
	 */
	String url = null;
	String title = null;

	public CurrentPageDialog(Context context) {
		super(context, R.style.DlgPromptYesNoTheme);

		// The cast happens at construction, so a context that is not a BrowserActivity fails here
		// and not at click time.
		this.activity = (BrowserActivity) context;
	}

	/**
	 * Must be called before a click on a web page; with no web view, loadPageInfo fails and the
	 * click does nothing unless the home view is showing.
	 */
	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
        // Pins the dialog to the bottom edge across the full width; the layout call after
        // setContentView makes the width match the parent (-1) and the height wrap its content
        // (-2).
        window.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM);  
		setContentView(R.layout.dlg_current_page);
		window.setLayout(-1, -2);

		setCanceledOnTouchOutside(true);

        View.OnClickListener l = new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog closes before the page info is read, so a click that finds no URL
                // still dismisses it, silently.
                dismiss();
                if(!loadPageInfo()){
                	return ;
                }
                // Only the floating tab action is available on the home page
                if ("boat://home".equals(url) && v.getId() != R.id.floating_tab) {
                    activity.showToast(R.string.home_action_tips, Toast.LENGTH_LONG);
                    return ;
                }
                switch (v.getId()) {
		                case R.id.share:
		                	BookmarkContract.sharePage(activity, url, title, activity.getText(R.string.choosertitle_sharevia).toString());
		                	break;
	                case R.id.add_to_bk:
	                	BookmarkContract.addBookmark(activity, title, url);
	                	break;
	                case R.id.add_shortcut:
	                	AppUtils.createShortcut(activity, url, title, null, null);
	                	break;
                case R.id.set_homepage:
                    activity.savePreference("homepage", url);
                    break;
                case R.id.floating_tab:
                    // On first use this clears the new-feature flag and redraws the button with
                    // only its left icon, dropping the badge that onCreate put on the right.
                    if(BrowserSettings.getInstance().isShowFloatingTabNew(activity)) {
                        BrowserSettings.getInstance().hideFloatingTabNew(activity);
                        Drawable[] ds = null;
                        ds = floatingTabButton.getCompoundDrawables();
                        floatingTabButton.setCompoundDrawablesWithIntrinsicBounds(ds[0], null, null, null);
                    }
                    activity.openFloatingTab();
                    break;
	            case R.id.save_to_sd:
	                activity.savePageToSd(title, url);
	                break;
                default:
                    break;
                }
            }
		};
		
		shareButton = (Button) findViewById(R.id.share);
		addBookmarkButton = (Button) findViewById(R.id.add_to_bk);
		addShortcutButton = (Button) findViewById(R.id.add_shortcut);
        setHomepageButton = (Button) findViewById(R.id.set_homepage);
        floatingTabButton = (Button) findViewById(R.id.floating_tab);
        // While the flag is set, the badge goes on as the right compound drawable and the left
        // icon stays as it was.
        if(BrowserSettings.getInstance().isShowFloatingTabNew(activity)) {
            Drawable orignal = floatingTabButton.getCompoundDrawables()[0];
            Drawable right = activity.getResources().getDrawable(R.drawable.ic_browser_sharepanel_new);
            floatingTabButton.setCompoundDrawablesWithIntrinsicBounds(orignal, null, right, null);
        }
        saveToSdButton = (Button) findViewById(R.id.save_to_sd);
		
		shareButton.setOnClickListener(l);
		addBookmarkButton.setOnClickListener(l);
		addShortcutButton.setOnClickListener(l);
        setHomepageButton.setOnClickListener(l);
        floatingTabButton.setOnClickListener(l);
        saveToSdButton.setOnClickListener(l);
		applyTheme();
	}
	
    @Override
    public void applyTheme()
    {
        super.applyTheme();
    }
	private boolean loadPageInfo() {
		// The home page is a view of its own, with no web view to ask.
		if (activity.isHomeShowing()) {
			url = "boat://home";
			return true;
		}
		if(webView!=null){
			url = webView.getUrl();
			title = webView.getTitle();
			// WebView gives a null URL before anything has loaded; a null or empty URL stops the
			// action.
			if (url == null || url.length() == 0) {
				return false;
			}
			// Home URLs from the web view map to the same marker as the home view, so the
			// listener's home-page guard covers both cases.
			if (UrlUtils.isHomeUrl(url)) {
				url = "boat://home";
			}
			if (title == null) {
				title =  activity.getString(R.string.gallery_default_title);
			}
			return true;
		}
		return false;
	}
	
}
