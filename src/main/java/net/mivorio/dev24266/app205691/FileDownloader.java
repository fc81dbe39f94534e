/*
 * Downloads one URL to a local file for each queued intent and reports every stage as a local
 * broadcast that carries the caller's own extras. Work intents run one at a time on the
 * IntentService worker thread through onHandleIntent, which calls downloadFile; that method holds
 * a wifi lock, announces DOWNLOADING, and passes a BroadcastProgressListener to HttpDownloader,
 * turning its progress callbacks into PROGRESS broadcasts. Cancel intents are handled in
 * onStartCommand on the main thread, so they take effect while a download is still running. They
 * set the shared cancelled flags, which the listener returns from onProgress and onHandleIntent
 * checks once the download returns.
 */
package net.mivorio.dev24266.app205691;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate and used by every broadcast helper, so no broadcast can be sent before
     * onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * (or the reverse), so they are volatile.
     */
    private volatile String downloadUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * Replaced for each download; onDestroy and a matching cancel set its flag so a running
     * transfer sees the cancellation too.
     */
    volatile BroadcastProgressListener downloadListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service marks both flags, so a download still in progress is reported as
        // cancelled rather than downloaded.
        cancelled = true;
        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(intent_action_CANCEL)) {
                String cancelledUri = intent.getStringExtra(extra_FROM_URI);
                long cancelledTimestamp = intent.getLongExtra(extra_TIMESTAMP, 0L);
                boolean broadcast = true;
                // A cancel stamped before the current download began is ignored, e.g. cancel
                // timestamp 100 against current 200; a zero on either side turns this check off.
                if (cancelledTimestamp != 0L && timestamp != 0L && cancelledTimestamp < timestamp) {
                    broadcast = false;  // sent before we started current download
                }
                // A cancel with no URI stops whatever is running; otherwise the URI must be
                // non-empty, equal the current downloadUri and not predate it.
                if (cancelledUri == null || (cancelledUri.length() > 0 && cancelledUri.equals(downloadUri) && broadcast)) {
                    cancelled = true;
                    if (downloadListener != null) {
                        downloadListener.cancelled = true;
                    }
                    // The CANCELLED broadcast names the current downloadUri and copies the cancel
                    // intent's extras, not those of the download request.
                    broadcastCancelled(downloadUri, intent);
                    stopSelf();
                }
            }
        }
        // super still queues the intent, so cancel intents also reach onHandleIntent and must be
        // skipped there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent_action_CANCEL.equals(intent.getAction()))
            return;  // already handled in onStartCommand
        String toPath;
        String acceptHeader;
        ArrayList<String> unacceptableMimeTypes;
        boolean overwrite;

        downloadUri = intent.getStringExtra(extra_FROM_URI);
        timestamp = intent.getLongExtra(extra_TIMESTAMP, 0L);
        toPath = intent.getStringExtra(extra_TO_PATH);
        acceptHeader = intent.getStringExtra(extra_ACCEPT_HEADER);
        unacceptableMimeTypes = intent.getStringArrayListExtra(extra_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent; the URI and timestamp are stored in
        // fields so onStartCommand can match later cancels against them.
        overwrite = intent.getBooleanExtra(extra_OVERWRITE, true);

        if (downloadUri != null && toPath != null) {
            File destination = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation wins over the result: even if downloadFile returned a file, a set flag
            // yields CANCELLED and no DOWNLOADED. A null result without cancellation sends nothing
            // here, since downloadFile already sent ERROR.
            if (cancelled) {
                broadcastCancelled(downloadUri, intent);
            } else if (destination != null) {
                broadcastDownloaded(downloadUri, destination.getAbsolutePath(), intent);
            }
        } else {
            // Sent when the URI or target path extra is missing; the URI in the broadcast may be
            // null.
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Bridges HttpDownloader's progress callbacks to PROGRESS broadcasts for one download; its
     * flag is set from the main thread, hence volatile.
     */
    final class BroadcastProgressListener implements HttpDownloader.ProgressListener {
        volatile boolean cancelled;

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        BroadcastProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        @Override
        public final int getBufferSize() {
            // For example a 100 MB total gives 5 MB, while a 10 MB total gives 0.5 MB, which the
            // minimum below raises to 2 MB.
            int bufferSize = (int)(totalBytes * 0.05);  // buffer 5% of total downloaded
            return Math.max(bufferSize, 2 * 1024 * 1024);   // with a minimum of 2MB
        }
        
        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts go out, and the flag is handed back
            // as the return value.
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }
    }

    /**
     * Downloads a file at a URL
     *
     * @param toPath Desired path to save the file on the device.
     * @param overwrite If <code>true</code>, overwrites the file if it exists
     * @param intent  Original intent, whose extras will be used to populate any broadcasts sent during the download
     * @return a File object for the local downloaded file, or <code>null</code> on error
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        File destination = new File(toPath);

        // no filename provided or path is a directory?  determine from fromUri
        if (destination.isDirectory()) {
            // The filename is guessed from the URL alone, since no content disposition or MIME
            // type is passed.
            String filename = URLUtil.guessFileName(fromUri, null, null);

            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            destination = new File(destination, filename);
        }

        // File exists?
        if (!overwrite && destination.exists())
            return destination;

        // Keep wifi on while the download runs
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // the download ends.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A device that refuses the lock only logs the failure; the download goes
                    // ahead without it.
                    e.printStackTrace();
                }
            }

            // announce that the download is starting
            broadcastDownloading(fromUri, destination.getAbsolutePath(), intent);

            downloadListener = new BroadcastProgressListener(fromUri, new Intent(intent)); // clone intent to get the extras for any broadcasts we send
            // Carries over a cancel that arrived before this listener existed, so the download can
            // stop at its first progress check.
            downloadListener.cancelled = cancelled;

            HttpDownloader.download(fromUri, destination, acceptHeader, unacceptableMimeTypes, downloadListener);

            return destination;
        } catch (IOException e) {
            e.printStackTrace();
            // Reports the I/O failure with the exception message; the method then returns null so
            // onHandleIntent sends no DOWNLOADED, though CANCELLED is still sent if the flag was
            // set.
            broadcastError(fromUri, e.getMessage(), intent);
        }
        finally {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent parentIntent) {
        Intent wsbIntent = new Intent();
        wsbIntent.setAction(broadcast_action_DOWNLOADING);
        wsbIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            // Extras are copied first so the FROM_URI and TO_PATH values put afterwards replace
            // any copied keys of the same name.
            wsbIntent.putExtras(parentIntent.getExtras());  // copy any extras
        }
        wsbIntent.putExtra(extra_FROM_URI, fromUri);
        wsbIntent.putExtra(extra_TO_PATH, toPath);
        broadcastManager.sendBroadcast(wsbIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent parentIntent) {
        Intent wsbIntent = new Intent();
        wsbIntent.setAction(broadcast_action_DOWNLOADED);
        wsbIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            wsbIntent.putExtras(parentIntent.getExtras());  // copy any extras
        }
        wsbIntent.putExtra(extra_FROM_URI, fromUri);
        wsbIntent.putExtra(extra_TO_PATH, toPath);
        broadcastManager.sendBroadcast(wsbIntent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent parentIntent) {
        Intent wsbIntent = new Intent();
        wsbIntent.setAction(broadcast_action_PROGRESS);
        wsbIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            wsbIntent.putExtras(parentIntent.getExtras());  // copy any extras
        }
        wsbIntent.putExtra(extra_FROM_URI, fromUri);
        wsbIntent.putExtra(extra_PROGRESS_BYTES, progressBytes);
        wsbIntent.putExtra(extra_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(wsbIntent);
    }

    private void broadcastCancelled(String fromUri, Intent parentIntent) {
        Intent wsbIntent = new Intent();
        wsbIntent.setAction(broadcast_action_CANCELLED);
        wsbIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the other helpers, this one also skips the copy when the parent intent has no
        // extras bundle.
        if (parentIntent != null && parentIntent.getExtras() != null) {
            wsbIntent.putExtras(parentIntent.getExtras());  // copy any extras
        }
        wsbIntent.putExtra(extra_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(wsbIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent parentIntent) {
        Intent wsbIntent = new Intent();
        wsbIntent.setAction(broadcast_action_ERROR);
        wsbIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            wsbIntent.putExtras(parentIntent.getExtras());  // copy any extras
        }
        wsbIntent.putExtra(extra_FROM_URI, fromUri);
        // The message may be null when the caught exception carried none.
        wsbIntent.putExtra(extra_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(wsbIntent);
    }

	/**
	 * Keys read from incoming request intents and written back into every outgoing broadcast.
	 */
	public static final String extra_FROM_URI = "net.mivorio.dev24266.app205691.extra.FROM_URI";
	public static final String extra_TO_PATH = "net.mivorio.dev24266.app205691.extra.TO_PATH";
	public static final String extra_ACCEPT_HEADER = "net.mivorio.dev24266.app205691.extra.ACCEPT_HEADER";
	public static final String extra_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev24266.app205691.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String extra_OVERWRITE = "net.mivorio.dev24266.app205691.extra.OVERWRITE";
	public static final String extra_TIMESTAMP = "net.mivorio.dev24266.app205691.extra.TIMESTAMP";

	/**
	 * Keys present only in outgoing PROGRESS and ERROR broadcasts.
	 */
	public static final String extra_PROGRESS_BYTES = "net.mivorio.dev24266.app205691.extra.PROGRESS_BYTES";
	public static final String extra_TOTAL_BYTES = "net.mivorio.dev24266.app205691.extra.TOTAL_BYTES";
	public static final String extra_ERROR_MESSAGE = "net.mivorio.dev24266.app205691.extra.ERROR_MESSAGE";

	/**
	 * Action handled by onStartCommand instead of starting a download.
	 */
	public static final String intent_action_CANCEL = "net.mivorio.dev24266.app205691.FileDownloader.action.CANCEL";
	/**
	 * Actions sent through LocalBroadcastManager, so only receivers registered inside this app
	 * process receive them.
	 */
	public static final String broadcast_action_DOWNLOADING = "net.mivorio.dev24266.app205691.FileDownloader.broadcast.DOWNLOADING";
	public static final String broadcast_action_DOWNLOADED = "net.mivorio.dev24266.app205691.FileDownloader.broadcast.DOWNLOADED";
	public static final String broadcast_action_PROGRESS = "net.mivorio.dev24266.app205691.FileDownloader.broadcast.PROGRESS";
	public static final String broadcast_action_CANCELLED = "net.mivorio.dev24266.app205691.FileDownloader.broadcast.CANCELLED";
	public static final String broadcast_action_ERROR = "net.mivorio.dev24266.app205691.FileDownloader.broadcast.ERROR";
}
