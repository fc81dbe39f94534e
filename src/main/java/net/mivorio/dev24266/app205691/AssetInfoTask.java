/*
 * Reads tags from the byte range that an asset descriptor marks out, passing offset and length
 * because an asset can sit inside the package file; InfoTask's readMetadata turns the retriever
 * into the array. Only files[0] is read, any RuntimeException yields null, and the retriever is
 * released and the descriptor closed on every path.
 */
package net.mivorio.dev24266.app205691;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year of an asset track.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, String[]> {

    public AssetInfoTask(Callback<String[]> callback) {
        super(callback);
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }
}
