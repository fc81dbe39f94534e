package net.mivorio.dev24266.app205691;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of one track, with what it can do for that track.
 */
public class AudioPlayer {

    public enum Capability {
        /** Moving to a position, which a live stream cannot do. */
        SEEK_TO
    }

    final MediaPlayer mediaPlayer;
    private final boolean stream;

    AudioPlayer(MediaPlayer mediaPlayer, boolean stream) {
        this.mediaPlayer = mediaPlayer;
        this.stream = stream;
    }

    public boolean supports(Capability capability) {
        return capability == Capability.SEEK_TO && !stream;
    }

    public void seekTo(int milliseconds) {
        mediaPlayer.seekTo(milliseconds);
    }
}
