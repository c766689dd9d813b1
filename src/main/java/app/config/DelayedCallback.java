package app.config;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks in the background whether the Internet can really be reached (a TCP connection to a
 * well-known DNS server) and then hands the answer to the callback on the main thread. Created
 * and started in one step: {@code new DelayedCallback(available -> ...)}.
 * The probe address is a setting: system properties "connectivity.check.host" and
 * "connectivity.check.port" (default 8.8.8.8:53).
 */
public class DelayedCallback extends AsyncTask<Void, Void, Boolean> {

    private static final int TIMEOUT_MS = 1500;

    public interface Callback {
        void onResult(Boolean available);
    }

    private final Callback callback;

    public DelayedCallback(Callback callback) {
        this.callback = callback;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        String host = System.getProperty("connectivity.check.host", "8.8.8.8");
        int port = Integer.parseInt(System.getProperty("connectivity.check.port", "53"));
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean available) {
        callback.onResult(available);
    }
}
