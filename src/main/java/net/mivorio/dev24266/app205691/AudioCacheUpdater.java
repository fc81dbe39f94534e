/*
 * Prefers the registered map, so the change lands in the map the rest of the app is using and its
 * status listener, if set, is told; without one it reads the file, and a missing file starts a
 * fresh map. The entry is then pinned and marked DOWNLOADED at PATH and the whole map written
 * back. Runs in the foreground under its own notification id.
 */
package net.mivorio.dev24266.app205691;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name if there is one, else the file's contents), writes the file and
 * broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    private static final String PREFIX = "net.mivorio.dev24266.app205691.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null)
                || !"net.mivorio.dev24266.app205691.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.KEY");
        String path = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.PATH");
        // Only a null key or path is rejected; empty ones pass, while the filename must be
        // non-empty.
        if ((filename == null) || (filename.length() == 0) || (key == null) || (path == null)) {
            broadcast(PREFIX + "ERROR", intent);
            return;
        }
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = readCache(filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Checked before any change, so a cancelled request leaves both map and file
            // untouched.
            if (cancelled) {
                broadcast(PREFIX + "CANCELLED", intent);
                return;
            }
            // setPath creates the entry; setState comes last so a status listener sees path and
            // pinned already set when DOWNLOADED is reported.
            cache.setPath(key, path);
            cache.setCached(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            writeCache(filename, cache);
            broadcast(PREFIX + "SAVED", intent);
        } catch (Exception e) {
            e.printStackTrace();
            broadcast(PREFIX + "ERROR", intent);
        }
    }
}
