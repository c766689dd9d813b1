package com.lanlazo.paprika.transfer.hotspot;

import com.lanlazo.paprika.transfer.net.wifi.WifiApManager;
import com.lanlazo.paprika.transfer.net.wifi.WifiApManager.WifiApSettings;

public class ApStateFailureTask implements Runnable {
	public final WifiApSettings settings;
	public final WifiApManager.ApMonitorThread controller;

	public ApStateFailureTask(WifiApSettings settings, WifiApManager.ApMonitorThread controller) {
		this.settings = settings;
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.apManager.setWifiApEnabled(settings.config, true);
	}
}
