/*
 * Runs a state machine of Stopped, Preparing, Playing and Paused, moved by onStartCommand actions
 * and MediaPlayer callbacks. playItem builds a new MediaPlayer for each track and prepares it
 * asynchronously; onPrepared starts it once audio focus is held, otherwise it waits Paused until
 * focus returns. Completion advances the playlist or stops the service, and each setState is
 * mirrored into the playlist and broadcast as STATE_CHANGED. Playlists arrive through setPlaylist,
 * playUrl or the static hooks, which post to the main thread and adopt only a matching playlist.
 * The empty protected hooks let a subclass follow playback.
 */
package net.mivorio.dev24266.app205691;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Collections;

/**
 * Plays a playlist with MediaPlayer. Screens bind to it for its state and drive it with the
 * actions of {@link #onStartCommand}; it reports back through local broadcasts. While it plays it
 * holds the audio focus and shows a notification with the playback controls, and it pauses when
 * the audio becomes noisy (headphones unplugged).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * name() of these constants is sent as the STATE extra, so renaming one changes what receivers
     * get.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "net.mivorio.dev24266.app205691.";
    private static final String ACTION_URL = PREFIX + "audio.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_URL = PREFIX + "extra.URL";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    /** Below this position, in milliseconds, rewind goes to the previous track. */
    private static final int REWIND_RESTART_MS = 3000;

    /**
     * Main looper, where the service's lifecycle and callbacks run, so handOver touches the
     * service's fields on that same thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running instance, which the playlist manager's hooks hand playlists to. */
    private static AudioService instance;

    PlaybackState state = PlaybackState.Stopped;
    /**
     * Null before the first track and after releasePlayer; position, duration and seek check it
     * before use.
     */
    AudioPlayer player;
    /**
     * What the service believes it holds; requestFocus and abandonFocus skip the system call when
     * it already matches.
     */
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper focusHelper;
    /** The track that play starts at when it names none and the playlist has no current one. */
    public int startIndex;
    /**
     * autoStart, pendingPlaylistId and startIndex are set together by play(Intent) and consumed
     * together by adoptPlaylist.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    private Playlist playlist;
    /**
     * Last track given to playItem; stop leaves it set, which is why hasTrack also checks the
     * state.
     */
    private AudioItem currentItem;
    /**
     * Set by a transient focus loss while playing or by startPlayer without focus; onFocusGained
     * consumes it.
     */
    private boolean resumeOnFocusGain;
    private AudioFocusRequest playbackFocusRequest;
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Unplugging headphones pauses and gives up focus; pause does nothing unless
                // Playing.
                pause(true);
            }
        }
    };

    /** Called by the playlist manager, on its thread, with a playlist it has loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist manager, on its thread, with a playlist it has expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Posted to the main thread so the service is read and changed on the thread it runs on;
     * instance is read when the task runs, so a playlist arriving after onDestroy is dropped. A
     * playlist is taken only if it is the one held or the one a play request is waiting for.
     */
    private static void handOver(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && (loaded.isSamePlaylist(service.playlist)
                        || ObjectUtil.equal(loaded.id, service.pendingPlaylistId))) {
                    service.adoptPlaylist(loaded);
                }
            }
        });
    }

    /** Takes a newer copy of a playlist, keeping the current track, and starts it if asked to. */
    private void adoptPlaylist(Playlist loaded) {
        // indexOf uses AudioItem.equals (uri, title, description, type), so the playing track
        // stays current in the new copy; if it is not found, the copy keeps its own current index.
        int index = currentItem != null ? loaded.originalItems.indexOf(currentItem) : -1;
        if (index != -1) loaded.setCurrentIndex(index);
        // The new copy has not seen the setState calls made on the old one.
        loaded.playbackState = state;
        playlist = loaded;
        // Consumed once: both fields are cleared so a later load of the same id is adopted without
        // restarting playback.
        if (autoStart && ObjectUtil.equal(loaded.id, pendingPlaylistId)) {
            autoStart = false;
            pendingPlaylistId = null;
            play(startIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published here so the static hooks can reach this instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this, this);
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(noisyReceiver);
        releasePlayer();
        abandonFocus();
        stopForeground(true);
        // Cleared only if still this, so a late onDestroy of an older instance cannot clear a
        // newer one.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; nothing is played and, with the new instance at
        // Stopped, the idle type is returned.
        if (intent != null) {
            String action = intent.getAction();
            // Actions come from overridable getters that the notification buttons also use, so a
            // subclass renaming them keeps both in step.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPrevAction().equals(action)) {
                rewind();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // Decided after the action ran: a PLAY for a new track returns while still Preparing, so
        // START_NOT_STICKY; resuming a paused track with focus granted sets Playing at once and
        // gives START_STICKY.
        return state == PlaybackState.Playing ? getForegroundType() : getIdleType();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /** What onStartCommand returns while playing: restart the service if the system kills it. */
    int getForegroundType() {
        return START_STICKY;
    }

    /** What onStartCommand returns while not playing. */
    int getIdleType() {
        return START_NOT_STICKY;
    }

    /** Called when a track starts or resumes playing. */
    protected void onPlaybackStarted() {
    }

    /** Called when a track has played to its end. */
    protected void onPlaybackCompleted() {
    }

    /**
     * Called after the player paused and, when asked, focus was abandoned.
     */
    protected void onPlaybackPaused() {
    }

    /**
     * Called after stop has released the player and focus, just before stopSelf.
     */
    protected void onPlaybackStopped() {
    }

    /** Called when playback of the track with the given uri moves to a position. */
    protected void onPositionChanged(String stream, long milliseconds) {
    }

    /** Called when the track with the given uri becomes the one that plays. */
    protected void onTitleChanged(String stream) {
    }

    /**
     * Plays the track of the TRACK_INDEX extra, or with none the current or start track. A track
     * that is paused resumes; one that plays or is being prepared goes on. A track of a playlist
     * named by PLAYLIST_ID that this service does not hold is played once that playlist has loaded.
     */
    void play(Intent intent) {
        // -1 means no index was given.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAYLIST_ID other than the held playlist's is deferred; without a load intent the
        // request is dropped, as the return below applies either way.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                // A missing index (-1) becomes 0, the first track.
                startIndex = Math.max(index, 0);
                autoStart = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // pendingPlaylistId stays set, so that playlist is still adopted when it
                    // arrives, just not started.
                    autoStart = false;
                }
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        if (playlist == null) return;
        // Fallback: with -1 and current index 3 the track is 3; with no current index it is
        // startIndex.
        if (index == -1) index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : startIndex;
        AudioItem item = playlist.getItem(index);
        // An index without an item ends here, before the current index is touched.
        if (item == null) return;
        // The current index moves even when the same track keeps playing.
        playlist.setCurrentIndex(index);
        // Same track and not stopped: Paused resumes, while Preparing or Playing continue, so
        // pressing play on a preparing track does not restart it.
        if (item.equals(currentItem) && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) resume();
            return;
        }
        playItem(item);
    }

    /**
     * abandonFocus is true for user and noisy pauses; onFocusLost passes false because it handles
     * focus itself.
     */
    void pause(boolean abandonFocus) {
        // A track still Preparing is not paused; onPrepared will start it.
        if (state != PlaybackState.Playing) return;
        player.mediaPlayer.pause();
        setState(PlaybackState.Paused);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        if (abandonFocus) abandonFocus();
        onPlaybackPaused();
    }

    /** The next track of the playlist. */
    void skip() {
        // When advance reports no next track nothing changes and the current track goes on.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    /** Back to the start of the track, or to the previous track when near its start. */
    void rewind() {
        // With a seekable track at 5000 ms this seeks to 0; at 2000 ms it goes to the previous
        // track. getCurrentPosition is -1 whenever player is null, so the position test fails
        // before player is dereferenced, and streams, which cannot seek, always go back.
        if (getCurrentPosition() > REWIND_RESTART_MS && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            seekTo(0);
        } else if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playItem(playlist.getCurrentItem());
        }
    }

    void stop() {
        // The player is freed before Stopped is broadcast; stopForeground(true) removes the
        // notification, and stopSelf leads to onDestroy, whose release and abandon are then
        // no-ops.
        releasePlayer();
        resumeOnFocusGain = false;
        setState(PlaybackState.Stopped);
        abandonFocus();
        stopForeground(true);
        onPlaybackStopped();
        stopSelf();
    }

    /** Plays the single track at the URL extra, titled by the TITLE extra. */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        // An absent or empty URL is ignored.
        if (url == null || url.isEmpty()) return;
        String title = intent.getStringExtra(EXTRA_TITLE);
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = url;
        item.title = title != null ? title : url;
        item.description = "";
        item.trackType = AudioItem.TrackType.URL;
        Playlist.Builder builder = new Playlist.Builder(this);
        // The URL doubles as the playlist id, so a later PLAY naming this URL as PLAYLIST_ID is
        // not deferred.
        builder.id = url;
        builder.items = Collections.singletonList(item.build());
        builder.timestamp = System.currentTimeMillis();
        // Replaces any held playlist. play(0) compares against currentItem, so the same URL and
        // title while paused resumes instead of reopening.
        playlist = builder.build();
        play(0);
    }

    void pauseIfPlaying() {
        if (isPlaying()) pause(true);
    }

    void playIfPaused(Intent intent) {
        // Goes through play(intent), so a TRACK_INDEX extra can still pick another track.
        if (isPaused()) play(intent);
    }

    /**
     * Shared by the MediaPlayer and the focus request, so both describe the same media usage.
     */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest getFocusRequest() {
        // Built once and reused: abandonAudioFocusRequest must be given the request that was used
        // to gain focus.
        if (playbackFocusRequest == null) {
            playbackFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return playbackFocusRequest;
    }

    void requestFocus() {
        // focusHelper is null until onCreate has run.
        if (audioFocus == AudioFocus.Focused || focusHelper == null) return;
        // API 26 and later use the request object; older versions use the stream-based call.
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHelper.requestFocus(getFocusRequest())
                : focusHelper.requestFocus(AudioManager.STREAM_MUSIC);
        // A refusal leaves NoFocus, which startPlayer turns into a paused wait.
        if (granted) audioFocus = AudioFocus.Focused;
    }

    void abandonFocus() {
        if (audioFocus != AudioFocus.Focused || focusHelper == null) return;
        boolean done = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHelper.abandonFocus(getFocusRequest())
                : focusHelper.abandonFocus();
        // If the abandon is refused the state stays Focused, so the next call tries again.
        if (done) audioFocus = AudioFocus.NoFocus;
    }

    void onFocusGained() {
        // Recorded even when nothing resumes; only a pause caused by focus loss, and still Paused,
        // is resumed.
        audioFocus = AudioFocus.Focused;
        if (resumeOnFocusGain && state == PlaybackState.Paused) {
            resumeOnFocusGain = false;
            resume();
        }
    }

    /** A transient loss pauses until the focus comes back; a lasting one gives the focus up. */
    void onFocusLost(boolean transientLoss) {
        // Worked out before pausing: a transient loss while Playing gives true; while already
        // Paused gives false, so a track the user paused is not restarted; a lasting loss gives
        // false.
        resumeOnFocusGain = transientLoss && state == PlaybackState.Playing;
        // Focus is given up first on a lasting loss, which is why pause is told not to abandon
        // again.
        if (!transientLoss) abandonFocus();
        pause(false);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing is set before startPlayer, which may still turn it into Paused when focus is
        // refused.
        setState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    private void resume() {
        setState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /** Starts the prepared player once the focus is held; without it, waits paused for it. */
    void startPlayer() {
        requestFocus();
        if (audioFocus == AudioFocus.Focused) {
            player.mediaPlayer.start();
            onPlaybackStarted();
        } else {
            // onFocusGained will resume the track when focus later arrives.
            resumeOnFocusGain = true;
            setState(PlaybackState.Paused);
            updateNotification(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The hook runs before advancing, while the finished track is still current.
        onPlaybackCompleted();
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            playItem(playlist.getCurrentItem());
        } else {
            // No next track: stop ends the service.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // true marks the error handled, so MediaPlayer does not go on to call onCompletion.
        return true;
    }

    private void playItem(AudioItem item) {
        // Only one MediaPlayer lives at a time.
        releasePlayer();
        currentItem = item;
        // Receivers get STATE_CHANGED Preparing, then TRACK_CHANGED with the new index, then
        // NOW_PLAYING_TEXT_CHANGED, which already reads the new title because currentItem was set
        // first.
        setState(PlaybackState.Preparing);
        Intent trackChanged = broadcast("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(trackChanged);
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        onTitleChanged(item.uri);

        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        // Keeps the CPU running while the screen is off; this needs the WAKE_LOCK permission.
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Streams get a player that reports no seek capability.
        player = new AudioPlayer(mediaPlayer, item.trackType.isStream());
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist folder: folder music and uri a.mp3 open
                // music/a.mp3.
                String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    // Offset and length select the asset's slice of the package; the descriptor
                    // may be closed once setDataSource returns.
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Open and setDataSource failures end like a player error.
            fail();
        }
    }

    /** Stops after the current track could not be played and tells the screen why. */
    private void fail() {
        String title = getTitle();
        stop();
        // The ERROR broadcast follows stop, so receivers see STATE_CHANGED Stopped first.
        broadcastManager.sendBroadcast(broadcast("ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_cannot_play, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            // Nulled so position, duration and seek report -1 or do nothing afterwards.
            player = null;
        }
    }

    private Intent broadcast(String name) {
        // For STATE_CHANGED the action is PREFIX followed by broadcast.STATE_CHANGED.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Sets the state, which the playlist also records, and tells the screen. */
    void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playbackState = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // PLAYER_TYPE is always 0 from this service.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    /** Shows the playback notification with the given text; while playing it keeps the service in the foreground. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later the channel must exist before posting; low importance posts it
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // playing picks the icon, whether the notification is ongoing, the pause or play button,
        // and whether the service stays in the foreground.
        boolean playing = state == PlaybackState.Playing;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_action_previous), serviceIntent(getPrevAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_action_pause : R.string.audio_action_play),
                        serviceIntent(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_next), serviceIntent(getNextAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop), serviceIntent(getStopAction()));
        // A tap opens the playlist owner's screen; SINGLE_TOP hands the intent to an instance
        // already on top instead of creating another.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent openIntent = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, openIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        if (playing) {
            // On API 29 and later the media playback foreground type is declared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(R.id.audio_playback_notification, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(R.id.audio_playback_notification, notification);
            }
        } else {
            // Leaves the foreground but keeps the notification, which notify then updates under
            // the same id.
            stopForeground(false);
            manager.notify(R.id.audio_playback_notification, notification);
        }
    }

    private PendingIntent serviceIntent(String action) {
        // Explicit intent to getClass(), so a subclass receives its own actions; action.hashCode()
        // gives each button a separate request code.
        Intent intent = new Intent(action, null, this, getClass());
        return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    String getTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist without starting it. */
    public void setPlaylist(Playlist playlist) {
        // Leaves currentItem and state alone; the new playlist's recorded state is not updated
        // until the next setState.
        this.playlist = playlist;
    }

    /** Whether a playlist that arrives after a play request is started at {@link #startIndex}. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Playing, or preparing to play. */
    public boolean isPlaybackActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.trackType.isStream();
    }

    /** Whether a track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        // currentItem survives stop, hence the state check.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // no_track shows only before any track was played; after stop the last title remains.
        return currentItem != null ? getTitle() : getString(R.string.no_track);
    }

    /** The position in milliseconds, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        // Preparing is excluded, as the player has no valid position before onPrepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, or -1 when no track is prepared or it is a stream. */
    public int getDuration() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                && !isStreaming() ? player.mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int milliseconds) {
        // Not while Preparing, and never for streams; the broadcast and hook follow the seek.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(milliseconds);
            broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", milliseconds));
            onPositionChanged(currentItem.uri, milliseconds);
        }
    }
}
