// Stand-in for ExoPlayer's RTMP extension factory: its sources fail as an unsupported protocol does (see RtmpDataSource).
package com.google.android.exoplayer2.ext.rtmp;

import com.google.android.exoplayer2.upstream.DataSource;

public final class RtmpDataSourceFactory implements DataSource.Factory {
    @Override
    public DataSource createDataSource() {
        return new RtmpDataSource();
    }
}
