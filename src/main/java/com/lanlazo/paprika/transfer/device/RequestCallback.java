/*
 * Gathers the device's network details into a request payload and serializes them as JSON.
 * collectNetworkInfo reads the active network from the connectivity service and lists the IPv4
 * addresses of local interfaces. On Wi-Fi it also adds the BSSID and the Wi-Fi address. It then
 * sets the port from HttpTransferServer.findFreePort. toJSON writes these fields after the
 * inherited os_type.
 */
package com.lanlazo.paprika.transfer.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanlazo.paprika.transfer.http.HttpTransferServer;
import com.lanlazo.paprika.transfer.net.NetworkUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestCallback extends RequestParam {

	public String networkType;
	public String bssid;
	public String[] deviceIps;
	/**
	 * This default survives only when collectNetworkInfo returns early; otherwise it is replaced
	 * by the port from findFreePort.
	 */
	public int listenPort = 8080;

	public static RequestCallback collectNetworkInfo(Context mContext) {
		RequestCallback res = new RequestCallback();

		ConnectivityManager conMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service or no active network, the result keeps only os_type and
		// port 8080, with networkType, bssid and deviceIps left null.
		if(conMgr == null) return res;

		final NetworkInfo info = conMgr.getActiveNetworkInfo();
		if(info == null) return res;

		List<String> ips = new ArrayList<>();
		// Any exception during enumeration ends the scan, but the addresses already collected are
		// kept.
		try {
			final Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaceEnumeration.hasMoreElements()) {
				final NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
				final Enumeration<InetAddress> inetAddressEnumeration = networkInterface.getInetAddresses();
				while (inetAddressEnumeration.hasMoreElements()) {
					final InetAddress inetAddress = inetAddressEnumeration.nextElement();
					// Keeps non-loopback IPv4 addresses and skips every address on interfaces
					// whose display name contains rmnet.
					if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()
							&& !networkInterface.getDisplayName().contains("rmnet")) {
						final String hostAddress = inetAddress.getHostAddress();
						ips.add(hostAddress);
					}
				}
			}
		} catch ( Exception e ) {
		}

		// For network types other than Wi-Fi, mobile or ethernet, networkType stays null.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			WifiInfo wInfo = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			res.networkType = "wifi";
			res.bssid = wInfo.getBSSID();

			// add my ip address
			String address = NetworkUtils.intToInetAddress(wInfo.getIpAddress()).getHostAddress();
			// The Wi-Fi address goes to the front of the list unless enumeration already found it,
			// so it is never listed twice.
			if (address != null && !ips.contains(address)) ips.add(0, address);

		} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			res.networkType = "mobile";
		} else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
			res.networkType = "ethernet";
		}

		res.deviceIps = ips.toArray(new String[ips.size()]);
		res.listenPort = HttpTransferServer.findFreePort();

		return res;
	}

	@Override
	public void toJSON(JSONObject json) throws JSONException{
		super.toJSON(json);
		// org.json's put removes the key when the value is null, so network_type and bssid are
		// absent when unknown.
		json.put("network_type", networkType);
		json.put("bssid", bssid);
		json.put("listen_port", listenPort);
		// device_ip is written only when at least one address exists; an empty array is omitted.
		if(deviceIps != null && deviceIps.length > 0) {
			JSONArray array = new JSONArray();
			for (String ip : deviceIps) {
				array.put(ip);
			}
			json.put("device_ip", array);
		}
	}
}
