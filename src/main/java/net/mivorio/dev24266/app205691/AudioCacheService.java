/*
 * Keeps an in-memory map of audio items keyed by source URI, downloads items through a separate
 * downloader service, and writes and reads the map through saver and loader services. Those
 * services report back with local broadcasts. Four inner receivers, registered in onCreate and
 * unregistered in onDestroy, update item states, the pending URL set and the active download
 * count, then re-broadcast AudioCache events. A static map by key lets other components reach the
 * same map object. Change and save timestamps decide whether saveCurrent writes anything, and the
 * last finished download triggers that save and leaves the foreground state.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages an audio cache and download queue.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Capacity given to every AudioCacheMap this service creates: in the field initializer, in
	 * onCreate and in switchCache.
	 */
	static int defaultCapacity() {
		return 1024;
	}
	/**
	 * Each call counts one more active download and puts the service in the foreground under the
	 * shared notification ID. The receivers undo this one completion at a time, leaving the
	 * foreground when the count reaches zero.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * Static, so registered maps outlive any single service instance. Created lazily on the first
	 * putCache, so it is null until then.
	 */
	private static Map<String, AudioCacheMap> caches = null;
	/**
	 * A null or empty key is ignored. A null cache removes the entry instead of storing it,
	 * because ConcurrentHashMap rejects null values.
	 */
	public static void putCache(String key, AudioCacheMap cache) {
		if ((key == null) || (key.length() <= 0)) {
			return;
		}
		if (caches == null) {
			caches = new ConcurrentHashMap<>();
		}
		if (caches != null) {
			if (cache != null) {
				caches.put(key, cache);
			} else {
				caches.remove(key);
			}
		}
	}
	/**
	 * Returns null for a null or empty key, for an unregistered key, and for any key before the
	 * first putCache.
	 */
	public static AudioCacheMap getCache(String key) {
		if ((key != null) && (key.length() > 0) && (caches != null)) {
			return caches.get(key);
		}
		return null;
	}
	/**
	 * Prefix of the preference keys written by markNotFound; for example, filename "a.dat" is
	 * stored under "notfound_a.dat".
	 */
	private static final String NOTFOUND = "notfound_";
	/**
	 * Reads the flag from the private preferences file named after this class's simple name. The
	 * filename must not be null because length() is called on it; an empty name returns false.
	 */
	static boolean isNotFound(Context context, String filename) {
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean(NOTFOUND + filename, false);
			}
		}

		return false;
	}
	/**
	 * Sets the flag to true and commits it in the background with apply(). A null or empty name is
	 * ignored. This class only ever sets the flag, never clears it.
	 */
	private static void markNotFound(Context context, String filename) {
		if ((filename == null) || (filename.length() <= 0)) {
			return;
		}
		final SharedPreferences prefs = context.getSharedPreferences(
				AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putBoolean(NOTFOUND + filename, true);
				editor.apply();
			}
		}
	}
	/**
	 * Handles saver results. A result is acted on only when its filename matches savingFileName,
	 * so results for a save that is no longer tracked do nothing. On every outcome it clears
	 * savingFileName and then starts any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev24266.app205691.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(
						"net.mivorio.dev24266.app205691.extra.FILENAME");
				// Example: a save starts at t=1000, so lastSaveTime becomes 999. A status change
				// at 1005 during the save leaves lastChangeTime 1005 > 999, so that change still
				// counts as unsaved.
				if ((filename != null) && filename.equals(savingFileName)) {
					// A successful save moves lastSaveTime to just before the save started, which
					// makes hasUnsavedChanges() false until the next status change.
					lastSaveTime = saveStartTime - 1;
					broadcastSaved(filename);
					// Cleared before the deferred load so that a later startSaver for the same
					// name is no longer refused as already active.
					savingFileName = "";
					// A load deferred through pendingFileName starts only after the save reports
					// back, whatever the outcome.
					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						pendingFileName = ""; // We do not need it anymore
					}
				}
			} else if ("net.mivorio.dev24266.app205691.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// On a cancelled save lastSaveTime is left alone, so earlier changes still count
				// as unsaved and the next saveCurrent writes them again.
				final String filename = intent.getStringExtra(
						"net.mivorio.dev24266.app205691.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						pendingFileName = ""; // We do not need it anymore
					}
				}
			} else if ("net.mivorio.dev24266.app205691.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// An error is handled like a cancel, except that it sends the generic error
				// broadcast, which carries no filename.
				final String filename = intent.getStringExtra(
						"net.mivorio.dev24266.app205691.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						pendingFileName = ""; // We do not need it anymore
					}
				}
			}
		}
	}
	/**
	 * Handles loader results in two modes. With MERGE_AND_DELETE set, the loaded map is merged
	 * with the current one and its file is deleted. Otherwise the loaded map becomes current only
	 * if its filename is still currentKey.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev24266.app205691.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra(
						"net.mivorio.dev24266.app205691.extra.FILENAME");
				// Results without a filename are dropped before either mode runs.
				if ((filename == null) || (filename.length() <= 0)) {
					return;
				}
				final boolean mergeAndDelete = intent.getBooleanExtra(
						"net.mivorio.dev24266.app205691.extra.MERGE_AND_DELETE", false);
				// Merge mode never touches loadingFileName. It also does nothing when the file is
				// the current key itself or when no map is registered under that filename.
				if (mergeAndDelete) {
					boolean ok = false;
					if ((filename != null) && (filename.length() > 0)
							&& !filename.equals(currentKey)) {
						// The registered map receives this service's listeners and is handed the
						// previous current map through merge(). It then replaces the current map.
						AudioCacheMap newCache = AudioCacheService.getCache(filename);
						if (newCache != null) {
							if (newCache != null) {
								newCache.deleteListener = deleteListener;
								newCache.statusListener = statusListener;
								if ((newCache != cache) && (cache != null)) {
									newCache.merge(cache);
								}
								cache = newCache;
								// Registers the merged map under currentKey so that
								// getCache(currentKey) and a later saver see it. When currentKey
								// is empty, putCache ignores the call.
								putCache(currentKey, cache);
							}
							final File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							if (file.exists()) {
								// Deletion runs in the background. Its result is not used.
								new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onResult(final boolean deleted) {
									}
								}).execute(new String[] {path});
							}
							// After the file is deleted, it is flagged as not found in preferences
							// and dropped from the static map, so its name no longer resolves to
							// the merged map.
							markNotFound(AudioCacheService.this, filename);
							if ((filename != null) && (filename.length() > 0) && (caches != null)) {
								caches.remove(filename);
							}
							ok = true;
						}
					}
					if (ok) {
						// Bumping lastChangeTime makes hasUnsavedChanges true, so the merged map
						// is written at the next saveCurrent.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
					return;
				}
				// switchCache runs while loadingFileName still equals filename. If it finds no
				// registered map and calls loadCache, that call sees the load as active and
				// returns instead of starting a second load.
				if (filename.equals(currentKey)) {
					switchCache(filename, true);
					if (filename.equals(pendingFileName)) {
						pendingFileName = ""; // We do not need it anymore
					}
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
				}
				// Cleared for any loaded file, including one that is no longer current, so the
				// same name can be loaded again later.
				if (filename.equals(loadingFileName)) {
					loadingFileName = "";
				}
			} else if ("net.mivorio.dev24266.app205691.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// A cancel is reported only for the load this service is tracking.
				final String filename = intent.getStringExtra(
						"net.mivorio.dev24266.app205691.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("net.mivorio.dev24266.app205691.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// Like the merge branch of LOADED, merge mode returns without touching
				// loadingFileName. A missing file is only flagged here.
				final String filename = intent.getStringExtra(
						"net.mivorio.dev24266.app205691.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra(
						"net.mivorio.dev24266.app205691.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if ((filename != null) && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("net.mivorio.dev24266.app205691.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Errors in merge mode are dropped without any broadcast.
				final String filename = intent.getStringExtra(
						"net.mivorio.dev24266.app205691.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra(
						"net.mivorio.dev24266.app205691.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					return;
				}
				if ((filename != null) && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
	/**
	 * Handles results of AudioCacheUpdater, which this service starts for downloads that finished
	 * for an inactive map. The KEY extra holds the source URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev24266.app205691.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent.getStringExtra(
						"net.mivorio.dev24266.app205691.extra.KEY");
				// Results without a KEY are ignored.
				if ((fromUri != null) && (fromUri.length() > 0)) {
					final String toPath = intent.getStringExtra(
							"net.mivorio.dev24266.app205691.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra(
							"net.mivorio.dev24266.app205691.extra.AUTOPLAY", false);
					if (autoplay) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra(
								"net.mivorio.dev24266.app205691.extra.AUTOPLAY_INTENT");
						// If the autoplay target was cancelled, the exception is swallowed and the
						// download is still recorded.
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// The DOWNLOADED broadcast goes out either way. Counters change only when this
					// service still lists the URI as pending, so a result it never counted does
					// not lower activeDownloads.
					if (isDownloading(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							// An emptied set is replaced by null. isDownloading and addPendingUrl
							// both treat null as empty.
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// Clamping at zero keeps an extra completion from driving the count
						// negative. When the last download ends, the map is saved if it changed
						// and the notification is removed with the foreground state.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if ("net.mivorio.dev24266.app205691.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancel and error results broadcast nothing. They only release the URI and the
				// download count, and only while the URI is still pending.
				final String fromUri = intent.getStringExtra(
						"net.mivorio.dev24266.app205691.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0) && isDownloading(fromUri)) {
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			} else if ("net.mivorio.dev24266.app205691.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra(
						"net.mivorio.dev24266.app205691.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0) && isDownloading(fromUri)) {
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
		}
	}
	/**
	 * Handles downloader events. AUDIO_CACHE_FILENAME names the map that was current when
	 * startDownload ran. An event is applied to the current map when that map is still current, or
	 * when the current map already contains the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra(
					"net.mivorio.dev24266.app205691.extra.AUDIO_CACHE_FILENAME");
			// True only while the download's map is still the active one; computed once for every
			// action below.
			final boolean isCurrent = (filename != null) && filename.equals(currentKey);
			// The DOWNLOADING event and the chain starting at DOWNLOADED are separate if
			// statements. The action strings differ, so at most one branch runs per intent.
			if ("net.mivorio.dev24266.app205691.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)
						&& (isCurrent || cache.contains(fromUri))) {
					final String toPath = intent.getStringExtra(
							"net.mivorio.dev24266.app205691.extra.TO_PATH");
					cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Adding is idempotent, since startDownload already added the URI and the set
					// ignores duplicates.
					addPendingUrl(fromUri);
					final Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("net.mivorio.dev24266.app205691.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("net.mivorio.dev24266.app205691.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("net.mivorio.dev24266.app205691.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			// This covers downloads whose map is current or already holds the URI. The !isCurrent
			// block below handles inactive maps, and both can run for the same event.
			if ("net.mivorio.dev24266.app205691.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)
						&& (isCurrent || cache.contains(fromUri))) {
					final String toPath = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.TO_PATH");
					cache.setCached(fromUri, true);
					cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("net.mivorio.dev24266.app205691.extra.AUTOPLAY",
							false);
					if (autoplay) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra(
								"net.mivorio.dev24266.app205691.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// Only downloads that belong to the current map or are still pending lower the
					// count.
					boolean decrementDownloads = true;
					if (isCurrent || isDownloading(fromUri)) {
						decrementDownloads = true;
					} else {
						decrementDownloads = false;
					}
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					broadcastDownloaded(fromUri, toPath);
					if (decrementDownloads) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
				// When the map the download was made for is no longer current, its stored copy is
				// updated by AudioCacheUpdater. The updater's SAVED reply arrives at
				// AudioCacheUpdaterReceiver.
				if (!isCurrent) {
					final String toPath = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.TO_PATH");
					if ((filename != null) && !filename.isEmpty() && (fromUri != null)
							&& !fromUri.isEmpty() && (toPath != null) && !toPath.isEmpty()) {
						// File has been downloaded to an inactive cache, so it must be updated
						// with the new file.
						Intent setDownloadedIntent = new Intent(
								"net.mivorio.dev24266.app205691.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							// Copies every original extra first, so the autoplay extras travel
							// with the update request.
							setDownloadedIntent.putExtras(intent.getExtras());
						}
						setDownloadedIntent.putExtra("net.mivorio.dev24266.app205691.extra.AUDIO_CACHE_FILENAME",
								filename);
						setDownloadedIntent.putExtra("net.mivorio.dev24266.app205691.extra.KEY", fromUri);
						setDownloadedIntent.putExtra("net.mivorio.dev24266.app205691.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this,
								setDownloadedIntent);
					}
				}
			} else if ("net.mivorio.dev24266.app205691.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Progress only refreshes the ongoing notification; it changes no item state.
				final String fromUri = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)
						&& (isCurrent || cache.contains(fromUri))) {
					final long progress = intent.getLongExtra("net.mivorio.dev24266.app205691.extra.PROGRESS_BYTES",
							0);
					final long total = intent.getLongExtra("net.mivorio.dev24266.app205691.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.TO_PATH");
					// Show only the file name part of the target path
					String fileName = "";
					if (toPath != null) {
						int separator = toPath.lastIndexOf('/');
						if (separator < 0) {
							separator = toPath.lastIndexOf('\\');
						}
						// Example: "/x/cache/song.mp3" gives "song.mp3". A path using only
						// backslashes falls back to the second search. With no separator, the
						// whole string is shown.
						fileName = (separator >= 0 ? toPath.substring(separator + 1) : toPath);
					}
					// The builder is shared and reused, so text and progress set here persist
					// until changed. startDownload resets the text to an empty string.
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)total, (int)progress, false)
							.build();
					// Posting under the foreground notification's ID replaces that notification in
					// place instead of adding another.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("net.mivorio.dev24266.app205691.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// The item is marked CANCELLED whenever the event applies. The count changes only
				// for current-map or pending downloads.
				final String fromUri = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)
						&& (isCurrent || cache.contains(fromUri))) {
					cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
					if (isCurrent || isDownloading(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else if ("net.mivorio.dev24266.app205691.FileDownloader.broadcast.ERROR".equals(action)) {
				// With an ERROR_MESSAGE, the error broadcast carries the message and the URI in
				// FILE. Otherwise broadcastError sends an empty FILE.
				final String fromUri = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)
						&& (isCurrent || cache.contains(fromUri))) {
					cache.setState(fromUri, CacheItem.CacheState.ERROR);
					final String detail = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.ERROR_MESSAGE");
					if ((detail != null) && (detail.length() > 0)) {
						final Intent errorIntent = new Intent();
						errorIntent.setAction("net.mivorio.dev24266.app205691.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("net.mivorio.dev24266.app205691.extra.ERROR_MESSAGE", detail);
						errorIntent.putExtra("net.mivorio.dev24266.app205691.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					if (isCurrent || isDownloading(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Created in onCreate. Every send and register in this class goes through it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Key of the active map, or "" when none is active. It is the default filename for save and
	 * load, and it is what downloads carry as AUDIO_CACHE_FILENAME.
	 */
	String currentKey = "";
	// Last time we did a change to the cache
	private long lastChangeTime = 0;
	// Last time we did save to the cache
	private long lastSaveTime = 0;
	// Time the running save was started
	private long saveStartTime = 0;
	/**
	 * Name of the save in progress, "" when idle. startSaver refuses a second save under the same
	 * name while this is set.
	 */
	private String savingFileName;
	/**
	 * Name of the load in progress, "" when idle. loadCache refuses a duplicate load while this is
	 * set.
	 */
	private String loadingFileName;
	/**
	 * Load to start once the current save reports back; "" means none.
	 */
	private String pendingFileName = "";
	/**
	 * Raised by showForegroundNotification and lowered by the receivers. Reaching zero triggers
	 * saveCurrent and stopForeground.
	 */
	private int activeDownloads = 0;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs this service is downloading; null stands for the empty set.
	 */
	private Set<String> pendingUrls;
	/**
	 * Attached to every map this service owns. A failed deletion is reported as an error broadcast
	 * with a localized message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(
				final String key, final String pathToDelete,
				final boolean wasDeleted) {
			if (wasDeleted) {
				broadcastDeleted(key, pathToDelete);
			} else { // Special case for file could not be deleted
				broadcastErrorMessage(key, getString(
						R.string.unable_to_delete_file, pathToDelete));
			}
		}
	};
	/**
	 * The active map. The field initializer cannot attach statusListener, which is declared later
	 * and still null at this point, so onCreate attaches it.
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteListener);
	/**
	 * Each status change bumps lastChangeTime, which is what marks the map as having unsaved
	 * changes, then broadcasts the change and forwards it to listener when one is set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, state);
			if (listener != null) {
				listener.onStatusChanged(key, state);
			}
		}
	};
	private StatusListener listener;
	/**
	 * Every bind gets a new ServiceBinder around this service.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first: every receiver registration below uses broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkChecker.init(this);
		AudioCacheMap.init(this);
		// Create notification channel for this app (Android O and later)
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel of getNotificationBuilder; on Android O and later, notifications on an
			// unknown channel are not shown.
			final String name = getString(R.string.audio_manager_notification_channel);
			final int importance = NotificationManager.IMPORTANCE_LOW;
			final NotificationChannel channel =
					new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Rebuilds the map when onDestroy has nulled it or when it is the EMPTY instance.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap(defaultCapacity(), deleteListener);
		}
		cache.statusListener = statusListener;
		// The null checks make each receiver register at most once per service instance.
		if (downloaderReceiver == null) {
			final IntentFilter downloaderFilter = new IntentFilter("net.mivorio.dev24266.app205691.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("net.mivorio.dev24266.app205691.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("net.mivorio.dev24266.app205691.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("net.mivorio.dev24266.app205691.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("net.mivorio.dev24266.app205691.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter saverFilter = new IntentFilter("net.mivorio.dev24266.app205691.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("net.mivorio.dev24266.app205691.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("net.mivorio.dev24266.app205691.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
			}
			// Marks the saver as idle.
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			final IntentFilter loaderFilter = new IntentFilter("net.mivorio.dev24266.app205691.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("net.mivorio.dev24266.app205691.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("net.mivorio.dev24266.app205691.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("net.mivorio.dev24266.app205691.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			}
			loadingFileName = "";
		}
		if (updaterReceiver == null) {
			final IntentFilter updaterFilter = new IntentFilter("net.mivorio.dev24266.app205691.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("net.mivorio.dev24266.app205691.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("net.mivorio.dev24266.app205691.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}
	/**
	 * Receivers are unregistered before saveCurrent. A save started here therefore runs, but its
	 * result never reaches this instance. The map is detached from the listeners and dropped here,
	 * although it may still be held in the static map under its key.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrent();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	/**
	 * Dispatches on the intent action; every branch returns START_NOT_STICKY, so the system does
	 * not restart the service with a null intent after killing it. SAVE_CACHE and LOAD_CACHE fall
	 * back to currentKey when no filename is given. START and SET_ITEM do nothing beyond starting
	 * the service.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		if (action.equals("net.mivorio.dev24266.app205691.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}
		if (action.equals("net.mivorio.dev24266.app205691.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) && (currentKey != null)
					&& (currentKey.length() > 0)) {
				filename = currentKey;
			}
			final boolean onlyIfChanged = intent.getBooleanExtra(
					"net.mivorio.dev24266.app205691.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges is true.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
			return START_NOT_STICKY;
		}
		if (action.equals("net.mivorio.dev24266.app205691.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) && (currentKey != null)
					&& (currentKey.length() > 0)) {
				filename = currentKey;
			}
			loadCache(filename);
			return START_NOT_STICKY;
		}
		if (action.equals("net.mivorio.dev24266.app205691.AudioCache.action.SET_ITEM")) {
			return START_NOT_STICKY;
		}
		if (action.equals("net.mivorio.dev24266.app205691.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra(
					"net.mivorio.dev24266.app205691.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra(
					"net.mivorio.dev24266.app205691.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent =
					intent.getParcelableExtra("net.mivorio.dev24266.app205691.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
			return START_NOT_STICKY;
		}
		if (action.equals("net.mivorio.dev24266.app205691.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("net.mivorio.dev24266.app205691.extra.FROM_URI");
			deleteItem(fromUri);
			return START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	/**
	 * Returning true makes the system call onRebind, instead of onBind, for later clients.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		return true;
	}
	/**
	 * Writes the current map under the given name, even when it is not currentKey.
	 */
	void saveCache(String filename) {
		startSaver(filename, cache);
	}
	/**
	 * A null name is treated as empty. Empty names and a name already loading are ignored. The
	 * result arrives at AudioCacheLoaderReceiver.
	 */
	void loadCache(String filename) {
		if (filename == null) {
			filename = "";
		}
		if ((filename.length() == 0) || filename.equals(loadingFileName)) {
			return; // Invalid or already active
		}
		Intent loadIntent = new Intent(AudioCacheService.this,
				AudioCacheLoader.class);
		loadIntent.putExtra("net.mivorio.dev24266.app205691.extra.FILENAME", filename);
		// Recorded before startService, so a repeated request for the same name is refused at
		// once.
		loadingFileName = filename;
		startService(loadIntent);
		if (filename.equals(pendingFileName)) {
			pendingFileName = ""; // We do not need it anymore
		}
	}
	/**
	 * If no map is registered under the key, an empty one is registered and a load is started; its
	 * LOADED reply then comes back through switchCache, which finds the registered map. Otherwise
	 * the registered map takes over the listeners and, with alwaysMerge, receives the previous map
	 * through merge().
	 */
	void switchCache(String newCacheKey, boolean alwaysMerge) {
		AudioCacheMap newCache = getCache(newCacheKey);
		if (newCache == null) {
			cache = new AudioCacheMap(defaultCapacity(), deleteListener);
			cache.statusListener = statusListener;
			putCache(newCacheKey, cache);
			loadCache(newCacheKey);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			if (alwaysMerge && (cache != null) && (newCache != cache)) {
				newCache.merge(cache);
			}
			cache = newCache;
		}
		// currentKey changes only after the map is in place, so the receivers' isCurrent checks
		// match the new map.
		currentKey = newCacheKey;
	}
	/**
	 * Detaches the active map from this service; it stays registered under its key, so a saver
	 * started for it can still read it.
	 */
	void closeCache(String cacheKey) {
		if ((cacheKey != null) && cacheKey.equals(currentKey)) {
			if (cache != null) {
				cache.statusListener = null;
				cache.deleteListener = null;
			}
			currentKey = "";
		}
	}
	/**
	 * A second request for a name already being saved is dropped, not queued. The start time is
	 * taken before the saver starts, so changes made during the save postdate it.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if ((filename == null) || (filename.length() <= 0) || (cache == null)) {
			return;
		}
		if (filename.equals(savingFileName)) {
			return; // Already active
		}
		final Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		// The map is registered under the filename before the saver starts, so getCache(filename)
		// returns the map to write.
		putCache(filename, cache);
		saveIntent.putExtra("net.mivorio.dev24266.app205691.extra.FILENAME", filename);
		savingFileName = filename;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
	}
	/**
	 * Nothing is written unless the map changed since the last save. An empty currentKey is
	 * rejected by startSaver.
	 */
	private void saveCurrent() {
		if (!hasUnsavedChanges()) {
			return; // Not necessary
		}
		startSaver(currentKey, cache);
	}
	/**
	 * Like every broadcast in this class, it is sent locally and carries CATEGORY_DEFAULT.
	 */
	private void broadcastDownloaded(final String key, final String pathname) {
		final Intent intent = new Intent();
		intent.setAction("net.mivorio.dev24266.app205691.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev24266.app205691.extra.FROM_URI", key);
		intent.putExtra("net.mivorio.dev24266.app205691.extra.TO_PATH", pathname);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * The state is sent as its enum name, for example CacheState.READY becomes "READY".
	 */
	private void broadcastStatusChange(final String key, final CacheItem.CacheState newState) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev24266.app205691.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev24266.app205691.extra.STATUS", newState.name());
		intent.putExtra("net.mivorio.dev24266.app205691.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("net.mivorio.dev24266.app205691.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev24266.app205691.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("net.mivorio.dev24266.app205691.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev24266.app205691.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("net.mivorio.dev24266.app205691.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev24266.app205691.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastAlreadyInCache(final String key, final String pathname) {
		final Intent intent = new Intent();
		intent.setAction("net.mivorio.dev24266.app205691.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev24266.app205691.extra.FROM_URI", key);
		intent.putExtra("net.mivorio.dev24266.app205691.extra.TO_PATH", pathname);
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastDeleted(final String key, final String pathname) {
		final Intent intent = new Intent();
		intent.setAction("net.mivorio.dev24266.app205691.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev24266.app205691.extra.FROM_URI", key);
		intent.putExtra("net.mivorio.dev24266.app205691.extra.TO_PATH", pathname);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Uses the same action as broadcastErrorMessage. Receivers can tell the two apart by the empty
	 * FILE and the missing message.
	 */
	void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("net.mivorio.dev24266.app205691.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev24266.app205691.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastErrorMessage(final String key, final String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction("net.mivorio.dev24266.app205691.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev24266.app205691.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("net.mivorio.dev24266.app205691.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * The set ignores duplicates, so a URI added by both startDownload and the DOWNLOADING event
	 * is stored once.
	 */
	private void addPendingUrl(final String key) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(key);
	}
	/**
	 * Null-safe for both a null key and a null set.
	 */
	boolean isDownloading(final String key) {
		return (pendingUrls != null) && (key != null) && pendingUrls.contains(key);
	}
	/**
	 * Timestamps are in milliseconds; equal values count as saved, so the initial 0 and 0 means no
	 * unsaved changes.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}
	/**
	 * Shared by the channel created in onCreate and the notification builder, so the notifications
	 * appear on that channel.
	 */
	private final static String CHANNEL_ID = "audio_cache";
	/**
	 * Built once with the fixed title, icon and ongoing flag. Callers change only the text and
	 * progress per notification.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	// Implement AudioCacheApi
	@Override
	public boolean downloadSimple(String key) {
		// Plain download: no overwrite and no autoplay.
		return startDownload(key,
				false, false, null);
	}
	/**
	 * Returns true when the URI is already pending, when a cached file still exists (state READY
	 * plus ALREADY_IN_CACHE), or when a download was started. Returns false for no map, an empty
	 * key or no network. A cached flag whose file is gone falls through to a new download.
	 */
	@Override
	public boolean startDownload(final String key,
			final boolean force,
			final boolean autoplay,
			final PendingIntent autoplayIntent
	) {
		if (isDownloading(key)) {
			return true;
		}
		if ((cache != null) && (key != null) && (key.length() > 0)) {
			if (!force && cache.isCached(key)) { // Do not redownload if already downloaded...
				String pathname = cache.getPath(key);
				if ((new File(pathname)).exists()) {
					cache.setState(key, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(key, pathname);
					return true;
				}
			}
			// On no network the item state is left unchanged.
			if (!NetworkChecker.isAvailable()) {
				return false;
			}
			cache.setState(key, CacheItem.CacheState.QUEUED);
			// We need to make sure the cache directory exists before we start downloading
			final File cacheDir = new File(cache.getDirectory());
			// The result of mkdirs() is ignored; it also returns false when the directory already
			// exists.
			cacheDir.mkdirs();
			// Determine the target path
			final String toPath = cache.createPath(key);
			cache.setPath(key, toPath);
			// Download requires a file downloader service
			final Intent downloaderIntent = new Intent(this, FileDownloader.class);
			downloaderIntent.putExtra("net.mivorio.dev24266.app205691.extra.FROM_URI", key);
			downloaderIntent.putExtra("net.mivorio.dev24266.app205691.extra.TO_PATH", cache.getPath(key));
			downloaderIntent.putExtra("net.mivorio.dev24266.app205691.extra.ACCEPT_HEADER", "audio/*"); // Prefer audio
			downloaderIntent.putExtra("net.mivorio.dev24266.app205691.extra.AUTOPLAY", autoplay);
			// Lets FileDownloaderReceiver tell, when the result arrives, whether this map is still
			// the current one.
			downloaderIntent.putExtra("net.mivorio.dev24266.app205691.extra.AUDIO_CACHE_FILENAME",
					currentKey);
			downloaderIntent.putExtra("net.mivorio.dev24266.app205691.extra.TIMESTAMP", System.currentTimeMillis());
			// Attach autoplay intent if present
			if (autoplayIntent != null) {
				downloaderIntent.putExtra("net.mivorio.dev24266.app205691.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			downloaderIntent.putExtra("net.mivorio.dev24266.app205691.extra.OVERWRITE", force);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			downloaderIntent.putStringArrayListExtra("net.mivorio.dev24266.app205691.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptableMimeTypes);
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
			// Counts the download and enters the foreground before the downloader is started.
			showForegroundNotification(notification);
			startService(downloaderIntent);
			// Added after startService; a DOWNLOADING event adds the same URI again without
			// effect.
			addPendingUrl(key);
			return true;
		}
		return false;
	}
	/**
	 * This and the accessors below fall back to neutral values when the map is null, as it is
	 * after onDestroy.
	 */
	@Override
	public boolean isItemLoaded(String key) {
		if (cache != null) {
			return cache.contains(key);
		}
		return false;
	}
	@Override
	public String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}
	@Override
	public CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}
	@Override
	public String getItemName(String key) {
		if (cache != null) {
			return cache.getName(key);
		}
		return "";
	}
	/**
	 * Returns true for any item flagged as cached, even when its path is empty and nothing is
	 * deleted. The file is deleted in the background and the callback updates the item. A file
	 * that is already missing is unflagged at once, without a DELETED broadcast.
	 */
	@Override
	public boolean deleteItem(String key) {
		// Deleting a local file does not need a network.
		if ((cache != null) && (key != null) && (key.length() > 0)) {
			if (cache.isCached(key)) {
				final String pathToDelete = cache.getPath(key);
				if ((pathToDelete != null) && (pathToDelete.length() > 0)){
					if ((new File(pathToDelete)).exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onResult(final boolean deleted) {
								if (deleted) {
									cache.setCached(key, false);
									cache.setState(key, CacheItem.CacheState.READY);
									broadcastDeleted(key, pathToDelete);
								} else { // Special case for file could not be deleted
									broadcastErrorMessage(key, getString(
											R.string.unable_to_delete_file, pathToDelete));
								}
							}
						}).execute(new String[]{pathToDelete});
					} else {
						// Already gone
						cache.setCached(key, false);
						cache.setState(key, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	@Override
	public boolean isItemCached(String key) {
		if (cache != null) {
			return cache.isCached(key);
		}
		return false;
	}
	@Override
	public String getItemPath(String key) {
		if (cache != null) {
			return cache.getPath(key);
		}
		return "";
	}
	@Override
	public void setItemIndex(String key, int index) {
		if (cache != null) {
			cache.setIndex(key, index);
		}
	}
	@Override
	public void setItemState(String key, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setState(key, state);
		}
	}
	@Override
	public void setItemStateAt(String key, int index, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setStateAt(key, index, state);
		}
	}
	/**
	 * Sets the item's cached flag directly, without touching any file.
	 */
	@Override
	public void setItemFlag(String key, boolean flag) {
		if (cache != null) {
			cache.setCached(key, flag);
		}
	}
}
