// Stand-in for Fetch2 (com.tonyodev.fetch2core): the HTTP client a Fetch instance downloads with.
package com.tonyodev.fetch2core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface Downloader {

    enum FileDownloaderType { SEQUENTIAL }

    /** Opens a GET of url; the caller reads body and closes the response. */
    Response execute(String url) throws IOException;

    final class Response implements Closeable {
        public final int code;
        public final long contentLength;
        public final InputStream body;
        private final Closeable closer;

        public Response(int code, long contentLength, InputStream body, Closeable closer) {
            this.code = code;
            this.contentLength = contentLength;
            this.body = body;
            this.closer = closer;
        }

        public boolean isSuccessful() {
            return code >= 200 && code < 300;
        }

        @Override
        public void close() throws IOException {
            closer.close();
        }
    }
}
