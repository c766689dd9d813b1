// Stand-in for ijkplayer's player interface: the members the app and its IjkVideoView use.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    void seekTo(long msec) throws IllegalStateException;

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }
}
