package net.mivorio.dev24266.app205691;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's details off the main thread and hands them to its callback, unless it was
 * cancelled. P is what the task reads from, R what it gives, null when nothing could be read.
 */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {

    public interface Callback<R> {
        void onInfo(R info);
    }

    private final Callback<R> callback;

    InfoTask(Callback<R> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(R info) {
        callback.onInfo(info);
    }

    /** The title, artist, album and year that a retriever finds in its data source. */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }
}
