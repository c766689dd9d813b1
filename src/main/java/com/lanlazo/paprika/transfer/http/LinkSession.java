/*
 * Collects transfers as FileEntry items instead of performing them, so that a subclass's execute
 * can run them in bulk. executeAndClear runs them and always empties the queue, even when execute
 * throws.
 */
package com.lanlazo.paprika.transfer.http;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class LinkSession extends StreamTransferTask {
	/**
	 * An inner class, so entries can only be made through a LinkSession instance; resumable
	 * decides whether ActiveEngine.runItem uses doTransfer or resumeDownload.
	 */
	public class FileEntry {
		public boolean resumable;
		public URL url;
		public Uri uri;
		public long offset;
		public long rangeStart;
		public long rangeEnd;

		public FileEntry(boolean resumable, URL url, Uri uri, long offset) {
			this.resumable = resumable;
			this.url = url;
			this.uri = uri;
			this.offset = offset;
		}

		public FileEntry(boolean resumable, URL url, Uri uri, long offset, long rangeStart, long rangeEnd) {
			this.resumable = resumable;
			this.url = url;
			this.uri = uri;
			this.offset = offset;
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
		}
	}

	public final List<FileEntry> items = new ArrayList<>();

	public abstract void execute(final int threadCount) throws IOException;

	public LinkSession(Context context) {
		super(context);
	}

	@Override
	public void doTransfer(final Uri uri, final long offset, final long rangeStart, final long rangeEnd, final URL url) {
		// Only queues a resumable entry; no I/O happens here.
		items.add(new FileEntry(true, url, uri, offset, rangeStart, rangeEnd));
	}

	public void executeAndClear(final int threadCount) throws IOException {
		try {
			execute(threadCount);
		} finally {
			synchronized (items) {
				items.clear();
			}
		}
	}
}
