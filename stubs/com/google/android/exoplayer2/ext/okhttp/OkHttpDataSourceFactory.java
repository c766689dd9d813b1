// Stand-in for ExoPlayer's OkHttp extension (not served): hands every request on to ExoPlayer's own DefaultHttpDataSource.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import okhttp3.Call;

public final class OkHttpDataSourceFactory implements DataSource.Factory {

    private final DefaultHttpDataSource.Factory httpFactory;

    /** The call factory is not used: the requests go through HttpURLConnection, which follows redirects as OkHttp does. */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent) {
        httpFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setAllowCrossProtocolRedirects(true);
    }

    @Override
    public DataSource createDataSource() {
        return httpFactory.createDataSource();
    }
}
