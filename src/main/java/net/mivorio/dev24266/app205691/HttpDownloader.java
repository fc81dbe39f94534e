/*
 * Opens the connection through open(), which follows redirects itself and gives back only an HTTP
 * 200 response, then checks the content type, passes Content-Length to the listener and streams
 * the body into a ".part" file beside dest. The listener hears progress after at least
 * getBufferSize() new bytes and once more at the end, and a true answer stops the copy and drops
 * the partial file. The finished file replaces dest by rename, and once the connection is open the
 * finally block removes any leftover partial file and disconnects.
 */
package net.mivorio.dev24266.app205691;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP(S), following redirects. The file is written beside the
 * destination and moved into place only when complete, so a failed or cancelled download leaves
 * no partial file behind.
 */
public final class HttpDownloader {

    public interface ProgressListener {
        void setTotalBytes(long total);

        /** Bytes to read between two progress reports. */
        int getBufferSize();

        /** Reports the bytes read so far; returning true cancels the download. */
        boolean onProgress(long bytesSoFar);
    }

    private static final int MAX_REDIRECTS = 5;

    private HttpDownloader() {
    }

    /**
     * Downloads fromUri to dest. Returns quietly when the listener cancels; throws IOException on a
     * failed request, an HTTP status other than 200, or a content type in unacceptableMimeTypes.
     */
    public static void download(String fromUri, File dest, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = open(fromUri, acceptHeader);
        File partial = new File(dest.getPath() + ".part");
        try {
            String type = connection.getContentType();
            if (type != null) {
                // Parameters are cut off, so "text/html; charset=utf-8" is checked as "text/html",
                // and the collection is matched against the lower-cased type, so its entries must
                // be lower case to match.
                type = type.split(";")[0].trim();
                if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(type.toLowerCase())) {
                    throw new IOException("Unacceptable content type " + type + ": " + fromUri);
                }
            }
            // The listener gets -1 when the size is unknown because the header is missing or not a
            // number.
            long total = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    total = Long.parseLong(length.trim());
                } catch (NumberFormatException ignored) {
                }
            }
            listener.setTotalBytes(total);
            int reportEvery = listener.getBufferSize();

            long bytes = 0;
            long reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Reads return up to 8192 bytes, so with a buffer size of 65536 a report
                    // follows about every eighth full read, and a size of zero or less reports
                    // after every read.
                    if (bytes - reported >= reportEvery) {
                        reported = bytes;
                        if (listener.onProgress(bytes)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
                // Bytes read since the last report are reported once more so the listener sees the
                // full count, and it can still cancel at this point.
                if (!cancelled && (bytes != reported)) {
                    cancelled = listener.onProgress(bytes);
                }
            }
            if (cancelled) {
                partial.delete();
                return;
            }
            // An old dest is removed before the rename, and if either step fails the finished data
            // stays in the partial file, which the finally block deletes.
            if ((dest.exists() && !dest.delete()) || !partial.renameTo(dest)) {
                throw new IOException("Cannot write " + dest.getPath());
            }
        } finally {
            partial.delete();
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String fromUri, String acceptHeader) throws IOException {
        URL url = new URL(fromUri);
        // Redirects are followed here, so a relative Location resolves against the current URL and
        // the count stays bounded at five. At MAX_REDIRECTS, or when Location is missing, the 3xx
        // code falls through and is thrown as an error, as is 304.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if ((code >= 300) && (code < 400) && (code != HttpURLConnection.HTTP_NOT_MODIFIED) && (redirects < MAX_REDIRECTS)) {
                String location = connection.getHeaderField("Location");
                if (location != null) {
                    connection.disconnect();
                    url = new URL(url, location);
                    continue;
                }
            }
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + ": " + fromUri);
            }
            return connection;
        }
    }
}
