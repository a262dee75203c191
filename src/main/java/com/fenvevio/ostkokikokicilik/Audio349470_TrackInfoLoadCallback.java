package com.fenvevio.ostkokikokicilik;

    final class Audio349470_TrackInfoLoadCallback implements TrackInfoListener {
        final Audio349470 this$0;

        final AudioItem item;

        Audio349470_TrackInfoLoadCallback(Audio349470 this$0, final AudioItem item) {
            this.item = item;
            this.this$0 = this$0;
        }

        @Override
        public final void onTrackInfoReceived(final TrackInfo trackInfo) {
            // Clears dialog 3 and the pending timeout first, so neither outlasts the track info
            // being shown.
            this$0.removeDialog(3);
            this$0.cancelTimeoutHandler();
            this$0.trackInfoTitle = this.item.title;
            // A null result still shows the dialog, with artist, album and year blanked instead of
            // left from the previous track.
            if (trackInfo != null) {
                this$0.trackInfoArtist = trackInfo.artist;
                this$0.trackInfoAlbum = trackInfo.album;
                this$0.trackInfoYear = trackInfo.year;
            } else {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = this.item.description;
            // All fields are set before updateTrackInfo and showDialog(2), so the dialog shows
            // this item's values.
            this$0.updateTrackInfo();
            this$0.showingTrackInfo = true;
            this$0.prepareTrackTimeout();
            this$0.showDialog(2);
        }
    }
