/*
 * Asks the server for a download key that covers the given file paths on a peer device, then
 * downloads with that key. runApi first calls requestDownloadKey, which stores the returned key,
 * and then doTransfer, which retries the inherited transfer while it fails with error code 532.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.paprika.transfer.device.RequestParam;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadReqTask extends DownloadTask {
	public String peerDeviceId;
	public String[] filePaths;

	public DownloadReqTask(Context context,
			String peerDeviceId,
			String[] filePaths) {
		this(context, peerDeviceId, filePaths, null);
	}

	public DownloadReqTask(Context context,
			String peerDeviceId,
			String[] filePaths,
			Uri downloadPath) {

		// The key starts empty; requestDownloadKey fills it before doTransfer runs.
		super(context, "", downloadPath);
		this.peerDeviceId = peerDeviceId;
		this.filePaths = filePaths;
	}

	@Override
	public boolean isReceive() {
		return true;
	}

	@Override
	public String getAnalyticsCategory() {
		return "recv_req";
	}

	@Override
	public void runApi() throws TaskException, IOException, JSONException {
		requestDownloadKey();
		doTransfer();
	}

	@Override
	public void doTransfer() throws TaskException, IOException, JSONException {
		final long reqStartTime = System.currentTimeMillis();
		// A one-minute overall limit, measured from the start of doTransfer.
		final long maxReqTime = 1000L * 60L;

		int tryCount = 0;
		while (tryCount < 100 && !isCancelled.get()) {
			// The first five tries wait 200 ms, tries 5 to 9 wait 1 s, and later tries wait 5 s;
			// tryCount grows only on error 532.
			if (tryCount < 5) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
			} else {
				waitSeconds(tryCount < 10 ? 1 : 5);
			}

			try {
				super.doTransfer();
				return;
			} catch (TaskException e) {
				if (e.errorCode == 532) {
					// Error 532 is retried until a minute has passed or 100 tries are used up;
					// other errors propagate. Cancellation also ends the loop with 532.
					if (System.currentTimeMillis() - reqStartTime > maxReqTime) {
						throw new TaskException(532);
					}
					tryCount++;
				} else {
					throw e;
				}
			}
		}
		throw new TaskException(532);
	}

	public void requestDownloadKey() throws IOException, JSONException {
		final JSONObject requestData = new JSONObject();
		requestData.put("peer_device_id", peerDeviceId);

		final JSONArray array = new JSONArray();
		// Each path becomes an object {"path": ...} in the "file" array.
		for (String s : filePaths)	{
			final JSONObject obj = new JSONObject();
			obj.put("path", s);
			array.put(obj);
		}
		requestData.put("file", array);

		final JSONObject data = connection.requestWithOptions(
				new URL(serverUrl, "mydevice/download"), requestData, new RequestParam[0]);
		// If the response has no "key", key becomes null.
		key = data.optString("key", null);
	}
}
