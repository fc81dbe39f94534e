/*
 * Drives AudioCacheService and FileDownloader against a local HTTP server and checks the cache
 * through the local broadcasts they send. setUp serves a fixed 3000-byte tone and a slow file
 * whose body stalls after its first chunk until the release latch opens, and registers one
 * receiver that records every cache and downloader broadcast in received. Each test sends a
 * request to a service built by hand, then startNext runs the service that request asked to start,
 * since Robolectric only records startService calls. waitFor and got then read received while
 * idling the main looper. tearDown opens the latch and stops the server so a stalled handler does
 * not hold the test.
 */
package net.mivorio.dev24266.app205691;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Downloads into the audio cache through AudioCacheService and FileDownloader, and the cache file round trip. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name; the tests write action names without it and waitFor
     * and got join it on.
     */
    private static final String P = "net.mivorio.dev24266.app205691.";
    /**
     * Body of /tone.wav; setUp fills it with i cast to byte, so the bytes run 0..127, then
     * -128..-1, and repeat, which lets a byte-for-byte compare catch shifted or truncated data.
     */
    private static final byte[] TONE = new byte[3000];
    /**
     * Just over 2 MiB; /slow.wav declares three of these chunks but sends one, waits, and only
     * then sends the other two.
     */
    private static final int SLOW_CHUNK = 2 * 1024 * 1024 + 100;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver caught, in arrival order; it is filled on the main looper while
     * waitFor and got idle it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the /slow.wav handler between its first chunk and the rest; cancel tests count it down
     * after cancelling, and tearDown always does, so the server thread can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < TONE.length; i++) TONE[i] = (byte) i;
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/wav");
            // The declared length equals the body, so the client reads exactly 3000 bytes.
            ex.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(TONE); }
        });
        server.createContext("/slow.wav", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/wav");
            // The length promises three chunks so the transfer is still incomplete when the
            // handler blocks.
            ex.sendResponseHeaders(200, 3L * SLOW_CHUNK);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[SLOW_CHUNK]);
                // The flush pushes the first chunk to the client before await, so progress can be
                // reported while the rest is held back.
                out.flush();
                // Waits at most 10 s; if the latch never opens the handler carries on writing.
                release.await(10, TimeUnit.SECONDS);
                // Once the client has cancelled and closed the connection this write can throw;
                // the catch swallows it so the handler ends quietly.
                out.write(new byte[2 * SLOW_CHUNK]);
            } catch (Exception stoppedByClient) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Each name is joined to P; the receiver records all of them and the tests pick by action.
        for (String a : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.LOADED", "AudioCacheLoader.broadcast.LOADED"}) {
            filter.addAction(P + a);
        }
        // An intent that carries the default category matches only a filter that lists it, so it
        // is added next to the actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper first each round so
     * posted broadcasts are delivered; returns the earliest recorded intent with the action, and
     * throws AssertionError if none arrives.
     */
    private Intent waitFor(String action) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if ((P + action).equals(intent.getAction())) return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    /**
     * One check with no waiting: idles once and reports whether any recorded broadcast has the
     * action; used for negative checks after the awaited broadcast has come.
     */
    private boolean got(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : received) {
            if ((P + action).equals(intent.getAction())) return true;
        }
        return false;
    }

    /** Starts the service the last startService call named, as the system would. */
    private ServiceController<? extends Service> startNext() throws Exception {
        // Takes the oldest recorded startService intent, failing if there is none.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system does
        // for a first start.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /**
     * Builds a fresh AudioCacheService, sends it a DOWNLOAD for url as its first start and returns
     * it; the caller must then call startNext to run the service it asked to start, which the
     * cancel tests drive with FileDownloader intents.
     */
    private AudioCacheService download(String url) throws Exception {
        Intent request = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        request.putExtra(P + "extra.FROM_URI", url);
        return Robolectric.buildService(AudioCacheService.class, request).create().startCommand(0, 1).get();
    }

    @Test
    public void downloadLandsInCacheAndSendsDone() throws Exception {
        String url = base + "/tone.wav";
        AudioCacheService service = download(url);
        startNext();
        Intent done = waitFor("AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, done.getStringExtra(P + "extra.FROM_URI"));
        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        // The cached file must sit directly in the service's cache directory.
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        // waitFor returns the first PROGRESS broadcast, so this expects the first report to
        // already carry all 3000 bytes.
        assertEquals(TONE.length, waitFor("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertTrue(service.isItemCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
    }

    @Test
    public void missingUrlSendsError() throws Exception {
        String url = base + "/missing.wav";
        AudioCacheService service = download(url);
        startNext();
        Intent error = waitFor("AudioCache.broadcast.ERROR");
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        // The server has no handler for this path and answers 404, which the error text must
        // contain.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        // Checked only after ERROR has arrived, so a DOWNLOADED sent with it would already be
        // recorded.
        assertFalse(got("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void cancelStopsDownload() throws Exception {
        String url = base + "/slow.wav";
        AudioCacheService service = download(url);
        ServiceController<? extends Service> downloader = startNext();
        // The first progress broadcast shows the downloader is inside the stalled transfer before
        // the cancel goes in.
        waitFor("FileDownloader.broadcast.PROGRESS");
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(P + "extra.FROM_URI", url);
        cancel.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        // The cancel reaches the same downloader instance as a second start command, start id 2,
        // as the system delivers it to a running service.
        downloader.withIntent(cancel).startCommand(0, 2);
        // Unblocks the server handler so its thread is not left waiting once the client has
        // stopped.
        release.countDown();
        waitFor("FileDownloader.broadcast.CANCELLED");
        File file = new File(service.getItemPath(url));
        // Waits up to about 5 s for the .part file beside the item path to disappear.
        for (int i = 0; i < 500 && new File(file.getPath() + ".part").exists(); i++) Thread.sleep(10);
        // A further 100 ms gives any late DOWNLOADED or ERROR a chance to arrive before the
        // negative checks.
        Thread.sleep(100);
        assertFalse(got("AudioCache.broadcast.DOWNLOADED"));
        assertFalse(got("AudioCache.broadcast.ERROR"));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
    }

    @Test
    public void savedCacheMapLoadsBack() throws Exception {
        String name = "audio_cache.dat";
        String key = base + "/tone.wav";
        // Drops whatever cache is held under this name, so switchCache has to go to the file.
        AudioCacheService.putCache(name, null);
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        first.switchCache(name, false);
        shadowOf(app).clearStartedServices();  // the load of the not yet written file
        // Pinned and index 42 with DOWNLOADED are the values checked after the reload.
        first.setItemFlag(key, true);
        first.setItemStateAt(key, 42, CacheItem.CacheState.DOWNLOADED);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(P + "extra.FILENAME", name);
        // The save request goes through onStartCommand; the write itself happens in the service it
        // starts, run by startNext.
        first.onStartCommand(save, 0, 2);
        startNext();
        assertEquals(name, waitFor("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        AudioCacheService.putCache(name, null);  // as after a restart of the app
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        // This switch starts a load of the file just written; startNext runs it and the loop polls
        // about 5 s for the key to appear.
        second.switchCache(name, false);
        startNext();
        for (int i = 0; i < 500 && !second.isItemCached(key); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        CacheItem item = second.getItem(key);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(42, item.index);
    }

    @Test
    public void cancelWithoutExtrasCancelsRunningDownload() throws Exception {
        String url = base + "/slow.wav";
        AudioCacheService service = download(url);
        ServiceController<? extends Service> downloader = startNext();
        waitFor("FileDownloader.broadcast.PROGRESS");
        // A CANCEL with neither url nor timestamp must still stop the one running download, and
        // the CANCELLED broadcast must name its url.
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)).startCommand(0, 2);
        release.countDown();
        assertEquals(url, waitFor("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        File part = new File(service.getItemPath(url) + ".part");
        // Only waits, up to about 5 s, for the partial file to disappear; nothing is asserted on
        // it.
        for (int i = 0; i < 500 && part.exists(); i++) Thread.sleep(10);
    }

    @Test
    public void deleteWorksWithoutNetwork() throws Exception {
        String url = base + "/tone.wav";
        AudioCacheService service = download(url);
        startNext();
        File file = new File(waitFor("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // With no active network NetworkChecker reports none; deleting a cached item must still
        // succeed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetworkChecker.isAvailable());
        assertTrue(service.deleteItem(url));
        assertEquals(url, waitFor("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(url));
    }

    @Test
    public void fileLoadedWhileInactiveCanBeLoadedAgain() throws Exception {
        String name = "other_cache.dat";
        AudioCacheService.putCache(name, null);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(P + "extra.FILENAME", name);
        service.onStartCommand(save, 0, 1);
        startNext();
        waitFor("AudioCache.broadcast.SAVED");
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra(P + "extra.FILENAME", name);
        service.onStartCommand(load, 0, 2);  // name is not the active cache
        startNext();
        // For a file that is not the active cache only the loader's own LOADED broadcast is
        // awaited.
        waitFor("AudioCacheLoader.broadcast.LOADED");
        service.switchCache(name, false);
        // After switching, the same LOAD request, start id 3, must end in the service's LOADED
        // naming the file, so the earlier load did not block a second one.
        service.onStartCommand(load, 0, 3);
        startNext();
        assertEquals(name, waitFor("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void changeDuringSaveStaysUnsaved() throws Exception {
        String name = "busy_cache.dat";
        String key = base + "/tone.wav";
        AudioCacheService.putCache(name, null);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.switchCache(name, false);
        shadowOf(app).clearStartedServices();  // the load of the not yet written file
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(P + "extra.FILENAME", name);
        service.onStartCommand(save, 0, 1);
        startNext();
        service.setItemStateAt(key, 42, CacheItem.CacheState.DOWNLOADED);  // while the save runs
        waitFor("AudioCache.broadcast.SAVED");
        // Clearing received means waitFor below can only match the second save's SAVED.
        received.clear();
        // ONLY_IF_CHANGED must still save, since the change made while the first save ran was not
        // part of what it wrote.
        save.putExtra(P + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 2);
        startNext();
        assertEquals(name, waitFor("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
    }
}
