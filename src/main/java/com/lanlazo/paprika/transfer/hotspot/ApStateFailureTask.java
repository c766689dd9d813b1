/*
 * Runnable that calls setWifiApEnabled with true and the start callback's config on the apManager
 * of the given monitor thread.
 */
package com.lanlazo.paprika.transfer.hotspot;

import com.lanlazo.paprika.transfer.net.wifi.WifiApManager;
import com.lanlazo.paprika.transfer.net.wifi.WifiApManager.StartCallback;

public class ApStateFailureTask implements Runnable {
	public final StartCallback settings;
	public final WifiApManager.ApMonitorThread controller;

	public ApStateFailureTask(StartCallback settings, WifiApManager.ApMonitorThread controller) {
		this.settings = settings;
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.apManager.setWifiApEnabled(settings.config, true);
	}
}
