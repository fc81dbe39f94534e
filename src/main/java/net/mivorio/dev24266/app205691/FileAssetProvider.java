/*
 * Serves files from the app's assets through content URIs, read-only. Each URI's path, minus its
 * leading slash, names the asset; openAssetFile hands out a descriptor of it, getType guesses its
 * MIME type from the extension, and query reports its name and size.
 */
package net.mivorio.dev24266.app205691;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read-only provider of the app's assets: content://&lt;authority&gt;/&lt;asset path&gt; serves
 * that asset (the photo index share code builds such URIs). The assets must be stored
 * uncompressed.
 */
public class FileAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is served; any writing mode fails as a missing file.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Assets are read-only: " + uri);
        }
        try {
            // openFd also throws for a compressed asset, so such assets look missing here too.
            return getContext().getAssets().openFd(assetPath(uri));
        } catch (IOException e) {
            throw new FileNotFoundException("No asset for " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        String path = assetPath(uri);
        // The extension is lowercased before lookup, so "photos/a.JPG" gives "jpg" and finds a
        // type; an unknown or absent extension falls back to the generic binary type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    /** Name and size of the asset, as receivers of a shared stream ask for them. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection asks for both name and size, in that order; unknown columns stay null
        // in the row.
        String[] columns = projection != null ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = uri.getLastPathSegment();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                try {
                    AssetFileDescriptor fd = getContext().getAssets().openFd(assetPath(uri));
                    row[i] = fd.getLength();
                    fd.close();
                } catch (IOException e) {
                    // An unreadable asset makes the whole query return null instead of a row
                    // without a size.
                    return null;
                }
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Assets are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Assets are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Assets are read-only");
    }

    private static String assetPath(Uri uri) {
        String path = uri.getPath();
        // AssetManager wants a relative path, so "/photos/a.jpg" becomes "photos/a.jpg".
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
