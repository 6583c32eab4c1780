/*
 * Builds a popup of copy, share, search and cancel buttons shown over a BoatWebView. A click on a
 * visible button becomes a numeric code passed to the web view's endSelection, or to
 * endLegacySelection when AppUtils.useTextSelectionMenu is false, and then the popup hides itself.
 * The web view is both the anchor for showAt and the receiver of the codes, and setWebView
 * replaces it for both.
 */
package com.fenronia.browser.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.fenronia.browser.R;
import com.fenronia.browser.util.AppUtils;

public class FloatingMenu {
	private PopupWindow popupWindow;
	private View contentView;
	private Button copyButton;
	private Button cancelButton;
	private Button searchButton;
	private Button shareButton;
	private BoatWebView webView;

	/**
	 * Codes by button: cancel 0, copy 1, share 2, search 3; an id that matches none of them only
	 * hides the menu.
	 */
	private void handleMenuClick(View v) {
		//根据不同的id分别处理点击事件
		switch (v.getId()) {
		case R.id.floating_menu_copy:
			if (AppUtils.useTextSelectionMenu()) {
				webView.endSelection(1);
			}else {
				webView.endLegacySelection(1);
			}
			break;
		case R.id.floating_menu_search:
			if (AppUtils.useTextSelectionMenu()) {
				webView.endSelection(3);
			}else {
				webView.endLegacySelection(3);
			}
			break;
		case R.id.floating_menu_share:
			if (AppUtils.useTextSelectionMenu()) {
				webView.endSelection(2);
			}else {
				webView.endLegacySelection(2);
			}
			break;
		case R.id.floating_menu_cancel:
			if (AppUtils.useTextSelectionMenu()) {
				webView.endSelection(0);
			}else {
				webView.endLegacySelection(0);
			}
			break;
		default:
			break;
		}
		
		hide();
	}

	public FloatingMenu(BoatWebView webView) {
		this.webView = webView;

		LayoutInflater inflater = (LayoutInflater) webView.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.webview_floating_menu, null);

		View.OnClickListener l = new View.OnClickListener() {

			public void onClick(View v) {
				// Clicks from hidden buttons are ignored, so a button that has been hidden cannot
				// end the selection.
				if (v != null && v.getVisibility() == View.VISIBLE) {
					onMenuButtonClick(v);
				}
			}
		};

		copyButton = (Button) contentView.findViewById(R.id.floating_menu_copy);
		copyButton.setOnClickListener(l);
		cancelButton = (Button) contentView.findViewById(R.id.floating_menu_cancel);
		cancelButton.setOnClickListener(l);
		searchButton = (Button) contentView.findViewById(R.id.floating_menu_search);
		searchButton.setOnClickListener(l);
		shareButton = (Button) contentView.findViewById(R.id.floating_menu_share);
		shareButton.setOnClickListener(l);

		popupWindow = new PopupWindow(contentView);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		// The popup is not focusable, so keyboard focus stays with the web view while the menu is
		// up.
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setClippingEnabled(true);
	}


	private void onMenuButtonClick(View v) {
		handleMenuClick(v);
	}

	/**
	 * Does nothing if the menu is already showing, so moving it needs hide first; gravity 0 places
	 * its top-left corner at x, y.
	 */
	public void showAt(int x, int y) {
		if (!popupWindow.isShowing()) {
			popupWindow.showAtLocation(webView, 0, x, y);
		}
	}

	
	public void hide() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public void setBackgroundResource(int resid) {
		// A resource id of 0 is ignored and the current background stays.
		if (resid != 0) {
			contentView.setBackgroundResource(resid);
		}
	}
	
	public void setWebView(BoatWebView webView) {
		this.webView = webView;
	}
}
