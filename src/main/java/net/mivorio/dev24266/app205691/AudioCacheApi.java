/*
 * Declares what a client can call on the audio cache: download requests, queries and setters for a
 * key's state, saved index, flag and path, and deletion. StatusListener is the callback through
 * which a key's new CacheItem.CacheState is reported.
 */
package net.mivorio.dev24266.app205691;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. Keys are the track URIs.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    boolean downloadSimple(String key);

    boolean startDownload(String key, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    boolean isItemLoaded(String key);

    String getCacheDirectory();

    CacheItem getItem(String key);

    String getItemName(String key);

    boolean deleteItem(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    void setItemIndex(String key, int index);

    void setItemState(String key, CacheItem.CacheState state);

    void setItemStateAt(String key, int index, CacheItem.CacheState state);

    void setItemFlag(String key, boolean flag);
}
