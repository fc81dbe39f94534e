/*
 * Handles each request in turn: a missing or empty FILENAME is an error, otherwise readCache
 * parses the file and the map is registered so other code can fetch it by that name. It is built
 * with notification id 0, so it never enters the foreground. Each broadcast action is PREFIX plus
 * the outcome.
 */
package net.mivorio.dev24266.app205691;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the cache file named by FILENAME, registers the map under that name
 * (AudioCacheService.putCache) and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    private static final String PREFIX = "net.mivorio.dev24266.app205691.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if ((filename == null) || (filename.length() == 0)) {
            broadcast(PREFIX + "ERROR", intent);
            return;
        }
        try {
            AudioCacheMap cache = readCache(filename);
            // Checked after the read, so a service destroyed mid-read never registers its map.
            if (cancelled) {
                broadcast(PREFIX + "CANCELLED", intent);
                return;
            }
            AudioCacheService.putCache(filename, cache);
            broadcast(PREFIX + "LOADED", intent);
        } catch (FileNotFoundException e) {
            broadcast(PREFIX + "FILE_NOT_FOUND", intent);
        } catch (Exception e) {
            e.printStackTrace();
            broadcast(PREFIX + "ERROR", intent);
        }
    }
}
