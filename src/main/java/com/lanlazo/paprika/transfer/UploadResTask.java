package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.util.FileUtils;

public class UploadResTask extends UploadTask {
	public static class Option extends UploadTask.Option {
		public static final int SHARED_PATHS				= 0x10001;
	}

	public static class Value extends UploadTask.Value {
		public static final int PEER_DEVICE_INFO			= 0x10000;
		public static final int IS_REQUEST_INTERNAL_FILE	= 0x10001;
	}

	/**
	 * Plain holder for the requesting device as read from req_device; any absent field stays null.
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

		public String getDeviceId() {
			return deviceId;
		}
		public String getDeviceName() {
			return deviceName;
		}
		public String getOSType() {
			return osType;
		}
		public String getProfileName() {
			return profileName;
		}
	}

	/**
	 * Supplied by the host app through setOptionValues; getFileThumbnail may return null to skip a
	 * thumbnail, and getSharedPaths replaces the whole shared path map.
	 */
	public interface IOption extends UploadTask.IOption {
		byte[] getFileThumbnail(File file, int thumbWidth, int thumbHeight, String thumbType);
		Map<String, String> getSharedPaths();
	}

	public File cacheDir;
	public boolean internalFileRequest;
	public Map<String, String> sharedPaths;
	public DeviceInfo peerDevice;
	public IOption option;

	public UploadResTask(Context context, String key) {
		// The file array is empty here, because the real entries are only known after runApi reads
		// the request info.
		super(context, new File[] {}, Mode.DIRECT);
		this.key = key;

		// Listing files are written under the app cache in .mydevice, created up front so
		// writeFileList can open files there.
		cacheDir = new File(context.getCacheDir(), ".mydevice");
		if(!cacheDir.exists()) cacheDir.mkdirs();

		sharedPaths = new HashMap<String, String>();
		// The default share is the SendAnywhere folder at the external storage root, seen by the
		// requester as "/SendAnywhere".
		String photoBase = Environment.getExternalStorageDirectory().getPath() + File.separator + "SendAnywhere";
		sharedPaths.put("SendAnywhere", photoBase);
	}

	@Override
	public boolean isLoginRequired() {
		return true;
	}
	@Override
	public void runApi() throws TaskException, IOException, JSONException {
		// URLEncoder turns spaces into "+", which is replaced by "%20" for a path segment: a key
		// "a b" becomes "a%20b", while a literal "+" was already encoded as "%2B".
		JSONObject res = connection.requestWithOptions(new URL(serverUrl, "mydevice/download/info/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20")), new JSONObject());
		JSONArray filesJson;
		// When "file" is absent or null, files2 is not rebuilt here.
		if (!res.isNull("file")) {
			filesJson = res.getJSONArray("file");
			files2 = new ArrayList<>();
			for (int i = 0; i < filesJson.length(); i++) {
				JSONObject info = (JSONObject) filesJson.get(i);
				String path = info.optString("path", null);
				// The thumbnail size defaults to 64 by 64; without a thumbnail_type no thumbnails
				// are written.
				int thumbWidth = info.optInt("thumbnail_size_x", 64);
				int thumbHeight = info.optInt("thumbnail_size_y", 64);
				String thumbType = info.optString("thumbnail_type", null);

				if (path.startsWith("list://")) {
					List<String> res2 = writeFileList(path.substring(7), 0, thumbWidth, thumbHeight, thumbType);

					for (String s : res2) {
						File f = new File(cacheDir, s);
						// Listing files are temporary and are removed when the JVM exits.
						f.deleteOnExit();

						Uri file = Uri.fromFile(f);
						// The modification time is stored in seconds.
						files2.add(new FileEntry(file, s,
								FileUtils.getFileSize(context, file), FileUtils.getLastModified(context, file) / 1000L));
					}

					// Marks the task as a listing request, which changes getAnalyticsCategory and
					// the IS_REQUEST_INTERNAL_FILE value.
					internalFileRequest = true;
				} else {
					files2.addAll(collectEntries(context,
							new File(resolvePath(path)), null));
				}
			}
		}

		// Requester details are optional; without req_device, peerDevice stays null.
		if(res.has("req_device")){
			JSONObject deviceInfo = res.getJSONObject("req_device");

			peerDevice = new DeviceInfo(deviceInfo.optString("profile_name", null),
					deviceInfo.optString("device_name", null),
					deviceInfo.optString("device_id", null),
					deviceInfo.optString("os_type", null));
		}
		doTransfer();
	}
	/**
	 * Writes the listing of one virtual path as a JSON object to a cache file and returns cache
	 * file names, those of deeper listings first and its own last. With depth above 0 each
	 * subfolder is listed as well, one level less per step. Errors are printed, and the name is
	 * still returned.
	 */
	public List<String> writeFileList(String path, int depth, int thumbWidth, int thumbHeight, String thumbType){
		List<String> res = new ArrayList<String>();
		String file = null;
		FileOutputStream fos = null;
		try {
			// The name is ".sa_list_" plus this device's id and the URL-encoded path, so each path
			// gets its own file and listing the same path again overwrites it.
			file = String.format(".sa_list_%s_%s", authTokenValue.getDeviceId(), URLEncoder.encode(path, "UTF-8"));
			File f = new File(cacheDir, file);
			fos = new FileOutputStream(f);

			JsonWriter json_out = new JsonWriter(new OutputStreamWriter(fos, "UTF-8"));
			json_out.beginObject();

			if(thumbType != null){
				json_out.name("thumbnail_size_x").value(thumbWidth);
				json_out.name("thumbnail_size_y").value(thumbHeight);
				json_out.name("thumbnail_type").value(thumbType);
			}

			// The root lists only the shared folder names, each as "/<name>", not their contents.
			if(path.equals("/")){
				json_out.name("type").value("root");
				json_out.name("file");
				json_out.beginArray();
				for(String s : sharedPaths.keySet()){
					json_out.beginObject();
					json_out.name("path").value("/" + s);
					json_out.name("type").value("dir");
					json_out.endObject();
				}
				json_out.endArray();
			} else {
				// When the resolved path is not a directory, the object carries no type or file
				// entry.
				File dir = new File(resolvePath(path));
				if(dir.isDirectory()) {
					json_out.name("type").value("dir");
					File[] files = dir.listFiles();
					if (files != null) {
						// Folders sort before files, and each group sorts by name in
						// case-sensitive String order, so "B" comes before "a".
						Arrays.sort(files, new Comparator() {
							@Override
							public int compare(Object o1, Object o2) {
								File a = (File) o1;
								File b = (File) o2;
								boolean ad = a.isDirectory();
								boolean bd = b.isDirectory();
								if (ad == bd)
									return a.getName().compareTo(b.getName());
								return ad ? -1 : 1;
							}
						});

						json_out.name("file");
						json_out.beginArray();

						long started = System.currentTimeMillis();

						for (File child : files) {
							json_out.beginObject();

							// Child paths stay virtual, built from the requested path rather than
							// from the real folder.
							File child_path = new File(path, child.getName());
							json_out.name("path").value(child_path.toString());
							// Times are in seconds, and entries are typed "d" or "f", unlike the
							// "dir" and "root" used for the listed path itself.
							json_out.name("time").value(child.lastModified() / 1000);

							if (child.isDirectory()) {
								json_out.name("type").value("d");
								if (depth > 0)
									res.addAll(writeFileList(child_path.toString(), depth - 1, thumbWidth, thumbHeight, thumbType));
							} else {
								json_out.name("type").value("f");
								json_out.name("size").value(child.length());

								// thumbnails are only generated during the first 10 seconds of listing
								if (thumbType != null && option != null && System.currentTimeMillis() - started < 10000) {
									// Getting here needs both a requested thumbnail type and an
									// IOption from setOptionValues; a null result just leaves out
									// the thumbnail field.
									byte[] buffer = option.getFileThumbnail(child, thumbWidth, thumbHeight, thumbType);
									if (buffer != null)
										json_out.name("thumbnail").value(Base64.encodeToString(buffer, Base64.NO_WRAP));
								}
							}
							json_out.endObject();
						}

						json_out.endArray();
					}
				}
			}

			json_out.endObject();
			// Closing the writer flushes the JSON into the file; the finally block closes fos
			// again as a fallback when writing fails.
			json_out.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try { fos.close(); } catch (IOException ignored) { }
			}
		}
		res.add(file);
		return res;
	}
	// Maps a virtual "/<shared name>/..." path to its real location on disk
	public final String resolvePath(String path){
		// Every share is checked and the last match wins; the result is null when no share matches
		// or the mapped path leaves the share. Example: with "SA" mapped to "/sd/SA", "/SA/x.jpg"
		// drops the 3-character "/SA" and gives "/sd/SA/x.jpg", while "/SA/../y" canonicalizes
		// outside the share and gives null.
		String ret = null;
		for(Map.Entry<String, String> entry : sharedPaths.entrySet()){
			String name = entry.getKey();
			String realPath = entry.getValue();

			// Matching "/<name>" exactly or followed by "/" keeps "/SAx" from matching a share
			// named "SA".
			if(path.equals("/" + name) || path.startsWith("/" + name + "/")){
				// The "/<name>" prefix is replaced literally by the real path.
				String mapped = realPath + path.substring(name.length() + 1);
				ret = isWithin(realPath, mapped) ? mapped : null;
			}
		}
		return ret;
	}

	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved before the prefix
	 * test; the trailing separator keeps "/sd/SA2" from counting as inside "/sd/SA". A failure to
	 * canonicalize counts as outside.
	 */
	private static boolean isWithin(String base, String target) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(target).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	@Override
	public String getAnalyticsCategory() {
		return !internalFileRequest ? "send_res" : "send_res_list";
	}

	@Override
	public Object getValue(int key) {
		switch (key){
			case Value.PEER_DEVICE_INFO: return peerDevice;
			case Value.IS_REQUEST_INTERNAL_FILE: return internalFileRequest;
			default: return super.getValue(key);
		}
	}
	@Override
	public void setOption(int key, Object value) {
		// The parent handles its own keys first; SHARED_PATHS then replaces the whole map, which
		// drops the default SendAnywhere share.
		super.setOption(key, value);
		switch (key){
			case Option.SHARED_PATHS: sharedPaths = (Map<String, String>) value; break;
		}
	}

	@Override
	public void setOptionValues(BaseTask.IOption option) {
		// Only an UploadResTask.IOption supplies shared paths and thumbnails; any other option
		// type leaves both unchanged.
		super.setOptionValues(option);
		if(option instanceof IOption){
			IOption res = (IOption) option;
			// This replaces the default map outright, so the app's map must hold every share it
			// wants listed.
			sharedPaths = res.getSharedPaths();
			this.option = res;
		}
	}

}
