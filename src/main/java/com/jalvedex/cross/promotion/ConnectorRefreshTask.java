/*
 * Timer task that calls Connector.refresh on every scheduled run.
 */
package com.jalvedex.cross.promotion;

import com.jalvedex.cross.utils.Connector;

import java.util.TimerTask;

final class ConnectorRefreshTask extends TimerTask {

	@Override
	public void run() {
		Connector.refresh();
	}
}
