/*
 * Moves thumbnail bytes in three ways: a GET from a URL into memory, a full read from a content
 * URI, or a PUT of JPEG data to a URL. Each holds the whole payload in one byte array.
 */
package com.lanlazo.paprika.transfer.util;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ThumbnailDownloader
{
	public static byte[] downloadBytes(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setDoInput(true);
		connection.setInstanceFollowRedirects(true);
		// Sends the request; the status is not checked here, but for an error status the
		// getInputStream call below throws IOException.
		try {
		connection.getResponseCode();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferedInputStream in = new BufferedInputStream(connection.getInputStream());

		byte[] buffer = new byte[8192];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}

		return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Returns null if the stream cannot be opened or read; a partial read is never returned.
	 */
	public static byte[] readBytes(Context context, Uri uri) {
		try {
			InputStream in = new BufferedInputStream(context.getContentResolver().openInputStream(uri), 8192);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int len;

			try {
				while ((len = in.read(buffer, 0, buffer.length)) >= 0) {
					out.write(buffer, 0, len);
				}

			} finally {
				try {
					in.close();
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}

			return out.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static void uploadBytes(URL url, byte[] bytes) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setRequestProperty("Content-Type", "image/jpeg");
		connection.setRequestMethod("PUT");
		connection.setDoOutput(true);
		try {
		connection.connect();

		OutputStream out = connection.getOutputStream();
		try {
			out.write(bytes);
		} finally {
			out.close();
		}

		// The PUT is only sent and completed once the response is asked for; an error status
		// fails the upload.
		int responseCode = connection.getResponseCode(); // execute PUT
		if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
			throw new IOException("Thumbnail upload failed: " + responseCode);
		}
		} finally {
			connection.disconnect();
		}
	}
}
