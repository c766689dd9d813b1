/*
 * Looks up a shared key. runApi queries key/relay/query/<key> and then, unless skipServerQuery is
 * set, asks the transfer server named in the reply for the key's file list through
 * queryRemoteFiles. It stores both in a KeyInfo returned as KEY_INFO. A reply without a key, a 404
 * from either server, a missing server name or an empty file list all end as ERROR_NO_EXIST_KEY.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryKeyInfoTask extends AuthBaseTask {
	public static class Value extends AuthBaseTask.Value {
		public static final int KEY_INFO = 256;
	}

    public static class DetailedState extends AuthBaseTask.DetailedState {
        /**
         * The number 522 is also used by other tasks' detailed states; this class's stateToString
         * names it.
         */
        public static final int ERROR_NO_EXIST_KEY = 522;
    }

    public String key;
    public KeyInfo keyInfo;
    public boolean skipServerQuery;
	public QueryKeyInfoTask(Context context, String _key) {
		super(context);
		key = _key;
	}

    public QueryKeyInfoTask(Context context, String _key, boolean _skipServerQuery) {
        super(context);
        key = _key;
        skipServerQuery = _skipServerQuery;
    }

    /**
     * Builds a one-off TransferTask for the key and copies in this task's start time, API key and
     * device credentials. It then sends a query state notice and reads back the remote file list,
     * one name, size and time per file.
     */
    public final KeyInfo.KeyFileInfo[] queryRemoteFiles(String remote) throws TaskException, IOException, JSONException {
        if(remote == null) {
            throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
        }
        remote = resolveUrl(remote);

        com.lanlazo.paprika.transfer.net.TransferTask ft = new com.lanlazo.paprika.transfer.net.TransferTask(context, key, true);
        ft.taskTime = startTime;

        // A new token made from the device id and password only, not this task's token object.
        ft.authToken = new AuthTokenValue(authTokenValue.getDeviceId(), authTokenValue.getDevicePassword());

        ft.apiKey = apiKey;

        ft.setUrl(remote);
        try {
            ft.notifyState("query");
        } catch (IOException e) {
            // Checks ft's own response code; the handler in runApi looks only at the main
            // connection's code.
            if (ft.responseCode == 404) {
                throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
            }
            throw e;
        }
        int count = ft.getRemoteFileCount();
        if (count == 0) {
            throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
        }

        KeyInfo.KeyFileInfo[] fileInfoList = new KeyInfo.KeyFileInfo[count];
        for (int i = 0; i < count; i++) {
            com.lanlazo.paprika.transfer.net.TransferTask.FileItem file = ft.getRemoteFile(i);
            fileInfoList[i] = new KeyInfo.KeyFileInfo(file.name, file.size, file.time);
        }
        return fileInfoList;
    }

	@Override
	public void runApi() throws TaskException, IOException, JSONException {
        JSONObject res = null;

        try {
            // URLEncoder form-encodes spaces as '+'; the replace turns them into %20 for use in a
            // path, e.g. 'a b' gives 'a%20b'.
            URL url = new URL(serverUrl, "key/relay/query/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));
            res = connection.requestWithOptions(url, null);
            if (res.optString("key", null) == null) {
                throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
            }

            KeyInfo.KeyFileInfo[] fileInfoList = null;
            // With skipServerQuery set, the KeyInfo gets a null file list and no second request is
            // made.
            if (skipServerQuery == false) {
                fileInfoList = queryRemoteFiles(res.optString("server", null));
            }

            keyInfo = new KeyInfo(res, fileInfoList);
        } catch (IOException e) {
            if (connection.responseCode == 404) {
                throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
            } else {
                throw e;
            }
        }
	}
	
	@Override
	public Object getValue(int key) {
		switch (key) {
		case Value.KEY_INFO:
			return keyInfo;
		}
		return super.getValue(key);
	}

    @Override
    public String stateToString(int state) {
        switch (state) {
            case DetailedState.ERROR_NO_EXIST_KEY:
                return "ERROR_NO_EXIST_KEY";
        }
        return super.stateToString(state);
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_query_keyinfo";
    }
}
