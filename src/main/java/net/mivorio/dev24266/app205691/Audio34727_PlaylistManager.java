/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread. It reports each outcome through local broadcasts and records a progress status in
 * private shared preferences, so the static helpers can query it from any context. Loading reads a
 * stored playlist through Playlist.Storage, rejects it when it is older than a maximum age, and
 * hands it to AudioService. Expanding builds a new playlist from the current one plus track arrays
 * taken from string-array resources, and can save it afterward. The last loaded or expanded
 * playlist is kept in a static field shared by all instances. A cancel request is caught in
 * onStartCommand, where it sets a flag and cancels the active storage or expander that the worker
 * thread checks.
 */
package net.mivorio.dev24266.app205691;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio34727_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast string below begins with this prefix; getActionPrefix exposes it
     * to callers.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.";

    /**
     * Acted on in onStartCommand on the main thread, so it takes effect while other work is still
     * queued.
     */
    private static final String ACTION_CANCEL = "net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.action.CANCEL";

    private static final String ACTION_LOAD = "net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.action.SAVE";

    /**
     * Broadcast actions sent through the local broadcaster; ERROR and PLAYLIST_NOT_LOADED carry
     * the current status name under EXTRA_STATUS.
     */
    private static final String ERROR = "net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED = "net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "net.mivorio.dev24266.app205691.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev24266.app205691.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev24266.app205691.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev24266.app205691.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev24266.app205691.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev24266.app205691.PlaylistManager.extra.STATUS";
    /**
     * Maximum playlist age in milliseconds. createLoadIntent passes 0, which accepts any age; when
     * the extra is absent, onHandleIntent defaults to 86400000, one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev24266.app205691.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev24266.app205691.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev24266.app205691.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Shared preferences file that holds the status under PREF_STATUS, so getStatus can read it
     * without a running instance.
     */
    private static final String PREFS_NAME = "net.mivorio.dev24266.app205691.Audio34727.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because these are assigned on the worker thread but read and cancelled from the
     * main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.Storage playlistStorage;
    private volatile Playlist.Expander playlistExpander ;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives any one service instance; it is replaced after a successful load or
     * expand and read by save and expand.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the status; setStatus mirrors every change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel command and checked by the worker thread after loading
     * and before expanding.
     */
    private volatile boolean cancelled;

    public Audio34727_PlaylistManager() {
        super("Audio34727_PlaylistManager");
    }


    /**
     * Uses a maximum age of 0, so the loaded playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio34727_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null when the load is cancelled, reaches FAILED, is stale, the file is missing, or
     * an IOException occurs; each case except cancel and FAILED sets a matching status. For
     * example, with maxAge 86400000 and a timestamp 90000000 ms before now, the age exceeds the
     * limit, so the status is STALE and the result is null. A timestamp in the future gives a
     * negative age, which is also STALE unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistStorage = new Playlist.Storage();
        if (playlistStorage != null) {
            try {
                // The time is taken before the load, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);

                if (!playlistStorage.isCancelled()
                        && playlistStorage.state != Playlist.Storage.State.FAILED) {

                    long playlistAge = now - playlistStorage.timestamp;

                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAge <= 0 ||
                            playlistAge >= 0 && playlistAge <= maxAge) {
                        playlist = new Playlist(playlistStorage, this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent stores it as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, falling back to UNKNOWN when the key has never been written.
     * Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips storage and ends as ERROR_SAVING with an
     * error broadcast. On success the return stops control from falling through to that error
     * report.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.Storage(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change passes through here, which keeps the field and the stored preference in
     * step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(PREF_STATUS, status);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last value written by any
     * instance, even after the service has been destroyed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        switch (getStatus(contextWrapper)) {
            case LOADING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        switch (getStatus(contextWrapper)) {
            case SAVING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result is broadcast through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is allowed to finish
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null &&
                    (playlistStorage.state == Playlist.Storage.State.PENDING ||
                            playlistStorage.state == Playlist.Storage.State.RUNNING)) {
                playlistStorage.state = Playlist.Storage.State.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.Expander.State.PENDING ||
                        playlistExpander.state == Playlist.Expander.State.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The load counts as cancelled if the cancel flag is set or the storage or a
                    // leftover expander reports cancellation; that case becomes CANCELLED_LOADING.
                    if (!cancelled &&
                            (playlistStorage == null || !playlistStorage.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing was loaded, for example STALE or
                            // NOT_FOUND as set by loadPlaylist.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // An empty or absent filename is reported as a load error without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // The old ID is kept for error broadcasts, since the expanded playlist may
                    // never exist.
                    String playlistID = playlist.id;
                    Playlist newPlaylist = null;

                    // The four resource IDs come from the intent, and the string arrays they name
                    // are passed together to addTracks.
                    int filesResID = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    boolean saveAfterExpanding = false;

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only a non-empty filename allows a save after expanding; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = (intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false));
                    }
                    // Snapshot of the cancel flag, so the result checks below know whether this
                    // cancellation was already reported.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.Expander(
                                    playlist.id,
                                    playlist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);

                                // The expander takes over the current playlist's metadata,
                                // settings, options and extras, so the expanded playlist keeps
                                // them.
                                playlistExpander.metadata = playlist.metadata;
                                playlistExpander.settings = playlist.settings;
                                playlistExpander.options = playlist.options;
                                playlistExpander.extras = playlist.extras;

                                newPlaylist = playlistExpander.addTracks(
                                        files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Checked in order: cancelled before starting, expander cancelled during work,
                    // success, then any other failure such as missing resources.
                    if (cancelledBeforeExpanding) {
                        // the cancellation was already reported above
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);

                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the static playlist is replaced and the
                        // expansion is broadcast.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs after the expansion broadcast; savePlaylist sends its own
                        // PLAYLIST_SAVED or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist there is no ID to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or expanded, savePlaylist receives null and
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // cancellation is handled here so it is not queued behind running work
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.Storage.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
