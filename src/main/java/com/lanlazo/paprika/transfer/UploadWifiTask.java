/*
 * Runs the upload through a local server on port 4174 instead of a remote key service. doTransfer
 * sends no request and only points sessionKey at the loopback API and forces DIRECT mode.
 * createSession returns a LocalSession, which answers each request by having the shared
 * ConnectionServer build a response from the JSON body. transferSession opens the socket and its
 * accept thread before the base transfer and waits for that thread afterwards. cancel clears the
 * server's key and listener and closes its socket.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.net.ConnectionServer;
import com.lanlazo.paprika.transfer.net.SocketAcceptor;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadWifiTask extends UploadTask {

    public ConnectionServer localServer = new ConnectionServer();

    /**
     * Session whose requests never leave the process; retry is turned off, and a body that is not
     * valid JSON becomes an IOException.
     */
    public class LocalSession extends com.lanlazo.paprika.transfer.net.TransferTask {
        public LocalSession(Context context, com.lanlazo.paprika.transfer.net.TransferTask.FileItem[] files) {
            super(context, null, files);
            disableRetry();
        }

        @Override
        public String sendRequest(URL url, String data) throws IOException {
            try {
                return localServer.buildPassiveResponse(new JSONObject(data)).toString();
            } catch (JSONException e) {
                throw new IOException();
            }
        }
    }

    @Override
    public com.lanlazo.paprika.transfer.net.TransferTask createSession(String key) {
        return new LocalSession(context, buildFileItems());
    }

    public UploadWifiTask(Context context, File[] files) {
        super(context, files);
    }

    public UploadWifiTask(Context context, List<FileInfo> files) {
        super(context, files);
    }

    @Override
    public String getAnalyticsCategory() {
        return "send_wifi";
    }

    /**
     * Network waiting and auth are skipped because everything runs on the local server.
     */
    @Override
    public void waitForNetwork() {
    }

    @Override
    public void ensureAuth() {
    }

    @Override
    public void doTransfer() {
        sessionKey = String.format(Locale.ENGLISH, "http://127.0.0.1:%d/api/", 4174);
        mode = Mode.DIRECT;
    }

    @Override
    public boolean transferSession(com.lanlazo.paprika.transfer.net.TransferTask t) {
        ConnectionServer server = localServer;
        boolean started = true;
        try {
            (server.serverSocket = new ServerSocket(4174)).setReuseAddress(true);
            server.serverSocket.setSoTimeout(10000);
        } catch (IOException e) {
            e.printStackTrace();
            started = false;
        }
        if (started) {
            (server.serverThread = new Thread(new SocketAcceptor(server))).start();
        }
        if (!started) {
            return false;
        }

        boolean result = super.transferSession(t);

        try {
            Thread acceptThread = localServer.serverThread;
            if (acceptThread != null) {
                // After the base transfer, the accept thread gets up to 10 seconds to end, and its
                // socket is closed if it is still running.
                acceptThread.join(10000L);
                if (localServer.serverThread.isAlive()) {
                    localServer.closeServerSocket();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void cancel() {
        super.cancel();
        localServer.setKey(null);
        localServer.setListener(null);
        localServer.closeServerSocket();
    }
}
