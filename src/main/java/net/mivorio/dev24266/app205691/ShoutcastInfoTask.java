/*
 * doInBackground derives the status page address from the stream URL, downloads the page and hands
 * its text to StreamInfo.parse. A connection or read failure yields null, as does a page that
 * parse rejects.
 */
package net.mivorio.dev24266.app205691;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of the SHOUTCAST server of a stream URL.
 */
public class ShoutcastInfoTask extends InfoTask<String, StreamInfo> {

    private static final int TIMEOUT_MS = 10000;

    public ShoutcastInfoTask(Callback<StreamInfo> callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection)page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The servers give the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // A cancelled task stops reading early and parses whatever has arrived so far.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // ISO-8859-1 maps every byte to one char, so no byte sequence can make the
                // decoding fail.
                return StreamInfo.parse(bytes.toString("ISO-8859-1"));
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
