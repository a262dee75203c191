/*
 * Holds a track's title, artist, album and year tags, each possibly null.
 */
package com.fenvevio.ostkokikokicilik;

/**
 * The tags read from an audio file; a tag the file lacks is null.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
