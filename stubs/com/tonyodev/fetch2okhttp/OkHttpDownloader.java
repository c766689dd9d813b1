// Stand-in for Fetch2's OkHttp downloader (com.tonyodev.fetch2okhttp): fetches through the given OkHttpClient.
package com.tonyodev.fetch2okhttp;

import com.tonyodev.fetch2core.Downloader;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpDownloader implements Downloader {
    private final OkHttpClient client;

    public OkHttpDownloader(OkHttpClient client) {
        this.client = client != null ? client : new OkHttpClient();
    }

    @Override
    public Downloader.Response execute(String url) throws IOException {
        // A bare GET: no Range or request headers, which Fetch2's downloader sends.
        okhttp3.Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        return new Downloader.Response(response.code(), response.body().contentLength(), response.body().byteStream(), response);
    }
}
