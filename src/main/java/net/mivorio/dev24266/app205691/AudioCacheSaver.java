/*
 * Runs as a foreground service under its own notification id. No registered map means ERROR, and a
 * service already destroyed answers CANCELLED before writing. writeCache goes through AtomicFile,
 * so a failed write leaves the previous file in place.
 */
package net.mivorio.dev24266.app205691;

import android.content.Intent;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that cache file and
 * broadcasts SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    private static final String PREFIX = "net.mivorio.dev24266.app205691.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver", R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            broadcast(PREFIX + "ERROR", intent);
            return;
        }
        if (cancelled) {
            broadcast(PREFIX + "CANCELLED", intent);
            return;
        }
        try {
            // The map is serialised by toJson under its own lock, so changes from other threads
            // wait until the snapshot is taken.
            writeCache(filename, cache);
            broadcast(PREFIX + "SAVED", intent);
        } catch (Exception e) {
            e.printStackTrace();
            broadcast(PREFIX + "ERROR", intent);
        }
    }
}
