/*
 * Each queued intent is handled on the IntentService worker thread. onHandleIntent reads the item,
 * folder and type extras, then copyToMediaStore creates the media entry and streams the bytes into
 * it. Only after that succeeds is the system default changed. An IOException or RuntimeException
 * from either step turns the outcome into the error broadcast, and both outcomes carry the type
 * extra back so the receiver knows which setting was meant. Toasts are posted to the main looper,
 * so they are shown from the UI thread.
 */
package net.mivorio.dev24266.app205691;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RingtoneManager type 1,
 * 2 or 4): copies it into the shared audio collection, flagged for that use, and points the
 * setting at the copy. Tells the user with a toast and the screen with a local broadcast,
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra name and broadcast action is this prefix plus a suffix, so senders and receivers
     * must build the names the same way.
     */
    private static final String PREFIX = "net.mivorio.dev24266.app205691.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the call with no toast and no broadcast.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to the ringtone, and any type other than alarm or notification
        // is labelled, and later filed, as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Without an item nothing is sent back, not even ERROR, so the screen gets no reply for
        // such an intent.
        if (item == null) return;
        String label = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        Intent result;
        try {
            Uri uri = copyToMediaStore(item, folder, type);
            // This runs only after the copy has been fully written, so the default never points at
            // a partial file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            showToast(getString(R.string.audio_set_as, item.title, label));
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            showToast(getString(R.string.audio_unable_to_set_as, item.title, label));
        }
        // A receiver's filter must list CATEGORY_DEFAULT as well, since every category of a
        // broadcast intent has to match the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Inserts the entry first and copies into it afterwards. The file name is the last path
     * segment of item.uri, so "sounds/bell.mp3" gives "bell.mp3". The MIME type is guessed from
     * that name's extension, with audio/mpeg when the guess fails.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String fileName = new File(item.uri).getName();
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For types 1, 2 or 4 exactly one of the three use flags is true, and music is always
        // false, so the copy is not listed among songs.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10 the media store places the file under the relative directory itself.
        // Before that, the full path must be given in DATA, and the public directory is created
        // first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getPath());
        }
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when no entry could be made; throwing here sends the call down the
        // ERROR path.
        if (uri == null) throw new IOException("No media entry for " + fileName);
        // Bundled assets are opened from the assets, with the folder extra as a prefix when it is
        // present: folder "audio" and uri "bell.mp3" open "audio/bell.mp3". Any other item is
        // opened as a file path.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                : new FileInputStream(item.uri);
             OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) throw new IOException("Cannot write " + uri);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // The entry already exists at this point, so a failed copy deletes it to leave no
            // empty or cut-off sound behind. The exception is then rethrown so the caller reports
            // ERROR.
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    /**
     * Uses the application context because an IntentService stops itself once its queue is empty,
     * so the service may be gone by the time the toast runs.
     */
    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
