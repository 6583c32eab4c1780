package com.jalvedex.cross.promotion;

/**
 * "更多大作"返回notify
 * 
 */
public interface CrossPromotion$PanelFinishedDelegate {
	/**
	 * Called back when the panel returns.
	 */
	void finished(boolean result);
}
