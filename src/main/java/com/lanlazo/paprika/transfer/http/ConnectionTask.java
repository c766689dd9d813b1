/*
 * Runnable that serves one accepted socket through HttpTransferServer.serveConnection and prints
 * any IOException, since run cannot throw it.
 */
package com.lanlazo.paprika.transfer.http;

import java.io.IOException;
import java.net.Socket;

public final class ConnectionTask implements Runnable {
	public final Socket socket;

	public ConnectionTask(Socket socket) {
		this.socket = socket;
	}

	@Override
	public void run() {
		try {
			HttpTransferServer.serveConnection(socket);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
