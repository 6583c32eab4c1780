package com.jalvedex.cross.promotion;

/**
 * 门户关闭委托
 * 
 */
public interface CrossPromotion$CloseDelegate {
	/**
	 * 门户关闭时，会通过回调形式通知开发者，开发者可以选择性的弹出其它的广告
	 */
	void closed();
}
