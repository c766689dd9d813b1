/*
 * Moves one file over HTTP with OkHttp. doTransfer uploads a byte range of a content uri as a PUT,
 * and resumeDownload fetches a url from an offset into a uri. Both build a request and pass it to
 * executeWithRetry, which retries 404s and connection errors for up to 10 seconds. activeCall
 * holds the in-flight call so that cancel can abort it from another thread.
 */
package com.lanlazo.paprika.transfer.http;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.paprika.transfer.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.connection.RouteException;

import okio.BufferedSink;

public class HttpTransfer extends StreamTransferTask {

	/**
	 * A connect timeout of 0 means no timeout; redirects are not followed, so resumeDownload can
	 * report the Location itself.
	 */
	public OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(0, TimeUnit.SECONDS)
			.followRedirects(false)
			.build();

	public Call activeCall;

	public HttpTransfer(Context context) {
		super(context);
	}

	public final Response executeWithRetry(Request.Builder builder) throws IOException {
		Response response = null;
		// Attempts run while count is 1 to 19. If the transfer is already cancelled, no attempt is
		// made and the max-retries exception follows.
		int count = 1;
		long activeTs = System.currentTimeMillis();
		// retry on 404 and connection errors until the wait times out
		while (count < 20 && !cancelled.get()) {
			// Socket errors, timeouts, route errors and OutOfMemoryError are swallowed and
			// retried. Other IOExceptions propagate, and runtime errors become IOExceptions.
			try {
				activeCall = client.newCall(builder.build());
				// The previous 404 response is closed before a new one replaces it.
				if (response != null) {
					response.close();
				}
				response = activeCall.execute();
				if (response.code() != 404) {
					break;
				}
			} catch (SocketException|SocketTimeoutException|RouteException|java.lang.OutOfMemoryError e) {
			} catch (IOException e) {
				throw e;
			} catch (RuntimeException e) {
				e.printStackTrace();
				throw new IOException(e.getMessage());
			}
			// The limit counts from the first attempt. With fast failures, sleeps of 4 x 0.2 s and
			// then 1 s total 10.8 s by the 15th attempt, which throws.
			if (System.currentTimeMillis() - activeTs >= 10000) {
				if (response != null) {
					response.close();
				}
				throw new ConnectException("Active wait timeout");
			}
			try {
				if (count < 5) {
					Thread.sleep(200);
				} else {
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			count++;
		}
		if (response == null) {
			throw new ConnectException("Active max retries exceeded");
		}
		return response;
	}

	@Override
	public void cancel() {
		super.cancel();
		// This also aborts the in-flight request, so a blocked execute returns promptly.
		if (activeCall != null) {
			activeCall.cancel();
		}
	}

	@Override
	public void doTransfer(final Uri uri, final long rangeStart, final long rangeEnd,
						   final long lastModified, final URL url) throws IOException {

		Request.Builder builder = new Request.Builder();
		builder.url(url);
		builder.header("User-Agent", "paprika/1.0 (Build/7.4.2)");

		if (lastModified > 0) {
			builder.header("Last-Modified", formatHttpDate(lastModified));
		}
		// Content-Range is sent only for a nonzero start; a start of 100 and an end of 1000 give
		// bytes 100-999/1000.
		if (rangeStart > 0) {
			try {
				String contentRange = String.format(Locale.ENGLISH, "bytes %d-%d/%d", rangeStart, rangeEnd - 1, rangeEnd);
				builder.header("Content-Range", contentRange);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		final MediaType mediaType = MediaType.parse("application/octet-stream");
		RequestBody bodyData = new RequestBody() {
			@Override
			public MediaType contentType() {
				return mediaType;
			}

			@Override
			public long contentLength() {
				// The declared body length is the range size, 900 bytes in that example.
				return rangeEnd - rangeStart;
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				copyFromUri(uri, rangeStart, rangeEnd, url, sink.outputStream());
			}
		};
		builder.put(bodyData);

		Response response = null;
		try {
			response = executeWithRetry(builder);
			if (!response.isSuccessful()) {
				throw new ResponseCodeException(response.code());
			}
		} finally {
			if (response != null) {
				response.body().close();
			}
		}
	}

	public void resumeDownload(URL url, Uri uri, final long offset) throws IOException {
		Request.Builder builder = new Request.Builder();
		builder.url(url);
		builder.header("User-Agent", "paprika/1.0 (Build/7.4.2)");
		// Identity encoding keeps contentLength equal to the raw bytes written to the uri.
		builder.header("Accept-Encoding", "identity"); // disable gzip
		if (offset > 0) {
			builder.header("Range", "bytes=" + offset + "-");
		}

		Response response = executeWithRetry(builder);

		// A redirect with a Location header is thrown as a ResponseCodeException carrying the
		// target url, which leaves the caller to retry there.
		if (response.isRedirect()) {
			String location = response.header("Location");
			if (location != null) {
				int code = response.code();
				URL redirectUrl = new URL(location);
				ResponseCodeException exception = new ResponseCodeException(code);
				exception.url = redirectUrl;
				response.close();
				throw exception;
			}
		}
		if (!response.isSuccessful()) {
			response.close();
			throw new ResponseCodeException(response.code());
		}

		long responseOffset = 0;
		String contentRangeHeader = response.header("Content-Range");
		if (contentRangeHeader != null) {
			// Takes the start of Content-Range, so bytes 500-999/1000 gives offset 500. Without
			// the header, as with a plain 200, writing starts at 0.
			Matcher matcher = Pattern.compile("bytes (\\d+)-(\\d*).*").matcher(contentRangeHeader);
			if (matcher.find()) {
				try {
					responseOffset = Long.parseLong(matcher.group(1));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		ResponseBody responseBody = response.body();
		long contentLength = responseBody.contentLength();
		long endPosition = -1;
		// An unknown length comes as -1, which skips the size check below.
		if (contentLength > 0) {
			endPosition = responseOffset + contentLength;
		}

		try {
			InputStream is = responseBody.byteStream();
			long transferredSize = copyToUri(url, is, uri, responseOffset, contentLength);

			// With offset 500 and length 500 the end is 1000, so copyToUri must report exactly 500
			// bytes.
			if (endPosition != -1 && endPosition != (responseOffset + transferredSize)) {
				throw new IOException("Wrong transfer size.");
			}

		} finally {
			responseBody.close();
		}

		String lastModifiedStr = response.header("Last-Modified");
		if (lastModifiedStr != null) {
			// An unparsable date leaves time at 0, so the file's modification time is left
			// unchanged.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
			long time = 0;
			try {
				time = sdf.parse(lastModifiedStr).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (uri != null && time > 0) {
				FileUtils.setLastModified(context, uri, time);
			}
		}
	}
}
