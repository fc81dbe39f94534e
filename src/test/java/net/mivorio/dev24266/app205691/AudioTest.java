/*
 * Exercises the Audio34727 screen against a real AudioService instance and the playlist manager,
 * with MediaPlayer shadowed so each track lasts one second, and runs SetRingtoneService and
 * SoundboardService on their own. startScreen builds a fresh service, registers its binder for the
 * screen's bind and sets up the activity; idle then pumps the main looper and hands each
 * started-service intent to the service or the manager, keeping the rest in otherStarted. Tests
 * click views, menu items or context entries and check the service's state and the shown views.
 * endScreen, run after each test and before each new screen, takes the activity through pause,
 * stop and destroy.
 */
package net.mivorio.dev24266.app205691;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The audio screen playing through AudioService, its modes, track info and ringtone; the soundboard. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private static final String P = "net.mivorio.dev24266.app205691.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    /**
     * Created by idle on the first manager intent and then kept for the whole test, so a second
     * screen reaches the same manager.
     */
    private Audio34727_PlaylistManager manager;
    private ActivityController<Audio34727> controller;
    private Audio34727 screen;
    /**
     * Started intents meant for neither the audio service nor the manager, such as the ringtone
     * request.
     */
    private final List<Intent> otherStarted = new ArrayList<>();
    /**
     * Last dot-separated segment of each action handed to the manager, in order, e.g. LOAD then
     * EXPAND.
     */
    private final List<String> managerActions = new ArrayList<>();

    @Before
    public void setUp() {
        // Each tone the service hands MediaPlayer plays for 1 s, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Ends the screen as Android does, so that the broadcasts of later screens don't reach it. */
    @After
    public void endScreen() {
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    /** A fresh service, bound by the next screen that starts in place of the last one. */
    private void startScreen() {
        startScreen(null);
    }

    private void startScreen(Intent intent) {
        endScreen();
        service = Robolectric.buildService(AudioService.class).create().get();
        // Robolectric answers the screen's bindService for AudioService with this binder, so it
        // connects to this exact instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // setup runs create, start, postCreate, resume and makes the activity visible.
        controller = Robolectric.buildActivity(Audio34727.class, intent).setup();
        screen = controller.get();
        idle();
    }

    /**
     * Hands the intents the screen started to the audio service and the playlist manager, as
     * Android would; keeps the others.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Drains started intents until none remain; handling one may start more, which the loop
        // then picks up.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) service.onStartCommand(i, 0, 1);
            else if (i.getComponent().getClassName().equals(Audio34727_PlaylistManager.class.getName())) {
                if (manager == null) manager = Robolectric.buildService(Audio34727_PlaylistManager.class).create().get();
                // An action ending in .LOAD is recorded as LOAD.
                managerActions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
                // onHandleIntent is called on this thread, so the manager's work ends before the
                // next intent is taken.
                manager.onHandleIntent(i);
            }
            else otherStarted.add(i);
            // Idling after each intent delivers the broadcasts and posted work it caused before
            // the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * getChildAt counts laid-out rows, which equals the adapter position only while the list is
     * scrolled to the top.
     */
    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private String shownTitle() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void tapOnTrackPlaysItAndScreenShowsTitleAndState() {
        startScreen();
        row(1).performClick();
        idle();
        // Row 1 is the second track, titled Tone B.
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals("Tone B", shownTitle());
        // While playing, pause is shown and play hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    private List<String> shownTracks() {
        // Reads only rows that are laid out, so it sees the short two-track list in full.
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void playlistManagerExpandsAndSavesThenRestartLoadsAndRefreshExpandsAgain() {
        startScreen();
        // Nothing saved yet: the load finds nothing, so the tracks are expanded from the arrays and saved.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        // The status the manager keeps is read back statically; after the first expand it is SAVED
        // and the JSON file exists in the files dir.
        assertEquals(PlaylistStatus.SAVED, Audio34727_PlaylistManager.getStatus(app));
        assertTrue(new File(app.getFilesDir(), "Audio34727_playlist.json").exists());
        assertEquals(Arrays.asList("Tone A", "Tone B"), shownTracks());

        managerActions.clear();
        // A second screen finds the saved file, so a LOAD and no EXPAND is expected.
        startScreen();
        assertTrue(managerActions.contains("LOAD"));
        assertFalse(managerActions.contains("EXPAND"));
        assertEquals(Arrays.asList("Tone A", "Tone B"), shownTracks());

        managerActions.clear();
        // Refresh expands again from the arrays without any LOAD.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        idle();
        assertEquals(Arrays.asList("EXPAND"), managerActions);
        assertEquals(Arrays.asList("Tone A", "Tone B"), shownTracks());
    }

    @Test
    public void autoPlayTrackPlaysWhenThePlaylistArrivesAfterTheIdleServiceConnected() {
        // AutoPlayTrack 1 on the start intent must end with Tone B playing once both the service
        // connection and the playlist are there.
        startScreen(new Intent(app, Audio34727.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
    }

    @Test
    public void pauseNextAndPreviousActOnService() {
        startScreen();
        row(0).performClick();
        idle();
        click(R.id.next);
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals("Tone B", shownTitle());
        click(R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeServicePlaylistAndSurviveRestart() {
        startScreen();
        // One tap on each indicator moves shuffle to SHUFFLE and repeat to ONE_TRACK.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);

        // A new screen with a new service: the screen hands over a playlist in the saved modes.
        startScreen();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }

    /** Long-presses a row and picks the n-th entry of its context menu. */
    private void contextMenu(int position, int entry) {
        row(position).performLongClick();
        idle();
        // Picks from the latest alert dialog, the one the long press just showed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
    }

    @Test
    public void trackInfoDialogShowsTrackDetails() {
        // Runs AsyncTasks at once on the calling thread, so the info dialog's fields are filled
        // before the checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        startScreen();
        // Entry 0 of row 1's context menu opens the track info dialog for Tone B.
        contextMenu(1, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone B", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A 660 Hz tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // Tone B has no artist, so that view is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    /** The system's audio collection: keeps what is inserted and written. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Inserted values keyed by the path of the uri returned for them; delete never removes
         * any.
         */
        private final Map<String, ContentValues> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The id is the row count plus one, so the first insert gets /1 and the second /2.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row.getPath(), values);
            return row;
        }
        @Override public String getType(Uri uri) {
            ContentValues row = rows.get(uri.getPath());
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }
        /**
         * A row's content is a file in the cache dir named after the uri's last segment, e.g. a
         * uri ending /1 opens cache/1, which the test later measures.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                        ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                // Any failure to open comes out unchecked.
                throw new IllegalStateException(e);
            }
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Test
    public void setAsRingtoneMakesTrackDefaultRingtoneAndScreenHearsResult() throws Exception {
        // Registered under the authority media, the one MediaStore uris use, so the ringtone code
        // writes into this provider.
        FakeMediaStore media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // Storage is reported mounted and the write permission granted before the ringtone request
        // is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startScreen();
        // Entry 1 of row 0's context menu asks to make Tone A the ringtone; idle keeps that start
        // request in otherStarted.
        contextMenu(0, 1);
        Intent request = otherStarted.get(0);
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());

        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        // The default category is listed so a result broadcast carrying it still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(listener, filter);
        // The intent service's work is run directly on this thread; idle then delivers its
        // broadcast and toast.
        Robolectric.buildService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        idle();

        // The default ringtone setting must point at a row the fake store inserted, with the WAV
        // mime type and a cache file of the expected size.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals("audio/x-wav", media.getType(ringtone));
        assertEquals(16044, new File(app.getCacheDir(), ringtone.getLastPathSegment()).length());
        assertEquals(1, heard.size());
        assertEquals("Tone A is now the ringtone", ShadowToast.getTextOfLatestToast());
        // The screen listens for the result too.
        broadcasts.unregisterReceiver(listener);
        // sendBroadcast returns true only if a receiver matched; with the test's listener gone,
        // that can only be the screen's.
        assertTrue(broadcasts.sendBroadcast(new Intent(P + "SetRingtoneService.RINGTONE_SET")));
    }

    @Test
    public void endOfTrackPlaysNextAndStopsAfterLast() {
        startScreen();
        row(0).performClick();
        idle();
        // 1100 ms passes the one-second track, so Tone A ends and Tone B starts; a second 1100 ms
        // ends the last track and playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Tone B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void trackThatCannotPlayStopsAndScreenSaysSo() {
        // A null media info leaves the shadowed player with nothing to play for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        startScreen();
        row(0).performClick();
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Cannot play Tone A", shownTitle());
    }

    @Test
    public void headphonesUnpluggedPauses() {
        startScreen();
        row(0).performClick();
        idle();
        // AUDIO_BECOMING_NOISY is the system broadcast sent when output is about to move to the
        // speaker, as when headphones are unplugged.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertTrue(service.isPaused());
    }

    @Test
    public void soundboardPlayThenPausePlaysThenPauses() {
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "soundboard";
        builder.items = new ArrayList<>();
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "tone_a.wav";
        item.title = "Tone A";
        // An ASSET track with uri tone_a.wav.
        item.trackType = AudioItem.TrackType.ASSET;
        builder.items.add(item.build());
        soundboard.setPlaylist(builder.build());

        // PLAY with TRACK_INDEX 0 goes straight to onStartCommand; idling lets the prepared player
        // start.
        soundboard.onStartCommand(new Intent(P + "soundboard.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(soundboard.isPlaying());
        // Pause is checked without idling, so it must take effect within the call.
        soundboard.onStartCommand(new Intent(P + "soundboard.action.PAUSE"), 0, 2);
        assertTrue(soundboard.isPaused());
    }
}
