/*
 * Base for background tasks that fill a TrackInfo from a MediaMetadataRetriever. Subclasses choose
 * their own parameter and result types. They share two helpers: one reads the tags from a
 * retriever that is ready, and one frees the retriever afterwards.
 */
package com.fenvevio.ostkokikokicilik;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background look-up for the track info dialog. Screens keep the running one so that they can
 * cancel it; a cancelled task reports nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads the tags from a retriever whose data source is set. The year comes from the year tag,
     * or else from the first four characters of the date tag.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // A date longer than four characters keeps only its first four, so "20190314" gives
            // "2019". A shorter date, or a null one, is stored unchanged.
            info.year = date != null && date.length() > 4 ? date.substring(0, 4) : date;
        }
        return info;
    }

    /**
     * Frees the retriever and swallows the IOException that release declares, so a caller needs no
     * try of its own.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more can be freed
        }
    }
}
