/*
 * Sends one JSON request over HttpURLConnection and returns the reply as text, or parsed as a JSON
 * object or array. requestWithOptions, requestObject and requestArray all go through requestText,
 * which goes through sendRequest. Headers come from the key, the auth token and extraHeaders, in
 * that order. The closed flag is shared with disconnect(), so another thread can abort a request
 * in flight. Fields such as responseCode, response and connection hold the state of the last
 * request and are overwritten by the next one.
 */
package com.lanlazo.paprika.transfer.net;

import android.text.TextUtils;
import android.util.Base64;

import com.lanlazo.paprika.transfer.AuthTokenValue;
import com.lanlazo.paprika.transfer.device.RequestParam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Read timeout in seconds; zero or less leaves the connection's default read timeout.
     */
    public int timeoutSeconds;
    public HttpURLConnection connection;
    public String apiKey;
    public AuthTokenValue authToken;
    /**
     * Starts true and is set false only while sendRequest is running; disconnect() sets it back to
     * true.
     */
    public AtomicBoolean closed = new AtomicBoolean(true);
    /**
     * Reset to 0 at the start of each request, so a request that fails before a reply never keeps
     * an older code.
     */
    public int responseCode = HttpURLConnection.HTTP_OK;
    public Map<String, String> extraHeaders = new HashMap<>();
    public JSONObject response;
    public boolean useGet = false;
    /**
     * When nonzero, added to every payload as "task_time".
     */
    public long taskTime;

    public String sendRequest(URL url, String data) throws IOException {
        responseCode = 0;
        // Marks the request as in flight; a disconnect() from another thread flips this and is
        // noticed at the checks after connect and after getResponseCode.
        closed.set(false);
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10 * 1000);
        if (timeoutSeconds > 0) {
            connection.setReadTimeout(timeoutSeconds * 1000);
        }
        connection.setDoInput(true);
        connection.setRequestProperty("User-Agent", "paprika/1.0 (Build/7.4.2)");
        connection.setRequestProperty("Paprika-Key", apiKey);

        connection.setRequestProperty("Content-Type", "application/json");

        // A bearer token wins; Basic auth is used only when the token is empty and both device id
        // and password are set, e.g. "dev1" and "pw" give "Basic ZGV2MTpwdw=="; otherwise no
        // Authorization header is sent.
        if (authToken != null) {
            if (TextUtils.isEmpty(authToken.getToken())) {
                if (!TextUtils.isEmpty(authToken.getDeviceId()) && !TextUtils.isEmpty(authToken.getDevicePassword())) {
                    String deviceAuth = authToken.getDeviceId()+":"+authToken.getDevicePassword();
                    String basicToken = "Basic " + Base64.encodeToString(deviceAuth.getBytes(),Base64.NO_WRAP);
                    connection.setRequestProperty("Authorization", basicToken);
                }
            } else {
                connection.setRequestProperty("Authorization", "Bearer " + authToken.getToken());
            }
        }

        // Applied last, so an extra header with the same name replaces User-Agent, Content-Type or
        // Authorization set above.
        for (Map.Entry<String, String> kv : extraHeaders.entrySet()) {
            connection.setRequestProperty(kv.getKey(), kv.getValue());
        }

        // With useGet the default GET is kept and doOutput is never set, so data is not sent; POST
        // with null data sends no body.
        if (!useGet) {
            connection.setRequestMethod("POST");
            if (data != null) {
                connection.setDoOutput(true);
            }
        }
        connection.connect();
        if (closed.get()) {
            disconnect();
            throw new IOException("received close event.");
        }
        if (connection.getDoOutput()) {
            OutputStream os = connection.getOutputStream();
            OutputStreamWriter osWriter = new OutputStreamWriter(os);
            osWriter.write(data);
            osWriter.close();
        }
        BufferedReader reader = null;
        try {
            responseCode = connection.getResponseCode();
            if (closed.get()) {
                disconnect();
                throw new IOException("received close event.");
            }
            InputStream is;
            // 2xx reads the body, 4xx and 5xx read the error stream, and any other class such as
            // 3xx yields an empty string.
            switch (responseCode / 100) {
                case 2: is = connection.getInputStream(); break;
                case 4:
                case 5: is = connection.getErrorStream(); break;
                default: is = new InputStream() { public int read() { return -1; } };
            }
            StringWriter writer = new StringWriter();

            reader = new BufferedReader(new InputStreamReader(is));
            char[] buffer = new char[1024 * 8];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, count);
            }
            return writer.toString();
        } catch (NullPointerException e) {
            throw new IOException(e.getMessage());
        } catch (IllegalStateException e) {
            throw new IOException(e.getMessage());
        } finally {
            // Always closes the connection, which also sets closed back to true.
            disconnect();
            if (reader != null) reader.close();
        }
    }

    /**
     * Does nothing before the first connection is opened, so closed keeps its earlier value in
     * that case.
     */
    public void disconnect() {
        if (connection == null) return;
        closed.set(true);
        connection.disconnect();
    }

    /**
     * Adds task_time to the caller's own payload object, trims the reply, and rethrows any
     * failure, including a checked IOException, without a throws clause.
     */
    public final String requestText(URL url, JSONObject payload) {
        if (payload == null) payload = new JSONObject();
        try {
            if (taskTime != 0) {
                payload.put("task_time", taskTime);
            }
            String data = payload.toString();
            String.format("request %s [%s] => %s", url.toString(), authToken == null ? "" : authToken.getToken() != null ? authToken.getToken() : authToken.getDeviceId(), data);
            String text = sendRequest(url, data).trim();
            String.format("response %s => %s", url.toString(), text);
            return text;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Resets response so an empty or failed reply never returns stale data. Non-JSON bodies are
     * tolerated only on non-2xx. Any non-2xx throws an IOException carrying the "error" field,
     * e.g. 404 with {"error":"not found"} gives "not found"; an HTML 500 page gives a null
     * message.
     */
    public JSONObject requestObject(URL url, JSONObject payload) throws IOException, JSONException {
        response = new JSONObject();
        String res = requestText(url, payload);
        if (res.length() > 0) {
            try {
                response = new JSONObject(res);
            } catch (JSONException e) {
                if (responseCode / 100 != 2) {
                    // ignored.
                } else {
                    throw e;
                }
            }
        }
        if (responseCode / 100 != 2) {
            final String error = response.optString("error", null);
            throw new IOException(error);
        } else {
            return response;
        }
    }

    /**
     * An empty body gives an empty array; responseCode is not consulted, and a JSONException
     * escapes unchecked through sneakyThrow.
     */
    public JSONArray requestArray(URL url, JSONObject payload) throws IOException {
        try {
            String res = requestText(url, payload);
            if (res.length() > 0) {
                try {
                    return new JSONArray(res);
                } catch (JSONException e) {
                    throw e;
                }
            } else {
                return new JSONArray();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Each non-null option writes its fields into the payload; the payload is created here only
     * when at least one option is given, otherwise requestText creates it.
     */
    public JSONObject requestWithOptions(URL url, JSONObject payload, RequestParam... options) throws IOException, JSONException {
        for (RequestParam param : options) {
            if (payload == null) payload = new JSONObject();
            if (param != null)
                param.toJSON(payload);
        }
        return requestObject(url, payload);
    }

    public void useGetMethod() { this.useGet = true; }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception object propagates unchanged;
        // the RuntimeException return type is never produced and only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
