/*
 * Turns the tags read for one item into audio's track info fields, then rebuilds and opens dialog
 * 2. Title and description always come from the item fixed at construction, while artist, album
 * and year come from the TrackInfo. The Shoutcast text is always cleared.
 */
package com.fenvevio.ostkokikokicilik;

    final class Audio349470_TrackInfoLoadCallback implements TrackInfoListener {
        final Audio349470 audio;

        final AudioItem item;

        Audio349470_TrackInfoLoadCallback(Audio349470 audio, final AudioItem item) {
            this.item = item;
            this.audio = audio;
        }

        @Override
        public final void onTrackInfoReceived(final TrackInfo trackInfo) {
            // Clears dialog 3 and the running lookup first, so neither outlasts the track info
            // being shown.
            audio.removeDialog(3);
            audio.resetTrackInfoState();
            audio.trackInfoTitle = this.item.title;
            // A null result still shows the dialog, with artist, album and year blanked instead of
            // left from the previous track.
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // Cleared so stream details from an earlier live item do not appear under this track.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = this.item.description;
            // All fields are set before updateTrackInfo and showDialog(2), so the dialog shows
            // this item's values.
            audio.updateTrackInfo();
            audio.showingTrackInfo = true;
            // Called after updateTrackInfo and before showDialog(2), so the rebuilt dialog starts
            // from the state set here.
            audio.prepareTrackInfoDialog();
            audio.showDialog(2);
        }
    }
