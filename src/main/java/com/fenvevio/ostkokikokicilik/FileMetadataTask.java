/*
 * Reads tags off the main thread with a MediaMetadataRetriever and hands the result to the
 * listener on the UI thread, or null when the source cannot be opened or read.
 */
package com.fenvevio.ostkokikokicilik;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file given by its uri: a web address (http or https) or a file path.
 */
final class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web addresses go through the overload that takes request headers, here an empty map;
            // anything else is opened as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // unreachable or not a file the retriever can read
            return null;
        } finally {
            // Runs after success and failure alike, so the retriever is passed to release on every
            // path.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoReceived(info);
    }
}
