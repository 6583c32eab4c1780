package com.jalvedex.cross.promotion;

/**
 * 去服务器获取广告的委托回调，仅供Connector使用，开发者不需要关注回调的实现
 * 
 */
public interface CrossPromotion$ConnectedDelegate {
	/**
	 * 
	 * @param result
	 *            请求广告是否成功
	 */
	void finished(boolean result);
}
