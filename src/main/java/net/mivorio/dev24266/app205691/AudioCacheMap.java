/*
 * Backs the cache with a LinkedHashMap in access order whose removeEldestEntry caps it at capacity
 * and deletes the evicted entry's file. Setters create missing entries through entry(), getters do
 * not, and each get or put counts as use for eviction. Per-key access is synchronized on the map
 * instance, and setStateAt calls the status listener only after releasing that lock. toJson and
 * fromJson carry entries in recency order, so a saved and reloaded map evicts in the same order.
 */
package net.mivorio.dev24266.app205691;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: one CacheItem per track URI, at most capacity entries. When a new entry pushes
 * out the least recently used one, that entry's downloaded file is deleted and the delete listener
 * told. State changes are reported to the status listener. All methods may be called from any
 * thread.
 */
public class AudioCacheMap {

    /**
     * deleted is File.delete's result; the entry is removed even when it is false, and the
     * listener hears only about paths where a file existed.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * Capacity 0 evicts each new entry on the put that adds it, so this shared map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Directory that downloaded files go to; set once from the application context. */
    private static volatile String directory = "";

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true selects access order: get and put move a key to the end, so the
        // eldest entry is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put; with capacity 2 and a third key added, size 3 exceeds it
                // and the eldest is dropped. One entry goes per put.
                if (size() <= capacity) {
                    return false;
                }
                String path = eldest.getValue().path;
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        boolean deleted = file.delete();
                        DeleteListener listener = AudioCacheMap.this.deleteListener;
                        if (listener != null) {
                            listener.onDeleted(eldest.getKey(), path, deleted);
                        }
                    }
                }
                return true;
            }
        };
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, so downloads then go to
     * app-private internal storage. Must run before createPath is used.
     */
    static void init(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio_cache");
        }
        directory = dir.getAbsolutePath();
    }

    /** The entry for key, created when absent; null for a null key. Call with the lock held. */
    private CacheItem entry(String key) {
        if (key == null) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Creating an entry is a put, so it can evict another key and delete that key's file.
            items.put(key, item);
        }
        return item;
    }

    /** Copies every entry of other into this map; other's entries win. */
    public void merge(AudioCacheMap other) {
        // Copies are taken under other's lock and inserted under this one, never holding both, so
        // merges in opposite directions between two maps cannot deadlock. Entries arrive in
        // other's recency order and each insert can evict.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public void setState(String key, CacheItem.CacheState state) {
        setStateAt(key, -1, state);
    }

    /** Sets the state and, unless index is negative, the saved position. */
    public void setStateAt(String key, int index, CacheItem.CacheState state) {
        boolean changed;
        // A state write creates the entry, even when the state is NONE; changed is computed here
        // under the lock.
        synchronized (this) {
            CacheItem item = entry(key);
            if (item == null) {
                return;
            }
            changed = (item.state != state);
            item.state = state;
            if (index >= 0) {
                item.index = index;
            }
        }
        // The listener runs after the lock is released, so a listener that takes its own locks
        // cannot deadlock against map users on other threads. Only a real change is reported:
        // setting DOWNLOADED twice notifies once.
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setCached(String key, boolean cached) {
        CacheItem item = entry(key);
        if (item != null) {
            item.pinned = cached;
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.pinned;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = entry(key);
        if (item != null) {
            // null is stored as an empty path, which getName's length check relies on.
            item.path = (path != null) ? path : "";
        }
    }

    /** A file path in the cache directory for key, unique per key. */
    public String createPath(String key) {
        // guessFileName derives a name from the URL; the hex hash of the key tells apart keys with
        // the same name, such as two URLs both ending in track.mp3. key must not be null.
        String name = URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /** A copy of the entry for key, or an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /** The file name of the entry's download, or "" when it has none. */
    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return ((item != null) && (item.path.length() > 0)) ? new File(item.path).getName() : "";
    }

    public synchronized void setIndex(String key, int index) {
        CacheItem item = entry(key);
        if (item != null) {
            item.index = index;
        }
    }

    /**
     * Iterating entrySet does not reorder an access-ordered map, so the array runs from least to
     * most recently used; these field names must match fromJson.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject itemJson = new JSONObject();
            itemJson.put("key", entry.getKey());
            itemJson.put("path", item.path);
            itemJson.put("pinned", item.pinned);
            itemJson.put("state", item.state.name());
            itemJson.put("index", item.index);
            array.put(itemJson);
        }
        return new JSONObject().put("items", array);
    }

    /**
     * Built without a delete listener; if the array holds more entries than capacity, the eldest
     * are evicted and their files deleted without being reported. items and key are required and
     * throw JSONException when missing; other fields fall back to defaults.
     */
    static AudioCacheMap fromJson(JSONObject json, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject itemJson = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = itemJson.optString("path", "");
            item.pinned = itemJson.optBoolean("pinned", false);
            // valueOf throws IllegalArgumentException, not JSONException, for an unknown state
            // name.
            item.state = CacheItem.CacheState.valueOf(itemJson.optString("state", "NONE"));
            item.index = itemJson.optInt("index", 0);
            map.items.put(itemJson.getString("key"), item);
        }
        return map;
    }
}
