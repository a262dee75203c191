/*
 * Replaces the please-wait dialog with the track info dialog, filling it from the item's title and
 * description only; artist, album, year and Shoutcast fields are set to empty strings before the
 * view is refreshed.
 */
package com.fenvevio.ostkokikokicilik;

final class TrackInfoApplyTask implements Runnable {

    final Audio349439 audio;
    final AudioItem item;

    TrackInfoApplyTask(Audio349439 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dismiss the please-wait dialog
        audio.removeDialog(3);

        // Display the track info
        audio.resetTrackInfoState();
        // The dialog is prepared before the fields are assigned and before updateTrackInfoView
        // runs.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoView();
        audio.showingTrackInfo = true;
        // Track info dialog
        audio.showDialog(2);
    }
}
