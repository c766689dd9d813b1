/*
 * Runs an accept loop for a ConnectionServer. Each accepted socket is handed to handleConnection
 * and closed afterwards. The loop ends when the server's socket field becomes null or a
 * SocketException is raised.
 */
package com.lanlazo.paprika.transfer.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class SocketAcceptor implements Runnable {
    public final ConnectionServer server;

    public SocketAcceptor(ConnectionServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        for (;;) {
            // Re-read on every pass, so clearing the field on the server stops the loop at the
            // next iteration.
            ServerSocket serverSocket = server.serverSocket;//mutable.
            if (serverSocket == null) {
                return;
            }
            try {
                Socket active = serverSocket.accept();
                try {
                    server.handleConnection(active);
                } finally {
                    // Closed even when handleConnection throws, so each socket is released once it
                    // has been handled.
                    active.close();
                }
            } catch (InterruptedIOException e) {
                // accept timed out; keep waiting
            } catch (SocketException e) {
                e.getMessage();
                // Closing the server socket makes accept throw a SocketException, which ends the
                // loop for good.
                break;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
