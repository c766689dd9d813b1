/*
 * Sets the device's profile picture in two steps: it asks the server for an upload URL, then sends
 * the held image bytes to that URL. The image is given either as raw bytes or as a Uri that is
 * read fully when the task is constructed.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.util.ThumbnailDownloader;

public class UpdateDevicePictureTask extends AuthBaseTask {
	public byte[] imageData;

	public UpdateDevicePictureTask(Context context, byte[] imageData) {
		super(context);
		this.imageData = imageData;
	}

	public UpdateDevicePictureTask(Context context, Uri fileUri) {
		this(context, ThumbnailDownloader.readBytes(context, fileUri));
	}

	@Override
	public void runApi() throws IOException, JSONException {
		// A null image stops the task before any server request is made.
		if(imageData == null) throw new IOException("No image date");

		JSONObject res = connection.requestWithOptions(new URL(serverUrl, "device/upload/profile"), null);
		String upload_url = res.optString("upload_url", null);
		// When the reply has no upload_url, nothing is uploaded and the task still ends normally.
		if(upload_url != null)
			ThumbnailDownloader.uploadBytes(new URL(upload_url), imageData);
	}

	@Override
	public String getAnalyticsCategory() {
		return "task_update_device_picture";
	}
}
