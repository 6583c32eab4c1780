/*
 * Shows a fixed image in a popup over a BoatWebView at given coordinates and lets it move while
 * visible. The popup takes no touches or focus, so input passes to the web view beneath.
 */
package com.fenronia.browser.view;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

public class IconPopup {
	private PopupWindow popupWindow;
	private BoatWebView webView;
	private ImageView imageView;
	
	public IconPopup(BoatWebView webView, int ResId) {
		this.webView = webView;
		imageView = new ImageView(this.webView.getContext());
		imageView.setImageResource(ResId);
		
		popupWindow = new PopupWindow(imageView);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(false); 
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setClippingEnabled(true);
	}
	
	public void setWebView(BoatWebView webView) {
		this.webView = webView;
	}
	
	/**
	 * Ignored when already showing; updatePosition moves a visible icon.
	 */
	public void showAt(int x, int y) {
		if (!popupWindow.isShowing())
			popupWindow.showAtLocation(webView, 0, x, y);
	}

	public boolean isShowing(){
		return popupWindow != null ? popupWindow.isShowing() : false;
	}
	
	public void updatePosition(int x, int y)
	{
		// Only a showing popup moves; a hidden one keeps no position until showAt.
		if(popupWindow.isShowing()) {
			popupWindow.update(x, y, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}
	
	public void dismiss() {
		if (popupWindow.isShowing())
			popupWindow.dismiss();
	}
}
