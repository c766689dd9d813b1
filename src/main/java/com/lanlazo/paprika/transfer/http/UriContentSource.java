/*
 * Apache content producer that streams a byte range of a uri into the response through the
 * server's copyFromUri.
 */
package com.lanlazo.paprika.transfer.http;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.apache.http.entity.ContentProducer;

public class UriContentSource implements ContentProducer {
	public final HttpTransferServer.ServerRequestHandler session;
	public final Uri uri;
	public final long rangeStart;
	public final long rangeEnd;
	public final URL url;

	public UriContentSource(HttpTransferServer.ServerRequestHandler session, Uri uri, long rangeStart, long rangeEnd, URL url) {
		this.session = session;
		this.uri = uri;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.url = url;
	}

	@Override
	public void writeTo(OutputStream outstream) {
		try {
			session.server.copyFromUri(uri, rangeStart, rangeEnd, url, outstream);
		} catch (IOException e) {
			// A copy failure cancels the whole server instead of propagating, so writeTo returns
			// normally.
			session.server.cancel();
		} finally {
			// The url is recorded as completed whether or not the copy succeeded.
			session.server.completedUrls.add(url);
		}
	}
}
