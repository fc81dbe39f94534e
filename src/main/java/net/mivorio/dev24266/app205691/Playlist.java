package net.mivorio.dev24266.app205691;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track and the shuffle and repeat modes. Indexes and
 * {@link #getItem(int)} refer to {@link #originalItems}, the order the list shows; {@link #items}
 * is the play order, which {@link #shuffle()} reorders.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL is a next asked for by the user; AUTOMATIC follows the end of a track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String metadata;
    public String settings;
    public String options;
    public String extras;
    /** The asset folder of ASSET tracks; "" is the assets root. */
    public String folder = "";
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public int currentIndex = -1;
    public List<AudioItem> originalItems = new ArrayList<>();
    public List<AudioItem> items = new ArrayList<>();
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private Playlist() {
    }

    /** The playlist that a storage has loaded. */
    public Playlist(Storage storage, Context context) throws IOException {
        try {
            JSONObject json = storage.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            metadata = json.optString("metadata", null);
            settings = json.optString("settings", null);
            options = json.optString("options", null);
            extras = json.optString("extras", null);
            folder = json.optString("folder", "");
            ownerClassName = json.optString("ownerClassName", null);
            loadMode = LoadMode.valueOf(json.getString("loadMode"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            timestamp = json.getLong("timestamp");
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = track.getString("uri");
                builder.title = track.optString("title", "");
                builder.description = track.optString("description", "");
                builder.trackType = AudioItem.TrackType.valueOf(track.getString("trackType"));
                originalItems.add(builder.build());
            }
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                items.add(originalItems.get(order.getInt(i)));
            }
            setCurrentIndex(json.optInt("currentIndex", -1));
        } catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
            throw new IOException("Invalid playlist", e);
        }
    }

    /** Whether the playlist is built by the playlist manager, which can also refresh it. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** Playlists are plain objects: nothing needs setting up before they are compared. */
    public static void prepare() {
    }

    public int size() {
        return originalItems.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < originalItems.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? originalItems.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Playlists are the same when their ids are; reloaded or expanded copies count as the same. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtil.equal(id, other.id);
    }

    /** Playback controls for a row apply only to the current track. */
    public boolean canModify(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    private List<AudioItem> playOrder() {
        return shuffleMode == ShuffleMode.SHUFFLE ? items : originalItems;
    }

    /**
     * Moves to the next track of the play order. At the end of the list, an AUTOMATIC advance
     * stops unless all tracks repeat, and one that repeats the track stays on it. Returns false
     * when there is no next track.
     */
    public boolean advance(AdvanceType type) {
        List<AudioItem> order = playOrder();
        if (order.isEmpty()) return false;
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return true;
        int next = order.indexOf(getCurrentItem()) + 1;
        if (next >= order.size()) {
            if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) return false;
            next = 0;
        }
        currentIndex = originalItems.indexOf(order.get(next));
        return true;
    }

    /** Moves to the previous track of the play order, from the first to the last. */
    public void previous() {
        List<AudioItem> order = playOrder();
        if (order.isEmpty()) return;
        int previous = order.indexOf(getCurrentItem()) - 1;
        if (previous < 0) previous = order.size() - 1;
        currentIndex = originalItems.indexOf(order.get(previous));
    }

    /** Puts the tracks in a new random play order that starts with the current track. */
    public void shuffle() {
        items = new ArrayList<>(originalItems);
        Collections.shuffle(items);
        AudioItem current = getCurrentItem();
        if (current != null) {
            items.remove(current);
            items.add(0, current);
        }
    }

    /** Builds a playlist from tracks that the caller adds. */
    public static class Builder {

        public enum State { BUILDING, CANCELLED, DONE }

        public String id;
        public State state = State.BUILDING;
        public List<AudioItem> items;
        public long timestamp;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        public Builder(Context context) {
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            if (items != null) playlist.originalItems = new ArrayList<>(items);
            playlist.items = new ArrayList<>(playlist.originalItems);
            playlist.timestamp = timestamp;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Builds a playlist's tracks from the parallel arrays of files, titles, descriptions and track
     * type names. It may be cancelled from another thread.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, CANCELLED, DONE }

        public volatile State state = State.PENDING;
        public String metadata;
        public String settings;
        public String options;
        public String extras;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per index; arrays of different lengths add none. */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                if (state == State.PENDING) state = State.RUNNING;
            }
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.trackType = AudioItem.TrackType.valueOf(types[i]);
                    tracks.add(builder.build());
                }
            }
            return this;
        }

        /** The expanded playlist, or null when cancelled. */
        public synchronized Playlist build() {
            if (isCancelled()) return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.metadata = metadata;
            playlist.settings = settings;
            playlist.options = options;
            playlist.extras = extras;
            playlist.originalItems = new ArrayList<>(tracks);
            playlist.items = new ArrayList<>(tracks);
            playlist.timestamp = System.currentTimeMillis();
            state = State.DONE;
            return playlist;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /** Loads and saves a playlist as JSON in a private file. */
    public static class Storage {

        public enum State { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        public volatile State state = State.PENDING;
        /** When the stored playlist was built. */
        public long timestamp;
        private JSONObject json;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            try {
                json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("metadata", playlist.metadata);
                json.put("settings", playlist.settings);
                json.put("options", playlist.options);
                json.put("extras", playlist.extras);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("loadMode", playlist.loadMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("timestamp", playlist.timestamp);
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.originalItems) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("trackType", item.trackType.name());
                    tracks.put(track);
                }
                json.put("items", tracks);
                JSONArray order = new JSONArray();
                for (AudioItem item : playlist.items) {
                    order.put(playlist.originalItems.indexOf(item));
                }
                json.put("order", order);
                timestamp = playlist.timestamp;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) return;
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Invalid playlist file " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (json == null || state == State.FAILED) throw new IOException("Nothing to save");
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
            state = State.DONE;
        }
    }
}
