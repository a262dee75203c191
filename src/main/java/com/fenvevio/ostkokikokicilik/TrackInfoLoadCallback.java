package com.fenvevio.ostkokikokicilik;

final class TrackInfoLoadCallback implements TrackInfoListener {
    final Audio349439 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio349439 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(final TrackInfo trackInfo) {
        // Dismiss the please-wait dialog
        audio.removeDialog(3);

        // Display the track info
        audio.resetTrackInfoState();
        // This only clears the lookup task and pending item. The shown fields are overwritten below.
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The view is updated before the dialog is shown, so the dialog opens with the new values.
        audio.updateTrackInfoView();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        // Track info dialog
        audio.showDialog(2);
    }
}
