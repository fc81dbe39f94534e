package net.mivorio.dev24266.app205691;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings kept in the app's preferences.
 */
public final class PodcastPreferences {

    private static final String PREFS_NAME = "net.mivorio.dev24266.app205691.PodcastPreferences";
    private static final String KEY_STREAM_TYPE = "STREAM_TYPE";

    private PodcastPreferences() {
    }

    /** The chosen player type; STREAM unless another one was stored. */
    public static PlayerType getStreamType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_STREAM_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
