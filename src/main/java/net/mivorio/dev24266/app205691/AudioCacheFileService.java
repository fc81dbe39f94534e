package net.mivorio.dev24266.app205691;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Base of the services that read and write audio cache files (AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater). A cache file is a private file of the app holding the map as JSON. Each
 * request is answered by a local broadcast that carries the request's extras.
 */
public abstract class AudioCacheFileService extends IntentService {

    static final String EXTRA_FILENAME = "net.mivorio.dev24266.app205691.extra.FILENAME";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final int notificationId;
    /** Set when the service is destroyed while a request may still be running. */
    volatile boolean cancelled;

    /** notificationId 0: started with startService; otherwise with startForegroundService. */
    AudioCacheFileService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (notificationId != 0) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_saving_cache))
                    .setSmallIcon(android.R.drawable.ic_menu_save)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build();
            startForeground(notificationId, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    AudioCacheMap readCache(String filename) throws IOException, JSONException {
        byte[] data = new AtomicFile(getFileStreamPath(filename)).readFully();
        return AudioCacheMap.fromJson(new JSONObject(new String(data, UTF_8)),
                AudioCacheService.defaultCapacity());
    }

    void writeCache(String filename, AudioCacheMap cache) throws IOException, JSONException {
        byte[] data = cache.toJson().toString().getBytes(UTF_8);
        AtomicFile file = new AtomicFile(getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            out.write(data);
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    /** Broadcasts action with a copy of the request's extras. */
    void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
