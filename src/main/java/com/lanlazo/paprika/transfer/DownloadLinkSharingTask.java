/*
 * Resolves a link-sharing key into a download from a separate share server. doTransfer loads
 * cached credentials from the "link_sharing" preferences. It looks up the authorization key for
 * the key when none is cached, registers the device when no share server is known, and then sets
 * sessionKey. The inner request's updateState later refreshes or re-registers tokens and fetches
 * the file list from sessionKey plus the upper-cased key. The credentials live in fields that the
 * task and its inner request share, and they are written back to the same preferences file so
 * later tasks reuse them.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lanlazo.paprika.transfer.device.HashUtils;
import com.lanlazo.paprika.transfer.device.RequestParam;
import com.lanlazo.paprika.transfer.http.ActiveEngine;
import com.lanlazo.paprika.transfer.net.TransferTask;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadLinkSharingTask extends DownloadTask {
	public String authKey;
	public String shareServer;
	public String samsungUid;
	public String accessToken;
	public String refreshToken;

	public DownloadLinkSharingTask(Context context,
			String key) {
		super(context, key);

		// Resuming incomplete downloads is switched off for this task; setOptionValues sets it
		// again so that options cannot turn it back on.
		resumeIncompleted = false;
	}

	public DownloadLinkSharingTask(Context context,
			String key,
			Uri downloadPath) {
		super(context, key, downloadPath);

		resumeIncompleted = false;
	}

	@Override
	public TransferTask createSession(String serverUrl) {
		// The inner LinkSharingRequest reads and updates this task's credential fields and uses
		// its connection directly.
		return new LinkSharingRequest(this.context, serverUrl);
	}

	@Override
	public String getAnalyticsCategory() {
		return "download_linksharing";
	}

	@Override
	public void doTransfer() throws TaskException, IOException, JSONException {
		// All seven cached values come from one private preferences file, and any of them may be
		// null on a first run.
		final SharedPreferences pref = context.getSharedPreferences("link_sharing", Context.MODE_PRIVATE);

		authKey = pref.getString("auth_key", null);
		final String lookupKey = pref.getString("lookup_key", null);
		peerDeviceId = pref.getString("device_id", null);
		shareServer = pref.getString("share_server", null);
		refreshToken = pref.getString("refresh_token", null);
		accessToken = pref.getString("access_token", null);
		samsungUid = pref.getString("samsung_uid", null);

		// A cached auth_key for the same key skips the lookup entirely; only the authorization key
		// and the device id come from it.
		if (authKey == null || !key.equals(lookupKey)) {
			try {
				// URLEncoder turns spaces into "+", so the replace gives %20 for path use; for
				// example, "ab c" becomes "ab%20c".
				final URL url = new URL(serverUrl, "key/search/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));

				final JSONObject data = connection.requestWithOptions(url, null, new RequestParam[0]);

				// A response that lacks is_link_sharing, or has it set to false, ends the task
				// with error code 532.
				if (!data.optBoolean("is_link_sharing", false)) {
					throw new TaskException(532);
				}

				authKey = data.optString("authz_key", null);
				peerDeviceId = data.optString("device_id", null);

				pref.edit()
						.putString("auth_key", authKey)
						.putString("lookup_key", key)
						.putString("device_id", peerDeviceId)
						.commit();
			} catch (IOException e) {
				// A 404 from the lookup gives the same error code 532 as a key that is not for
				// link sharing; other I/O failures propagate.
				if (connection.responseCode == 404) {
					throw new TaskException(532);
				}
				throw e;
			}
		}

		if (shareServer == null) {
			registerLinkSharingDevice();
		}

		sessionKey = shareServer + "/download/";
	}

	/**
	 * Registers the device with the partner endpoint (system property linksharing.register.url, default
	 * https://partner.samsungcloud.com/register), sending authKey as the Authorization
	 * header. It stores the returned uid, tokens and first share-server address in fields and in
	 * preferences. doTransfer calls it, and so does LinkSharingRequest when no usable uid and
	 * refresh token exist.
	 */
	public final void registerLinkSharingDevice() throws IOException, JSONException {
		// The connection's own token is cleared and the auth key is sent as the Authorization
		// header instead.
		connection.authToken = null;
		connection.extraHeaders.put("Authorization", authKey);

		final JSONObject requestData = new JSONObject();
		final JSONObject userInfo = new JSONObject();
		AdvertisingIdClient.Info advertisingIdInfo;
		try {
			// Any failure to read the advertising id leaves it null rather than stopping the
			// registration.
			advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (Exception e) {
			e.printStackTrace();
			advertisingIdInfo = null;
		}
		// The advertising id is sent only after passing through HashUtils.md5; without one no ext_uid is sent.
		userInfo.put("ext_uid", advertisingIdInfo != null ? HashUtils.md5(advertisingIdInfo.getId()) : null);
		userInfo.put("ext_did", authTokenValue.getDeviceId());
		userInfo.put("ext_dvc_type", 1);
		userInfo.put("ext_os_type", 1);
		requestData.put("ext_user_info", userInfo);

		final JSONObject pkg = new JSONObject();
		pkg.put("pv", "0.0.1");
		pkg.put("vc", "001");
		requestData.put("pkg", pkg);

		final JSONObject data = connection.requestWithOptions(
				new URL(System.getProperty("linksharing.register.url", "https://partner.samsungcloud.com/register")), requestData, new RequestParam[0]);
		samsungUid = data.optString("uid", null);
		refreshToken = data.optString("refresh_token", null);
		accessToken = data.optString("access_token", null);

		JSONArray urls = data.optJSONArray("urls");
		if (urls != null && urls.length() > 0) {
			final JSONObject shareServer = urls.getJSONObject(0);

			this.shareServer = shareServer.optString("scheme", "https") + "://" +
					shareServer.optString("address", "partner.samsungcloud.com") + ":" +
					Integer.toString(shareServer.optInt("port", 443));
		}

		// commit writes synchronously, so the values are stored before the transfer goes on.
		context.getSharedPreferences("link_sharing", Context.MODE_PRIVATE)
				.edit()
				.putString("samsung_uid", samsungUid)
				.putString("refresh_token", refreshToken)
				.putString("access_token", accessToken)
				.putString("share_server", shareServer)
				.commit();
	}

	@Override
	public void setOptionValues(BaseTask.IOption options) {
		super.setOptionValues(options);

		// Set again after the superclass applies the options, which keeps resumeIncompleted false.
		resumeIncompleted = false;
	}
	
	/**
	 * Token calls go through the enclosing task's connection, while the file-list request uses
	 * this request's own headers.
	 */
	public class LinkSharingRequest extends TransferTask {

		public LinkSharingRequest(Context context,
				String serverUrl) {
			super(context, serverUrl);
		}
		
		@Override
		public void updateState(String state, String redirectUrl, RequestParam params) throws IOException, JSONException {
			// A null state counts as "transfer"; only "transfer" and "query" do any network work.
			this.state = (state == null) ? "transfer" : state;

			if (this.state.equals("transfer") || this.state.equals("query")) {
				// At most two passes: when the file-list request returns 400, the access token is
				// dropped and the second pass gets a new one.
				for (int i = 0; i < 2; ++i) {
					// With a uid and a refresh token, a new access token is requested from
					// shareServer/authorization; otherwise the device is registered again.
					if (samsungUid == null || accessToken == null) {
						if (samsungUid != null && refreshToken != null) {
							DownloadLinkSharingTask.this.connection.authToken = null;
							DownloadLinkSharingTask.this.connection.extraHeaders.put("Authorization", authKey);
							DownloadLinkSharingTask.this.connection.extraHeaders.put("Uid", samsungUid);
							DownloadLinkSharingTask.this.connection.extraHeaders.put("Refresh-Token", refreshToken);

							try {
								URL url = new URL(shareServer);
								url = new URL(url, "/authorization");

								final JSONObject data = DownloadLinkSharingTask.this.connection.requestWithOptions(url, new JSONObject(), new RequestParam[0]);
								accessToken = data.optString("access_token", null);

								DownloadLinkSharingTask.this.context.getSharedPreferences("link_sharing", Context.MODE_PRIVATE)
										.edit()
										.putString("access_token", accessToken)
										.commit();
							} catch (IOException e) {
								// A 400 discards the uid and the refresh token, so a later pass
								// falls back to registerLinkSharingDevice instead of reusing them.
								if (DownloadLinkSharingTask.this.connection.responseCode == 400) {
									samsungUid = null;
									refreshToken = null;
								} else {
									throw e;
								}
							}
						} else {
							registerLinkSharingDevice();
						}
					}

					// This request's token is cleared so that the three headers below carry the
					// credentials.
					authToken = null;

					extraHeaders.put("Authorization", authKey);
					extraHeaders.put("Uid", samsungUid);
					extraHeaders.put("Access-Token", accessToken);

					try {
						URL url = new URL(DownloadLinkSharingTask.this.sessionKey);
						// The key is upper-cased with a fixed locale and resolved against
						// sessionKey; for example, ".../download/" with "ab12" gives
						// ".../download/AB12".
						url = new URL(url, DownloadLinkSharingTask.this.key.toUpperCase(Locale.ENGLISH));

						final JSONObject data = requestObject(url, null);

						// Reset first, so a response without contents leaves remoteFiles null and
						// creates no engine.
						remoteFiles = null;
						if (!data.isNull("contents")) {
							final JSONArray array = data.getJSONArray("contents");
							remoteFiles = new RemoteFile[array.length()];

							for (int i1 = 0; i1 < array.length(); ++i1) {
								final JSONObject file = (JSONObject)array.get(i1);

								// The size falls back to -1 when it is absent; the other two
								// values are fixed at -1 and 0.
								remoteFiles[i1] = new RemoteFile(
										file.getString("name"),
										file.getString("original"),
										file.optLong("size", -1),
										-1L,
										0L);
							}
							engine = new ActiveEngine(DownloadLinkSharingTask.this.context);
						}

						// This rcode switches the state to "wrong_key", but the loop still ends
						// normally.
						if ("4000201016".equals(data.optString("rcode", null))) {
							this.state = "wrong_key";
						}
						break;
					} catch (IOException e) {
						// Any I/O failure discards the access token. Only a 400 on the first pass
						// retries; a 400 on the second pass is rethrown.
						accessToken = null;
						if (this.responseCode == 400 && i == 0) {
							continue;
						}
						throw e;
					}
				}
			}
		}
	}
}
