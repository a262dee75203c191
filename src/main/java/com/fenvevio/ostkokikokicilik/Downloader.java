/*
 * Fetches one page synchronously on the calling thread, with 10 s connect and read timeouts and a
 * User-Agent chosen by the caller; DownloadListener is the form in which callers report station
 * info results.
 */
package com.fenvevio.ostkokikokicilik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads small text pages, such as a radio station's /7.html.
 */
final class Downloader {

    /**
     * Gets the result of a station info download on the UI thread. Failure codes: -1 the server
     * could not be reached or read, -3 it answered with an HTTP error or a page that is not station
     * info. After a failure, onDownloaded follows with ShoutcastInfo.none().
     */
    interface DownloadListener {
        void onDownloaded(ShoutcastInfo info);

        void onDownloadError(String url, int code);
    }

    /**
     * 65536 bytes; the loop checks it before each read, so the text can end up to 4095 bytes
     * longer.
     */
    private static final int MAX_LENGTH = 64 * 1024;

    private Downloader() {
    }

    /**
     * Returns the page as UTF-8 text, or null when the server answers with an HTTP error. Only the
     * first 64 KiB are read, so a stream sent in place of a page cannot keep it reading.
     *
     * @throws IOException when the server cannot be reached or read
     */
    static String downloadText(URL url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", userAgent);
            // Any 2xx code passes; 404 or 500 give null, while a host that refuses or cannot be
            // reached throws instead.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while (bytes.size() < MAX_LENGTH && (n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Decoded as UTF-8 whatever charset the server declares; a multi-byte character cut
            // off at the limit becomes a replacement character.
            return bytes.toString("UTF-8");
        } finally {
            // Runs on every path, including the early null return.
            connection.disconnect();
        }
    }
}
