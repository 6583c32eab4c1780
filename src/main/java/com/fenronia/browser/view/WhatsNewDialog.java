/*
 * Shows release notes from the whatsnew.txt asset as HTML inside a PopupDialog, with a buy button
 * when Pro is not unlocked. resetState builds the DialogParams once, from the constructor: the
 * button set, icon, title and a WebView that fills the dialog. Links tapped in the notes go to the
 * browser's own tab or to an outside app, never loading inside the dialog.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenronia.browser.Browser;
import com.fenronia.browser.BrowserActivity;
import com.fenronia.browser.R;
import com.fenronia.browser.browser.BookmarkContract;
import com.fenronia.browser.util.Analytics;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.widget.DialogParams;
import com.fenronia.browser.widget.PopupDialog;

public class WhatsNewDialog extends PopupDialog {
    private BrowserActivity activity;
	public WhatsNewDialog(Context context) {
		super(context);
        activity = (BrowserActivity)context;
        // buyListener and closeListener are field initializers, which Java runs before the rest of
        // the constructor body, so both are set by the time resetState reads them.
        resetState();
	}
	
    private void resetState()
    {
        DialogParams dParams = new DialogParams();
        // Without Pro: buy on the left and cancel on the right; with Pro: a single OK on the left,
        // and the right button is left unset.
        if(!Browser.isProUnlocked()){
	        dParams.leftListener = buyListener;
	        dParams.leftEnabled = true;
	        dParams.leftText = activity.getString(R.string.buy);
	        
	        dParams.rightListener = closeListener;
	        dParams.rightEnabled = true;
	        dParams.rightText = activity.getString(R.string.cancel);
        } else{
	        dParams.leftListener = closeListener;
	        dParams.leftEnabled = true;
	        dParams.leftText = activity.getString(R.string.ok);
        }
        dParams.icon = activity.getResources().getDrawable(R.drawable.popup_dialog_information);
        dParams.title = activity.getString(R.string.whats_new);
        
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {  
            @Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// BookmarkContract handles special URLs; other links load in the current tab, or
            	// go to an outside app when AppUtils.shouldOpenExternally says so.
            	if (!BookmarkContract.handleSpecialUrl(activity, url)) {
            		if (!AppUtils.shouldOpenExternally(activity)) {
            			activity.loadUrlInTab(activity.getCurrentTab(), url);
            		}else {
            			AppUtils.openUri(activity, url);
        			}
            	}
                // Returning true for every URL keeps the notes page itself from navigating.
                return true;  
            }
        }); 
        // Loaded with loadDataWithBaseURL, so the asset is treated as HTML text in UTF-8 rather than as a
        // file URL.
        webView.loadDataWithBaseURL(null, AppUtils.readAssetText(activity, "whatsnew.txt"), "text/html", "utf-8", null);
        dParams.customView = webView;
        dParams.customWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        dParams.customHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        
        setParams(dParams);
    }
    
    private View.OnClickListener buyListener = new View.OnClickListener() {
	@Override
        public void onClick(View v) {
	    	dismiss();
            Analytics.logEvent(activity, "whatsnew_buy");
            String buyUri="market://details?id=com.fenronia.license.key";
            AppUtils.openUri(activity, buyUri);
        }
    };
    
    private View.OnClickListener closeListener = new View.OnClickListener() {
	@Override
        public void onClick(View v) {
	    	dismiss();
        }
    };
}
