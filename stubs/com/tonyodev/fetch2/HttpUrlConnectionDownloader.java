// Stand-in for Fetch2 (com.tonyodev.fetch2): the default downloader, through HttpURLConnection.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Downloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlConnectionDownloader implements Downloader {

    /**
     * The downloader type is ignored; the real one can split PARALLEL downloads into ranges.
     */
    public HttpUrlConnectionDownloader(Downloader.FileDownloaderType fileDownloaderType) {
    }

    @Override
    public Response execute(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        int code = connection.getResponseCode();
        InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new Response(code, connection.getContentLengthLong(), body, connection::disconnect);
    }
}
