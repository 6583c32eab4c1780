package com.jalvedex.cross.promotion;

import org.json.JSONObject;

/**
 * 门户广告点击回调
 * 
 */
public interface CrossPromotion$ClickDelegate {
	/**
	 * @param value
	 *            点击数据回调值
	 */
	void click(JSONObject value);

}
