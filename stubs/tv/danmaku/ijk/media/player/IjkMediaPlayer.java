// Replacement for ijkplayer's native player (no native libraries here): plays through Android's MediaPlayer.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;

public class IjkMediaPlayer extends MediaPlayer implements IMediaPlayer {

    /** Nothing to load: the playback runs in Android's own MediaPlayer. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        super.seekTo((int) msec);
    }
}
