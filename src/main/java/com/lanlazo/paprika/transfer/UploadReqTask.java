/*
 * Starts a direct upload to another of the user's devices. It sends the server the peer id, the
 * target directory and a name-and-size list of the files, keeps the key the server returns, and
 * then runs the inherited transfer with that key. Login is required.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadReqTask extends UploadTask {
	public String peerDeviceId;
	public String destDir;

	/**
	 * Both constructors use Mode.DIRECT and differ only in how the file list is given.
	 */
	public UploadReqTask(Context context, String peerDeviceId, List<FileInfo> fileInfos, String destDir){
		super(context, fileInfos, Mode.DIRECT);
		this.peerDeviceId = peerDeviceId;
		this.destDir = destDir;
	}

	public UploadReqTask(Context context, String peerDeviceId, File[] files, String destDir){
		super(context, files, Mode.DIRECT);
		this.peerDeviceId = peerDeviceId;
		this.destDir = destDir;
	}

	@Override
	public boolean isLoginRequired() { return true; }

	@Override
	public void runApi() throws TaskException, IOException, JSONException {
		JSONObject requestData = new JSONObject();
		requestData.put("peer_device_id", peerDeviceId);
		requestData.put("dest_dir", destDir);

		JSONArray fileArray = new JSONArray();
		for(FileInfo file : files2) {
			JSONObject obj = new JSONObject();
			obj.put("path", file.getFileName());
			obj.put("size", file.getLength());
			fileArray.put(obj);
		}
		requestData.put("file", fileArray);

		JSONObject res = connection.requestWithOptions(new URL(serverUrl, "mydevice/upload"), requestData);
		// A reply without "key" leaves key null before doTransfer runs.
		key = res.optString("key", null);
		doTransfer();
	}

	@Override
	public String getAnalyticsCategory() {
		return "send_req";
	}

}
