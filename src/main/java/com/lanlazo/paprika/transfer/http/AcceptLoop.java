/*
 * Runnable that runs the server's accept routine and prints any IOException instead of propagating
 * it.
 */
package com.lanlazo.paprika.transfer.http;

import java.io.IOException;

public final class AcceptLoop implements Runnable {

	@Override
	public void run() {
		try {
			HttpTransferServer.acceptConnections();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
