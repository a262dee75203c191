/*
 * Callback through which a track-info task hands back the tags it read.
 */
package com.fenvevio.ostkokikokicilik;

/**
 * Gets the result of a metadata task on the UI thread; null when the file could not be read.
 */
interface TrackInfoListener {
    void onTrackInfoReceived(TrackInfo trackInfo);
}
