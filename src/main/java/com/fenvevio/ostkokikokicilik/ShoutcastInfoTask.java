/*
 * Runs one lookup. doInBackground builds the page URL, fetches and parses it, and stores an error
 * code in a field. onPostExecute then reports to the listener. The stream uri and the error code
 * reach onPostExecute through fields, so each instance serves a single lookup.
 */
package com.fenvevio.ostkokikokicilik;

import java.io.IOException;
import java.net.URL;

/**
 * Gets a live stream's station info from the /7.html page of the stream's server. SHOUTcast v1
 * servers send that page only to browsers (to others they send the stream), hence the browser
 * User-Agent.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    private final Downloader.DownloadListener listener;
    private String streamUri;
    private int errorCode;

    ShoutcastInfoTask(Downloader.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        streamUri = uris[0];
        try {
            URL stream = new URL(streamUri);
            String page = Downloader.downloadText(
                    new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"), "Mozilla/5.0");
            ShoutcastInfo info = page != null ? ShoutcastInfo.parse(page) : null;
            if (info == null) {
                // -3 marks a page that was missing or could not be parsed. -1, below, marks a
                // failed request, including a malformed stream URL.
                errorCode = -3;
            }
            return info;
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // On failure the listener gets the error first and then none(), so onDownloaded always
        // receives a non-null info.
        if (info == null) {
            listener.onDownloadError(streamUri, errorCode);
            info = ShoutcastInfo.none();
        }
        listener.onDownloaded(info);
    }
}
