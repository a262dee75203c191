package com.fenvevio.ostkokikokicilik;

    /**
     * Shows the item with only its title and description, with no track info looked up.
     */
    final class Audio349470_TrackInfoApplyTask implements Runnable {
        final Audio349470 this$0;
        final AudioItem item;

        Audio349470_TrackInfoApplyTask(Audio349470 this$0, final AudioItem item) {
            this.item = item;
            this.this$0 = this$0;
        }

        @Override
        public final void run() {
            this$0.removeDialog(3);
            this$0.cancelTimeoutHandler();
            // The timeout is re-armed before the fields change, unlike the track info listener,
            // which re-arms it after updateTrackInfo.
            this$0.prepareTrackTimeout();
            this$0.trackInfoTitle = this.item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = this.item.description;
            this$0.updateTrackInfo();
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }
    }
