/*
 * Shows one audio playlist as a scrolling list with transport controls and sends every playback
 * choice to a bound AudioService as action intents. Playback changes come back as local broadcasts
 * to AudioServiceReceiver. Load, expand and save results from Audio34727_PlaylistManager come back
 * to PlaylistManagerReceiver, which replaces currentPlaylist and hands it to the service again.
 * onStart binds the service and registers the receivers, and onStop undoes both, so the screen
 * updates only while it is started. Long-press actions go to the download cache service, to
 * SetRingtoneService after write-settings and storage permission checks, or to a track-info dialog
 * filled by background tasks. Shuffle and repeat choices are stored in shared preferences and read
 * back whenever a mode is needed.
 */
package net.mivorio.dev24266.app205691;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio34727 extends MivorioActivity
implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuCreateListener {

	private static boolean isFirstRun = true;
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable passes it the
	 * activity and the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	/**
	 * Set only from onToolbarSwatchReady when the swatch supplies a real color (anything but -1),
	 * then used as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance state, and it
	 * is compared with the no_track string to decide whether a newer now-playing text may replace
	 * it.
	 */
	private String statusText;
	/**
	 * Bound playback service, taken from the ServiceBinder's reference in onServiceConnected. It
	 * stays null until the first connection and is cleared in onDestroy, which is why nearly every
	 * use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Cache service reference. When it is null, the download, delete and cancel menu actions start
	 * AudioCacheService with intents instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background cache reconciliation task. onStop cancels it so it cannot redraw a stopped
	 * screen.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track-info dialog (id 2). It is inflated once in onCreateDialog, filled
	 * by onPrepareDialog, and read for its scroll offset in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text shown in dialog 2. showTrackInfo writes them, and they
	 * are saved and restored with the instance state so the dialog can be filled again after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched for dialog 3. A non-null value means a fetch is
	 * pending, so onSaveInstanceState stores it and onCreate treats its return as a pending
	 * lookup.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running background lookup behind the progress dialog. It is cancelled when that dialog is
	 * cancelled and in onDestroy.
	 */
	InfoTask trackInfoTask;
	/**
	 * Stream URI checked by isNewBadHtml: a stream whose uri equals this value skips the network
	 * lookup and shows empty stream info. It is volatile so a write from one thread is seen by
	 * reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable reports a manager-built playlist. It switches onCreate,
	 * onRestart and onStop to the load, expand and save path instead of building the list from
	 * resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both a playlist and the service exist. It is consumed in
	 * onServiceConnected or refreshList.
	 */
	private boolean pendingAutoPlay;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action of the options menu. It is null before the menu exists or when the action was
	 * removed, in which case startRefreshAnimation only records the request in
	 * startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation asked for before refreshItem existed. onCreateOptionsMenu starts
	 * the animation once it finds the item, and the flag survives recreation through the saved
	 * state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should be on screen. The OK button and cancel clear it, and onCreate
	 * uses it to load the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist this screen shows. It can be swapped for the service's own instance so that both
	 * share one current index and playback state.
	 */
	private Playlist currentPlaylist;
	private AudioCacheApi cacheApi;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate resolves it, and then feeds the default share message.
	 */
	int activityId = -1;
	/**
	 * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingIndex (list position) hold a
	 * set-as request while a permission or settings screen is open. A value of -1 means nothing is
	 * pending, and every outcome path resets both.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so quick repeated taps replace the text of one toast instead of
	 * queueing several.
	 */
	private Toast toast = null;

	/**
	 * Tints for highlighted and dimmed controls. Both start equal, until applyToolbarColor derives
	 * them from the toolbar theme.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * bindRequested stops onStart from calling bindService again while a bind is still waiting for
	 * its connection. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which long-press items onCreateItemMenu adds, and they are checked again
	 * when an item is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	/**
	 * Flipped by the blinker on each tick to alternate the visibility of the elapsed-time text.
	 */
	private boolean titleVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the looper of the thread that built
	 * it. showTrackInfo relies on this to touch dialogs from task callbacks.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. A value of -1 means none, and
	 * it is reset to -1 once it has been played.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection for the playback service. On connect it refreshes the UI, reconciles playlists,
	 * then runs any pending autoplay and refreshes the mode indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the service returns a ServiceBinder; serviceReference.get() gives
			// the service instance.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// A pause that was already in place when the screen started shows up as a blinking
			// elapsed time, just as it does after a Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with no tracks adopts this playlist without starting. A service that
				// already holds the same playlist instead becomes the source: the screen and
				// adapter switch to its instance so both show one current index.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (currentPlaylist.isSamePlaylist(audioServicePlaylist)) {
					currentPlaylist = audioServicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
				}

				// An explicit track from the intent wins over a plain pending autoplay of track 0.
				// Both are cleared after use, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service. It points the service at the shared cache file and then
	 * asks AudioCacheLoader to merge in this screen's own cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			// switch the service to the shared audio cache file
			AudioCacheService switchService = cacheService;
			// Cache not open: open the shared file with switchCache(name, false). Open with no
			// key: switchCache(name, true). Open under another key: save and close that key first,
			// then switch. Open under this same key: nothing happens.
			String cacheFileName = "audio_cache.dat";
			if (cacheFileName.length() > 0) {
				if (switchService.cache != null) {
					if (!cacheFileName.equals(switchService.currentKey)) {
						if (switchService.currentKey == null || switchService.currentKey.length() <= 0) {
							switchService.switchCache(cacheFileName, true);
						}
						else {
							switchService.saveCache(switchService.currentKey);
							switchService.closeCache(switchService.currentKey);
							switchService.switchCache(cacheFileName, false);
						}
					}
				}
				else {
					switchService.switchCache(cacheFileName, false);
				}
			}

			// merge this activity's own cache file into the shared one
			AudioCacheService mergeService = cacheService;
			String mergeFileName = "Audio34727_cache.dat";
			// Merge and delete only when the per-screen file exists and is not the file already
			// active, so the active cache is never merged into itself.
			if (mergeFileName.length() > 0 && !AudioCacheService.isNotFound(mergeService, mergeFileName)
					&& !mergeFileName.equals(mergeService.currentKey)) {
				Intent intent = new Intent(mergeService, AudioCacheLoader.class);
				intent.putExtra("net.mivorio.dev24266.app205691.extra.FILENAME", mergeFileName);
				intent.putExtra("net.mivorio.dev24266.app205691.extra.MERGE_AND_DELETE", true);
				mergeService.startService(intent);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheService keeps its reference; only the bound flag and cacheApi are reset.
			cacheApi = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time view between shown and hidden, which makes it blink while
	 * playback is paused. startBlink and stopBlink schedule and halt it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Once per second, copies the service's position into the seek bar and elapsed time. It posts
	 * itself again only while the service reports playing, so the loop ends by itself when
	 * playback stops or pauses. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getCurrentPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTime(TimeFormatter.format(currentPos));
					}
					else {
						seekBar.setProgress(currentPos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio34727_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() { 
		// Names of the screens that count as this screen's parents, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");	
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the write-settings screen opened by requestWriteSettings. On return, a
		// granted permission retries the stored set-as request, and a refusal discards it.
		if (requestCode == 50) {
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestWriteAndSetAudio(pendingType, pendingIndex);
				}
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play hands the whole current playlist to the service and starts at the playlist's
			// current index, or 0 when there is no playlist, with player type 0.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrack = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
					intent.putExtra("net.mivorio.dev24266.app205691.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("net.mivorio.dev24266.app205691.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent("Audio", "Play", "Audio34727");
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// If the service holds this playlist, the service skips the track. Otherwise only
				// the local cursor moves, and the list is redrawn to show it, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (currentPlaylist != null) {
						currentPlaylist.advance(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, then
				// ONE_TRACK, then ALL_TRACKS, then OFF again, and each change shows a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}



	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the list position and the group id selects the action. A
		// position of -1 or an unknown group falls through to the superclass.
		final int position = item.getItemId();
		if (position != -1) {
			boolean messageHandled = true;
			final int groupId = item.getGroupId();
			switch (groupId) {
			case 1: {
				// Groups 1 to 3 share one flow. If writing system settings is already allowed, the
				// storage-permission and set step runs at once; otherwise a dialog offers the
				// settings screen. Either way the type and position are stored as pending.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestWriteAndSetAudio(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestWriteAndSetAudio(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestWriteAndSetAudio(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							String message = getListeningText(audioItem);
							// When the built text is empty, the message falls back to the
							// listening_to string formatted with the resolved activity id.
							if (message.length() == 0) {
								message = getString(R.string.listening_to, ActivityIdResolver.resolve(this, activityId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) startActivity(intent);
				}
				break;
			}
			case 6:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						// showDialog(3) displays the progress dialog; onPrepareDialog for id 3
						// then starts the lookup for trackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					// Download-then-play applies only to cacheable non-stream items. The
					// completion PendingIntent carries the track index, player type 0, the
					// playlist id, the manager action prefix, the title if present, and a pending
					// load intent for the saved playlist file.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isStream()) {
						// Each download gets fresh request codes. A PendingIntent built with
						// FLAG_IMMUTABLE and matching an existing one on intent and request code is reused with
						// the older extras, so a shared code could autoplay the wrong track index.
						final int requestCode = RequestCodes.next();
						final Playlist playlist = currentPlaylist;
						final String title = audioItem.title;
						Intent onDownloadCompletedIntent = new Intent("net.mivorio.dev24266.app205691.audio.action.PLAY", null, this, AudioService.class);
						onDownloadCompletedIntent.putExtra("net.mivorio.dev24266.app205691.extra.TRACK_INDEX", position);
						onDownloadCompletedIntent.putExtra("net.mivorio.dev24266.app205691.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							onDownloadCompletedIntent.putExtra("net.mivorio.dev24266.app205691.extra.PLAYLIST_ID", playlist.id);
						}
						onDownloadCompletedIntent.putExtra("net.mivorio.dev24266.app205691.extra.PLAYLIST_MANAGER_PREFIX", Audio34727_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							onDownloadCompletedIntent.putExtra("net.mivorio.dev24266.app205691.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Audio34727_PlaylistManager.createLoadIntent(this, "Audio34727_playlist.json");
						onDownloadCompletedIntent.putExtra("net.mivorio.dev24266.app205691.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent onDownloadCompletedPendingIntent = PendingIntent.getService(this, requestCode, onDownloadCompletedIntent, PendingIntent.FLAG_IMMUTABLE);
						if (onDownloadCompletedPendingIntent != null) {
							// A bound cache service is called directly. Otherwise a DOWNLOAD
							// intent carries the same uri, autoplay flag and completion intent.
							if (cacheService != null) {
								final boolean forceDownload = false;
								final boolean autoPlay = true;
								cacheService.startDownload(audioItem.uri, forceDownload, autoPlay, onDownloadCompletedPendingIntent);
							}
							else {
								Intent intent = new Intent("net.mivorio.dev24266.app205691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev24266.app205691.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev24266.app205691.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev24266.app205691.extra.AUTOPLAY_INTENT", onDownloadCompletedPendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							AnalyticsTracker.trackEvent("Audio", "Play", "Audio34727");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					// Plain download with no autoplay, for cacheable non-stream items only.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isStream()) {
						if (cacheService != null) {
							cacheService.downloadSimple(audioItem.uri);
						}
						else {
							Intent intent = new Intent("net.mivorio.dev24266.app205691.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev24266.app205691.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev24266.app205691.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service with an open cache, and it applies only
				// to items that are QUEUED or DOWNLOADING. The cancel intent also carries the
				// current time and the active cache key.
				if (currentPlaylist != null && cacheService != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						AudioCacheService service = cacheService;
						String uri = audioItem.uri;
						if (service.cache != null && uri != null && uri.length() > 0) {
							CacheItem.CacheState state = service.cache.getState(uri);
							if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
								Intent intent = new Intent("net.mivorio.dev24266.app205691.FileDownloader.action.CANCEL", null,
										service.getApplicationContext(), FileDownloader.class);
								intent.putExtra("net.mivorio.dev24266.app205691.extra.FROM_URI", uri);
								intent.putExtra("net.mivorio.dev24266.app205691.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("net.mivorio.dev24266.app205691.extra.AUDIO_CACHE_FILENAME", service.currentKey);
								service.startService(intent);
							}
						}
					}
				}
				break;
			case 14:
			case 15: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				AnalyticsTracker.trackEvent("Audio", "Play", "Audio34727");
				break;
			}
			case 16: {
				// Pause and stop act only when the service holds this same playlist and canModify
				// allows the position. Otherwise nothing happens.
				if (audioService != null && currentPlaylist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (currentPlaylist.isSamePlaylist(audioServicePlaylist) && currentPlaylist.canModify(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && currentPlaylist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (currentPlaylist.isSamePlaylist(audioServicePlaylist) && currentPlaylist.canModify(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: {
				if (audioService != null && currentPlaylist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					boolean sameItem = false;
					// Rewind: when the service holds this playlist it seeks to 0, and the cache's
					// stored index for the item's url is reset to 0. With another playlist only
					// the cache index is reset, and only then if the cache service is bound.
					if (currentPlaylist.isSamePlaylist(audioServicePlaylist) && currentPlaylist.canModify(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.setItemIndex(currentPlaylist.getItemUrl(position), 0);
						sameItem = true;
					}
					else if (cacheService != null) {
						cacheService.setItemIndex(currentPlaylist.getItemUrl(position), 0);
						sameItem = true;
					}
					if (sameItem) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent intent = new Intent("net.mivorio.dev24266.app205691.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev24266.app205691.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default: {
				messageHandled = false;
				break;
			}
			}
			// Any recognised group counts as handled even when its guard skipped the action.
			if (messageHandled) return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio34727_activity_title);
		// The controls layout is inflated into the stub before the play, pause and other controls
		// are looked up below.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's own root id in place.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize is a promise that item changes never change the list's own size, so
		// adapter updates skip a full relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The id is resolved only while it is still -1.
		if (activityId == -1) { // retrieve once per run
			activityId = ActivityIdResolver.resolve(this);
		}

		// Set when a track-info lookup was pending at save time. The playlist is then loaded with
		// a maximum age of 0 instead of one day.
		boolean pendingTrackInfoWebTask = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				pendingTrackInfoWebTask = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restoring the status text puts the last title back before the service reconnects.
			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// Three paths. Manager idle and playlist expandable: load the saved file, with a maximum
		// age of 0 ms when track info was pending or showing, else 86,400,000 ms (one day).
		// Manager idle and not expandable: build from resources. Manager busy: only restore the
		// refresh state.
		if (!Audio34727_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(pendingTrackInfoWebTask || showingTrackInfo ? 0 : 1 * 24 * 60 * 60 * 1000);
			}
			else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio34727/playlist_0";
				builder.state = Playlist.Builder.State.BUILDING;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Audio34727_track_files);
				String[] titles = resources.getStringArray(R.array.Audio34727_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio34727_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio34727_track_types);
				builder.items = null;
				builder.state = Playlist.Builder.State.BUILDING;
				// The build runs only when all four arrays exist and have the same length. For
				// example, 3 files with only 2 types leaves items null, yet the state still
				// becomes DONE. An unknown type name makes TrackType.valueOf throw.
				buildItems: {
					if (files != null && titles != null && descriptions != null && types != null
							&& files.length == titles.length && files.length == descriptions.length
							&& files.length == types.length) {
						builder.items = new ArrayList<>(files.length);
						for (int index = 0; index < files.length; index++) {
							// A CANCELLED state leaves the labeled block at once, skipping the
							// timestamp and the DONE state.
							if (builder.state == Playlist.Builder.State.CANCELLED) {
								break buildItems;
							}
							AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[index]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = files[index];
							itemBuilder.title = titles[index];
							itemBuilder.description = descriptions[index];
							itemBuilder.trackType = trackType;
							builder.items.add(itemBuilder.build());
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.state = Playlist.Builder.State.DONE;
				}
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Modes come from the saved preferences, so a rebuilt playlist keeps the user's
				// last shuffle and repeat choice.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				currentPlaylist = builder.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			if (Audio34727_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();

		// -1 asks applyToolbarColor to take the colors from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// Inflated with no parent, because the AlertDialog supplies its own container.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// removeDialog(3) discards the cached progress dialog, so the next
					// showDialog(3) builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is shown in the toolbar only when showShareAction is set; otherwise it
		// is removed from the menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. An animation requested earlier
		// is started now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; any other position is played and logged as a play event.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		AnalyticsTracker.trackEvent("Audio", "Play", "Audio34727");
	}

	@Override
	public void onCreateItemMenu(ContextMenu menu, int position) {
		// Each added item uses the list position as its id and the action as its group, matching
		// the switch in onContextItemSelected. The ringtone item also needs a phone radio.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem audioItem = currentPlaylist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}	
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		// The lookup is cancelled so a late result cannot try to show dialogs on a destroyed
		// screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh: {
			// The scroll position is saved before the refresh, so refreshList can restore it when
			// the expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			AnalyticsTracker.trackEvent("Audio", "Refresh", "Audio34727");
			AnalyticsTracker.trackEvent("Audio", "Refresh", null);
			handled = true;
			break;
		}
		case R.id.share: {
			String message = "";
			// The service's now-playing text is used unless it is empty or the no_track
			// placeholder, and the item's uri is appended when showsUri allows it. Without a
			// track, the local current item gives the text. If all are empty, the message falls
			// back to the resolved activity id.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.showsUri()) {
					if (message.length() > 0) message += " ";
					message += audioItem.uri;
				}
			}
			else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				message = getListeningText(currentPlaylist.getCurrentItem());
			}

			if (message.length() == 0) {
				message = getString(R.string.listening_to, ActivityIdResolver.resolve(this, activityId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);

			handled = true;
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.repeat_mode_off: {
			// Repeat choices from the menu need a playlist; without one nothing changes and the
			// item goes to the superclass.
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}



	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and the local playback state are written each time the screen loses
		// focus.
		saveListPosition();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case 2: {
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and text only when the text is non-empty; otherwise all three are hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its text;
							// scrolling earlier could be clamped to a smaller height.
							scrollView.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY); 
								} 
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		}
		case 3: {
			// Stream items query the stream over the network unless the uri equals lastBadHtml, in
			// which case empty info is shown at once. Asset items open a descriptor, and other
			// files pass their uri to FileInfoTask.
			AudioItem localTrackInfoItem = trackInfoItem;
			if (localTrackInfoItem != null) {
				if (localTrackInfoItem.trackType.isStream()) {
					final String streamUri = localTrackInfoItem.uri;
					if (isNewBadHtml(streamUri)) {
						trackInfoItem = localTrackInfoItem;
						ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, localTrackInfoItem);
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{streamUri});
					}
					else {
						showTrackInfo(localTrackInfoItem, StreamInfo.empty());
					}
				}
				else {
					trackInfoItem = localTrackInfoItem;
					FileInfoCallback callback = new FileInfoCallback(this, localTrackInfoItem);
					final boolean isAsset = localTrackInfoItem.isAsset();
					if (isAsset) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String fileName = localTrackInfoItem.uri;
							String folder = currentPlaylist != null ? currentPlaylist.folder : null;
							// The asset path is the playlist folder plus the file name. For
							// example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3", while
							// a null or empty folder gives just "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e) {
							// When the asset cannot be opened, the pending state is cleared and
							// ClearInfoRunnable is posted to the UI thread.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new ClearInfoRunnable(this, localTrackInfoItem));
							}
						}
					}
					else {
						FileInfoTask fileTask = new FileInfoTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{localTrackInfoItem.uri});
					}
				}
			}
			else {
				if (uiHandler != null) {
					// With no item to look up, ErrorRunnable is posted and the failure is logged.
					uiHandler.post(new ErrorRunnable(this));
				}
				AnalyticsTracker.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The checked entries in the shuffle and repeat submenus are set from the current
				// modes each time the menu opens.
				MenuItem modeItem = shuffleModeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem modeItem = repeatModeMenu.findItem(itemId);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int [] grantResults) {
		// The request codes are the pendingType values passed by requestWriteAndSetAudio. Pending
		// values are cleared after any result, granted or not.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Request code 3 is the alarm request and is turned into setAudioAs type TYPE_ALARM
				// (4), the same mapping requestWriteAndSetAudio uses.
				setAudioAs(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist, an EXPANDED status expands again, and a SAVED
		// status reloads if the file is less than a day old.
		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus status = Audio34727_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 1 * 24 * 60 * 60 * 1000; // 1 day
				startPlaylistLoad(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the info dialog is showing. Otherwise no
		// offset is saved, and restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getStreamType(this);

		// bindRequested prevents a second bindService while the first is still waiting for its
		// connection.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("net.mivorio.dev24266.app205691.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev24266.app205691.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if it is null. onStop unregisters it and
		// nulls it again, which keeps register and unregister paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev24266.app205691.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev24266.app205691.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev24266.app205691.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev24266.app205691.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev24266.app205691.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev24266.app205691.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev24266.app205691.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves the playlist unless the manager is already saving or expanding, so two writes do
		// not overlap.
		if (playlistExpandable && !Audio34727_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These views are nulled so the next setter looks them up again from the current layout.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		if (blinker != null) blinker.stop();
		// Blinking stops and the elapsed time is made visible, so the view is not left hidden by a
		// half-finished blink.
		if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// -1 means the swatch has no color, so the controls keep their background and only the
		// tints are derived from the theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() { 
		setContentView(R.layout.audio_main);
	}

	private boolean isNewBadHtml(final String uri) {
		// A null uri counts as not new, so such streams never trigger a network lookup.
		return uri != null && !uri.equals(lastBadHtml);
	}

	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// Called from the lookup callbacks. It clears the pending task at once and does all dialog
		// work in a runnable posted to uiHandler.
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String lineSpacerString = System.getProperty("line.separator");
					String blankLine = lineSpacerString + lineSpacerString;
					// For a known stream, the title gets a blank line and the stream name when the
					// name is non-empty. The status lines list online state, current and unique
					// listeners, peak and maximum listeners, and bitrate, one per line.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						int nameLength = streamInfo.getName().length();
						trackInfoTitle = (nameLength > 0) ? item.title + blankLine + streamInfo.getName() : item.title;
						trackInfoShoutcast = (streamInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSpacerString +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSpacerString +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSpacerString +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSpacerString +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// The label records whether the uri differed from lastBadHtml at display time.
					String label = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					AnalyticsTracker.trackEvent("Audio", "Show Track Info", label);
				}
			});
		}
	}

	private void requestWriteAndSetAudio(final int type, final int index) {
		// Type and index are stored first, so the rationale dialog and onRequestPermissionsResult
		// can finish the request later.
		pendingType = type;
		pendingIndex = index;

		final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

		final int permissionStatus = ContextCompat.checkSelfPermission(this, permission);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The permission request code is the stored pendingType, so
							// onRequestPermissionsResult can map it back to ringtone, notification
							// or alarm.
							ActivityCompat.requestPermissions(Audio34727.this, new String[]{permission}, pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{permission}, type);
			}
		}
		else {
			// Once storage permission is held, menu types 1 to 3 map to their RingtoneManager
			// constants; any other type does nothing. Pending values are then cleared.
			switch (type) {
			case 1: {
				setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				// Menu and request type 3 (alarm) becomes setAudioAs type TYPE_ALARM (4), which
				// matches getTypeLabel's cases. Passing 3 through would throw in getTypeLabel.
				setAudioAs(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
			}

			// reset pending values
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private void requestWriteSettings(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					// Opens the system screen where the user allows this package to change
					// settings. The result returns through onActivityResult with code 50.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:net.mivorio.dev24266.app205691"));
					startActivityForResult(intent, 50);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button constant in which.
		new AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	private void setAudioAs(int index, int type) {
		// Checks run in order: external storage mounted, playlist present, index valid, item not a
		// live stream, then no ringtone on a device without a phone radio. Only then does
		// SetRingtoneService get the item, the folder and the type.
		if (isExternalStorageMounted()) {
			if (currentPlaylist != null) {
				AudioItem item = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
				if (item != null) {
					if (item.trackType.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev24266.app205691.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev24266.app205691.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("net.mivorio.dev24266.app205691.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeLabel(int type) {
		// Maps a RingtoneManager type to its label string for the toasts above.
		int resourceId = -1;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			// Only the ringtone, notification and alarm types (1, 2 and 4) are valid. Callers
			// map menu type 3 to TYPE_ALARM before calling.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) there is no write-settings permission to grant, so the check is true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as phone capable; only PHONE_TYPE_NONE reports
		// false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isCachedFileFound(String path) {
		// Besides the path check, it needs a bound cache service, which is why CacheSyncTask's
		// file checks fail while the service is unbound.
		return cacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is remembered in startProgressWhenReady for
		// onCreateOptionsMenu to pick up.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void refreshList() {
		// The adapter is created once and then only receives a new playlist, so the list keeps its
		// scroll state. The saved position is reapplied, and then any autoplay runs.
		final RecyclerView localRecyclerView = recyclerView;
		if (localRecyclerView == null) return;

		if (localRecyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, currentPlaylist);
			localRecyclerView.setAdapter(adapter);
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)localRecyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(currentPlaylist);
		}

		restoreListPosition();

		if (currentPlaylist != null && audioService != null) {
			// Autoplay needs both a playlist and the service. When neither autoPlayTrack nor
			// pendingAutoPlay is set, the method returns before resetting anything.
			if (autoPlayTrack >= 0) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean sameItem = currentPlaylist.isSamePlaylist(audioServicePlaylist);
				// Autoplay starts here when the service is active, idle, or paused on another
				// playlist. autoPlayTrack is consumed either way.
				if (audioService.isPlaybackActive() || !audioService.isPaused() || !sameItem) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean sameItem = currentPlaylist.isSamePlaylist(audioServicePlaylist);
				// Track 0 starts only when the service is actively playing or paused on another
				// playlist. pendingAutoPlay is cleared in either case.
				if (audioService.isPlaybackActive() || (audioService.isPaused() && !sameItem)) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			pendingAutoPlay = false;
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to 0 when nothing was saved, so a first visit starts at the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition() { 
		if (layoutManager == null) return;

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no item is fully visible, as in an empty list, so position 0 is stored instead.
		// commit writes synchronously before returning.
		listIndex = listIndex == -1 ? 0 : listIndex;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (currentPlaylist != null) {
					editor.putString("playerState", currentPlaylist.playbackState.name());
					editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());	
				}
				editor.commit();
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void setCurrentTime(String time) { 
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(time);
	}

	private void setTotalTime(String time) { 
		if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) timeTotalView.setText(time);
	}

	private void setTrackTitle(String title) { 
		// statusText is updated even when the title view is missing, so the text survives until a
		// view exists.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}


	private boolean isPlayingThisPlaylist() {
		// True only when the service's playlist is the same playlist as the one on screen; false
		// while either one is missing.
		return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The saved preference wins. Because that lookup defaults to SEQUENTIAL, the playlist and
		// service fallbacks are reached only if getPlayerPrefs returns null.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getDefaultShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// A stored name that matches no constant makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same order as getShuffleMode: the saved preference, which defaults to OFF, then the
		// playlist, then the service default, then OFF.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getDefaultRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		return repeatMode;
	}

	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.action.SAVE", null, this, Audio34727_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev24266.app205691.PlaylistManager.extra.FILENAME", "Audio34727_playlist.json");
		// The playlist travels through the manager's static slot, because the intent carries only
		// the file name.
		Audio34727_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio34727_PlaylistManager.class);
		// A playlist with no items serves as a template for id, modes and owner. The manager fills
		// it from the four resource arrays named in the extras and saves it afterwards.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio34727/playlist_0";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio34727_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev24266.app205691.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34727_track_files);
		intent.putExtra("net.mivorio.dev24266.app205691.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34727_track_titles);
		intent.putExtra("net.mivorio.dev24266.app205691.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34727_track_descriptions);
		intent.putExtra("net.mivorio.dev24266.app205691.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34727_track_types);
		intent.putExtra("net.mivorio.dev24266.app205691.PlaylistManager.extra.FILENAME", "Audio34727_playlist.json");
		intent.putExtra("net.mivorio.dev24266.app205691.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}



	private void startPlaylistLoad(long maxAgeMillis) {
		// The manager loads the saved file only if it is younger than maxAgeMillis. If not, it
		// reports PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
		Intent intent = new Intent("net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.action.LOAD", null, this, Audio34727_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev24266.app205691.PlaylistManager.extra.FILENAME", "Audio34727_playlist.json");
		intent.putExtra("net.mivorio.dev24266.app205691.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
	private void applyLoadedPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				Playlist localPlaylist = currentPlaylist;
				boolean same = true;
				// The local playlist counts as the same when it is the service's own instance or
				// matches it field by field, including items and current index.
				if (localPlaylist != audioServicePlaylist) {
					if (localPlaylist instanceof Playlist) {
						if (!ObjectUtil.equal(audioServicePlaylist.ownerClassName, localPlaylist.ownerClassName)
								|| !ObjectUtil.equal(audioServicePlaylist.id, localPlaylist.id)
								|| !ObjectUtil.equal(audioServicePlaylist.loadMode, localPlaylist.loadMode)
								|| !ObjectUtil.equal(audioServicePlaylist.folder, localPlaylist.folder)
								|| !ObjectUtil.equal(audioServicePlaylist.shuffleMode, localPlaylist.shuffleMode)
								|| !ObjectUtil.equal(audioServicePlaylist.timestamp, localPlaylist.timestamp)
								|| !ObjectUtil.equal(audioServicePlaylist.repeatMode, localPlaylist.repeatMode)
								|| !ObjectUtil.equal(audioServicePlaylist.currentIndex, localPlaylist.currentIndex)
								|| !ObjectUtil.equal(audioServicePlaylist.originalItems, localPlaylist.originalItems)
								|| !ObjectUtil.equal(audioServicePlaylist.items, localPlaylist.items)) {
							same = false;
						}
					}
					else {
						same = false;
					}
				}
				if (!same) {
					// With a differing local copy, the loaded playlist must still be the service's
					// playlist; otherwise the service is left as it is and the method returns.
					if (!audioServicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = audioServicePlaylist.getCurrentIndex();
					// The service's index is kept only if its item is the service's current item.
					// Otherwise the current item is searched in the loaded originalItems, first by
					// equals and then by case-insensitive uri. For example, "A.MP3" matches
					// "a.mp3" at index 2, giving index 2.
					if (index == -1 || !AudioItem.isSameItem(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null && playlist.originalItems != null) {
							int size = playlist.originalItems.size();
							for (int n = 0; n < size; n++) {
								if (currentItem.equals(playlist.originalItems.get(n))) {
									index = n;
									break;
								}
							}
							if (index == -1) {
								String uri = currentItem.uri;
								if (uri != null) {
									for (int n = 0; n < size; n++) {
										if (uri.equalsIgnoreCase(playlist.originalItems.get(n).uri)) {
											index = n;
											break;
										}
									}
								}
							}
						}
					}
					// An index that is still -1 or out of range leaves the loaded playlist's own
					// current index.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = audioService.getState();
			}
			// This step is also reached when the service has no playlist, which simply installs
			// the loaded one.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	private String getListeningText(AudioItem audioItem) {
		// Example: title "Song", artist "Ann", no album, year "1999" give "Song (Ann, 1999)", and
		// showsUri appends a space and the uri. With no title, the uri alone is used. The result
		// is always wrapped in the listening_to format.
		String currentAudio = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) details += ", " + album;
						if (hasYear) details += ", " + year;
					}
					else if (hasAlbum) {
						details += album;
						if (hasYear) details += ", " + year;
					}
					else if (hasYear) {
						details += year;
					}
					details += ")";
					title = details;
				}
				currentAudio = title;
				if (audioItem.showsUri()) {
					currentAudio = currentAudio.length() > 0 ? currentAudio + " " : currentAudio;
					currentAudio += audioItem.uri;
				}
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					currentAudio = audioItem.uri;
				}
			}
		}
		currentAudio = getString(R.string.listening_to, currentAudio);
		return currentAudio;
	}

	private void startBlink() {
		if (blinker != null) {
			BlinkTimer timer = blinker;
			// Posts only when the timer is idle, so repeated Paused broadcasts do not stack ticks.
			if (!timer.running) {
				timer.handler.postDelayed(timer.runnable, timer.interval);
				timer.running = true;
			}
		}
	}

	private void stopBlink() {
		// The view is made visible after stopping, since the last tick may have hidden it.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void applyToolbarColor(int color) {
		// -1 takes the primary text color from the toolbar theme. The dimmed tint is the theme's
		// secondary text color derived from the active one. Shuffle and repeat start dimmed until
		// their indicators update.
		if (color == -1) {
			int themeId = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeHelper.getPrimaryTextColor(ThemeHelper.getThemedContext(this, themeId));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeId = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.getThemedContext(this, themeId), activeColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(activeColor);
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setTextColor(activeColor);
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) timeTotal.setTextColor(activeColor);
	}

	private void updatePlaybackUi() {
		// Two states. If the service is missing or holds another playlist, the controls reset to
		// an idle "no track" view. Otherwise the seek bar range, position, times and play/pause
		// state come from the service, and the progress loop starts if it is playing.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// A title is replaced only when there is no view yet, no text, or the
					// placeholder, so an error message shown by the receiver stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					int position = audioService.getCurrentPosition();
					String positionString = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						positionString = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(positionString);

					int duration = audioService.getDuration();
					String durationString = "0:00";
					if (duration != -1) {
						durationString = TimeFormatter.format(duration);
					}
					setTotalTime(durationString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only on this playlist; progress set by code just
				// updates the elapsed text.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					@Override
					public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progressValue);
							}
							setCurrentTime(TimeFormatter.format(progressValue));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {	}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				setPlayPauseVisible(audioService.isPlaying());
			}
		}
	}

	private void setPlayPauseVisible(boolean isPlaying) { 
		// The pause button shows only when playback is running on this playlist; in every other
		// case the play button shows.
		final boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(isPlayingThisPlaylist ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(isPlayingThisPlaylist ? View.VISIBLE : View.GONE);
	}

	private SharedPreferences getPlayerPrefs() { 
		// A fixed preferences name holds the shuffle and repeat modes read by getSavedShuffleMode
		// and getSavedRepeatMode.
		return getSharedPreferences("net.mivorio.dev24266.app205691.AudioActivity", MODE_PRIVATE);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		// SHUFFLE reshuffles the local list; SEQUENTIAL only changes the mode field. The choice is
		// then stored, and the toast is shown only when text is given.
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) currentPlaylist.shuffle();
		}
		
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list copies our already shuffled order only when it holds this
				// playlist and either the sizes agree or the service has no original items. The two lists then show the same
				// order; otherwise the service shuffles its own list.
				final boolean copyItems = currentPlaylist != null && currentPlaylist.items != null && currentPlaylist.isSamePlaylist(audioServicePlaylist) && (audioServicePlaylist.originalItems == null || audioServicePlaylist.originalItems.size() == 0 || currentPlaylist.items.size() == audioServicePlaylist.originalItems.size());
				// Sharing the shuffled order keeps the list on screen and the service's playback
				// order the same.
				boolean shuffled = false;
				if (copyItems) {
					audioServicePlaylist.items = new ArrayList<>(currentPlaylist.items);
					shuffled = true;
				}
				if (!shuffled) audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) showToast(text);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		// The service gets the mode first, then the local playlist. The choice is stored so
		// getRepeatMode returns it on the next launch.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null) currentPlaylist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) showToast(text);
	}

	private void showToast(String text) { 
		if (text == null || text.length() == 0) return;

		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE highlights the icon with the active tint; every other mode resets the icon and
		// dims it.
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) { 
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// ONE_TRACK swaps in the repeat-one icon. Both ONE_TRACK and ALL_TRACKS end with the
			// active tint, while OFF and the default are dimmed.
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int accentColor = ThemeHelper.getAccentColor(this, R.attr.colorPrimary);
				imageView.setColorFilter(accentColor);
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void playTrack(int position) {
		// The current index is set before the adapter lookup, so the service receives a playlist
		// already pointing at the chosen track.
		if (currentPlaylist != null) currentPlaylist.setCurrentIndex(position);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev24266.app205691.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			// If not yet bound, the same play intent is used to bind, and the UI refresh is left
			// to onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Builds "audio_event" from the category name.
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	/**
	 * Runs off the main thread to bring each cached item in line with the files on disk and with
	 * the service's playback state. It returns whether anything changed, and onPostExecute redraws
	 * the list only then and only if not cancelled. The audio field is dereferenced without a null
	 * check, so it must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio34727 audio;

		@Override
		protected Object doInBackground(Object... params) {
			Playlist playlist = audio.currentPlaylist;
			boolean refresh = false;
			if (playlist != null && audio.cacheService != null) {
				final String state = Environment.getExternalStorageState();
				// A read-only mount still counts, because the checks only test that files exist.
				boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean isWifi = NetworkChecker.isWifi();
				if (audio.audioService != null) {
					boolean isPlayingThisPlaylist = audio.currentPlaylist.isSamePlaylist(audio.audioService.getPlaylist());
					// AudioItem.none() stands in when the service plays another playlist, so no
					// item matches as current.
					AudioItem currentItem = isPlayingThisPlaylist ? audio.audioService.getCurrentItem() : AudioItem.none();
					for (int i = 0, len = audio.currentPlaylist.size(); i < len && !isCancelled(); ++i) {
						AudioItem audioItem = audio.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							// Items are compared through AudioItem.keyOf, ignoring case, so two
							// spellings of the same uri count as the current item.
							boolean isCurrentItem = currentItem != null && audioItem.uri != null && currentItem.uri != null &&
									AudioItem.keyOf(audioItem.uri).equalsIgnoreCase(AudioItem.keyOf(currentItem.uri));
							if (audio.cacheService.isItemLoaded(url)) {
								CacheItem cacheItem = audio.cacheService.getItem(url);
								// A pinned item whose file is gone loses its flag. A DOWNLOADED
								// item is pinned if its file exists and reset to NONE if not.
								if (cacheItem.pinned) {
									boolean fileFound = externalStorageMounted && audio.isCachedFileFound(cacheItem.path);
									if (!fileFound) {
										audio.cacheService.setItemFlag(url, false);
										refresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileFound = externalStorageMounted && audio.isCachedFileFound(cacheItem.path);
									if (fileFound) {
										audio.cacheService.setItemFlag(url, true);
									}
									else {
										audio.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// On Wi-Fi, queued downloads of cacheable non-stream items are
								// started again.
								if (isWifi && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.trackType.isStream()) {
										audio.cacheService.downloadSimple(audioItem.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isPlayingThisPlaylist || !isCurrentItem) {
										audio.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										refresh = true;
									}
								}
							}
							// The current item mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused. Any other service state leaves it
							// unchanged through continue.
							if (isPlayingThisPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (audio.audioService.isPlaying()) {
									newState = audio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else if (audio.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								}
								else continue;
								audio.cacheService.setItemState(url, newState);
								refresh = true;
							}
						}
					}
				}
				else {
					// Without the service only the file checks run. The continue statements skip
					// setting refresh when nothing changed.
					for (int i = 0, len = audio.currentPlaylist.size(); i < len && !isCancelled(); ++i) {
						AudioItem audioItem = audio.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (audio.cacheService.isItemLoaded(url)) {
								CacheItem cacheItem = audio.cacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean fileFound = externalStorageMounted && audio.isCachedFileFound(cacheItem.path);
									if (!fileFound) {
										audio.cacheService.setItemFlag(url, false);
									}
									else {
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileFound = externalStorageMounted && audio.isCachedFileFound(cacheItem.path);
									if (fileFound) {
										audio.cacheService.setItemFlag(url, true);
									}
									else {
										audio.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
								refresh = true;
							}
						}
					}
				}
			}
			else if (audio.currentPlaylist != null) {
				AudioCacheService localService = audio.cacheService;
			}
			return refresh;
		}

		@Override
		protected void onCancelled() { }

		@Override
		protected void onPostExecute(Object result) {
			// The result is the Boolean returned by doInBackground.
			Boolean refresh = (Boolean)result;
			if (!isCancelled() && refresh && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds the playlist shown here.
			if (!isPlayingThisPlaylist()) return;

			if ("net.mivorio.dev24266.app205691.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.STATE");
				intent.getIntExtra("net.mivorio.dev24266.app205691.extra.PLAYER_TYPE", 0);
				// A missing or unknown state string makes valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState) {
				// Preparing shows the new title and the pause button with zeroed progress. Playing
				// refreshes all controls. Paused shows play and blinks the time. Stopped resets
				// the seek bar and clears any real title.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					setPlayPauseVisible(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					setPlayPauseVisible(true);
					stopBlink();
					break;
				case Paused:
					setPlayPauseVisible(false);
					startBlink();
					break;
				case Stopped:
					resetSeekBar();
					setPlayPauseVisible(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// The list is redrawn after every state change so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev24266.app205691.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("net.mivorio.dev24266.app205691.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("net.mivorio.dev24266.app205691.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. While stopped, a real title is blanked
				// instead of being replaced.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					trackTitle = "";
				}
				setTrackTitle(trackTitle);
			}
			else if (!"net.mivorio.dev24266.app205691.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev24266.app205691.broadcast.ERROR".equals(action)) {
				// Only ERROR broadcasts change the title, and only when a message is present.
				final String errorMessage = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev24266.app205691.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev24266.app205691.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service exists and either has no playlist or holds this one. It is
				// computed before currentPlaylist is replaced, so the old playlist decides whether
				// the service gets the new one.
				boolean isPlayingThisPlaylist = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio34727_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// The loaded playlist takes the user's saved modes, goes to the service
					// through applyLoadedPlaylist, and is shown. It is then saved again.
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(currentPlaylist);
					refreshList();
					updateModeIndicators();
					savePlaylist();

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			}
			else if ("net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, minus the extra save, since the expand request already
				// asked the manager to save; the refresh animation ends afterwards.
				boolean isPlayingThisPlaylist = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio34727_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(currentPlaylist);
					refreshList();
					updateModeIndicators();

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if (!"net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev24266.app205691.Audio34727.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("net.mivorio.dev24266.app205691.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING stops the refresh animation; an unknown status name
					// makes valueOf throw.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
