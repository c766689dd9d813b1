/*
 * Receives files that a remote device pushes, mapping the destination reported by the server onto
 * local shared folders. execute2 fetches the upload info for the key. It picks downloadPath by
 * matching the first segment of dest_dir against sharedPaths, records the requesting device in
 * peerDevice, and then runs doTransfer, which retries on error code 532. sharedPaths starts with
 * one entry and can be replaced through setOption or setOptionValues.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.paprika.transfer.device.RequestParam;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadResTask extends DownloadTask {
	public DeviceInfo peerDevice;

	public Map<String, String> sharedPaths;

	public static class Value extends DownloadTask.Value {
		/**
		 * Field id that getValue answers with peerDevice.
		 */
		public static final int PEER_DEVICE_INFO = 0x10000;
	}

	public static class Option extends BaseTask.BaseOption {
		/**
		 * Option id whose value replaces sharedPaths.
		 */
		public static final int SHARED_PATHS = 0x10000;
	}

	public static interface IOption extends DownloadTask.IOption {
		public Map<String, String> getSharedPaths();		// Option.SHARED_PATHS
	}

	/**
	 * Holds the requesting device's details as read from req_device; any of them may be null.
	 */
	public class DeviceInfo {
		public String profileName;
		public String deviceName;
		public String deviceId;
		public String osType;

		public DeviceInfo(String profileName, String deviceName, String deviceId, String osType) {
			this.profileName = profileName;
			this.deviceName = deviceName;
			this.deviceId = deviceId;
			this.osType = osType;
		}

		public String getProfileName() {
			return profileName;
		}

		public String getDeviceName() {
			return deviceName;
		}

		public String getOSType() {
			return osType;
		}

		public String getDeviceId() {
			return deviceId;
		}
	}

	public DownloadResTask(Context context,
			String key) {
		super(context, key);

		// By default, a single virtual folder name maps to the default download directory.
		sharedPaths = new HashMap<String, String>();
		sharedPaths.put("SendAnywhere", getDefaultDownloadDir().getPath());
	}

	@Override
	public boolean isReceive() {
		return true;
	}

	@Override
	public String getAnalyticsCategory() {
		return "recv_res";
	}
	
	@Override
	public Object getValue(int field) {
		switch (field) {
			case Value.PEER_DEVICE_INFO: return peerDevice;
			default:
				return super.getValue(field);
		}
	}

	@Override
	public void runApi() throws TaskException, IOException, JSONException {
		// The key is URL-encoded, and an empty JSON body is posted.
		final JSONObject data = connection.requestWithOptions(
				new URL(serverUrl, "mydevice/upload/info/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20")), new JSONObject(), new RequestParam[0]);

		String dest = data.optString("dest_dir", null);
		if (dest != null) {
			String storagePath = null;
			for (Map.Entry<String, String> e : sharedPaths.entrySet()) {
				String dir = e.getKey();
				String path = e.getValue();

				// dest must be exactly "/dir" or start with "/dir/", so "/Foo" does not match
				// "/FooBar". The first "/dir" is then replaced by the local path; for example,
				// "/X/a" with X mapped to "/sdcard/D" gives "/sdcard/D/a".
				if (dest.equals("/" + dir) || (dest.startsWith("/" + dir + "/"))) {
					String candidate = path + dest.substring(dir.length() + 1);
					// A candidate is kept only if its canonical path stays under the mapped root,
					// so ".." segments that leave it are not used. A later match overwrites an
					// earlier one.
					if (isWithin(new File(path), new File(candidate))) {
						storagePath = candidate;
					}
				}
			}
			if (storagePath != null)
				downloadPath = Uri.fromFile(new File(storagePath));
		}
		
		if (data.has("req_device")) {
			JSONObject objDevice = data.getJSONObject("req_device");
			String profileName = objDevice.optString("profile_name", null);
			String deviceName = objDevice.optString("device_name", null);
			String deviceId = objDevice.optString("device_id", null);
			String osType = objDevice.optString("os_type", null);
			
			peerDevice = new DeviceInfo(profileName, deviceName, deviceId, osType);
		}

		doTransfer();
	}
	
	/**
	 * Compares canonical paths and appends a separator to the base, so "/a/bc" does not count as
	 * inside "/a/b". Canonicalisation can throw IOException.
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	@Override
	public void doTransfer() throws TaskException, IOException, JSONException {
		int tryCount = 0;
		// Up to ten tries on error 532, one second apart, while other errors propagate. After ten
		// failures the last error propagates; on cancellation the method returns without throwing.
		while (tryCount < 10 && !isCancelled.get()) {
			try {
				super.doTransfer();
				break;
			} catch (TaskException e) {
				if (e.errorCode == 532 && tryCount < 9) {
					waitSeconds(1);
					tryCount++;
				} else {
					throw e;
				}
			}
		}
	}

	@Override
	public void setOption(int option, Object value) {
		super.setOption(option, value);

		switch (option) {
			case Option.SHARED_PATHS: sharedPaths = (Map<String, String>)value; break;
		}
	}

	@Override
	public void setOptionValues(BaseTask.IOption options) {
		super.setOptionValues(options);

		if (options instanceof IOption) {
			// Replaces the whole map, including the default entry.
			sharedPaths = ((IOption)options).getSharedPaths();
		}
	}
}
