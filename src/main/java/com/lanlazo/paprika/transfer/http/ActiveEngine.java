/*
 * Runs queued file entries concurrently on a fixed thread pool, with one HttpTransfer per entry.
 * Each running transfer is registered in activeTransfers so that cancel and speed-limit changes
 * reach it. The first failure cancels the whole session and is rethrown from execute.
 */
package com.lanlazo.paprika.transfer.http;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ActiveEngine  extends LinkSession {
	public final List<HttpTransfer> activeTransfers = Collections.synchronizedList(new ArrayList<>());

	public ActiveEngine(Context context) {
		super(context);
	}

	@Override
	public void cancel() {
		super.cancel();
		// A synchronized list must be locked while it is iterated; otherwise a concurrent add or
		// remove from runItem could break the loop.
		synchronized (activeTransfers) {
			for (HttpTransfer instance : activeTransfers) {
				instance.cancel();
			}
		}
	}

	@Override
	public void execute(int threadCount) throws IOException {
		ExecutorService executorService = Executors.newFixedThreadPool(Math.max(threadCount, 1));
		final List<IOException> errorSink = Collections.synchronizedList(new ArrayList<>());
		for (final FileEntry item : items) {
			if (cancelled.get()) {
				break;
			}
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					if (cancelled.get()) {
						return;
					}
					try {
						runItem(ActiveEngine.this, item);
					} catch (IOException e) {
						// One failing entry cancels the session, so entries still queued return at
						// their cancelled check.
						cancel();
						errorSink.add(e);
					} catch (RuntimeException e) {
						e.printStackTrace();
						cancel();
						// Runtime errors are recorded as an IOException with no message.
						errorSink.add(new IOException());
					}
				}
			});
		}
		executorService.shutdown();
		int cntWait = 0;
		// Waits in 10 s slices up to 1800 times, about five hours; an interrupt stops the wait
		// while tasks may still be running.
		while (cntWait < 1800) {
			try {
				if (executorService.awaitTermination(10, TimeUnit.SECONDS)) {
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
			cntWait++;
		}
		if (errorSink.size() > 0) {
			// Only the first recorded error is thrown; later ones are dropped.
			throw errorSink.get(0);
		}
	}

	@Override
	public void setSpeedLimit(long speedLimit) {
		this.speedLimit = speedLimit;
		synchronized (activeTransfers) {
			for (HttpTransfer instance : activeTransfers) {
				instance.speedLimit = this.speedLimit;
			}
		}
	}

	public static void runItem(ActiveEngine engine, FileEntry item) throws IOException {
		HttpTransfer instance = new HttpTransfer(engine.context);
		instance.listener = engine.listener;
		instance.speedLimit = engine.speedLimit;
		// Each transfer is registered before it starts and removed in finally, so cancel and
		// setSpeedLimit touch only running transfers.
		engine.activeTransfers.add(instance);
		try {
			// Resumable entries go through doTransfer; the others are fetched with resumeDownload
			// from their offset.
			if (item.resumable) {
				instance.doTransfer(item.uri, item.offset, item.rangeStart, item.rangeEnd, item.url);
			} else {
				instance.resumeDownload(item.url, item.uri, item.offset);
			}
		} finally {
			engine.activeTransfers.remove(instance);
		}
	}
}
