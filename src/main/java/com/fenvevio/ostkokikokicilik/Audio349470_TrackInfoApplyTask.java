/*
 * Runnable that fills audio's track info fields from the item alone and swaps dialog 3 for dialog
 * 2, for a lookup that produced no metadata.
 */
package com.fenvevio.ostkokikokicilik;

    /**
     * Shows the item with only its title and description, with no track info looked up.
     */
    final class Audio349470_TrackInfoApplyTask implements Runnable {
        final Audio349470 audio;
        final AudioItem item;

        Audio349470_TrackInfoApplyTask(Audio349470 audio, final AudioItem item) {
            this.item = item;
            this.audio = audio;
        }

        @Override
        public final void run() {
            // The progress dialog goes first, so it never stays open behind the result.
            audio.removeDialog(3);
            audio.resetTrackInfoState();
            // The scroll position is reset before the fields change, unlike the track info listener,
            // which resets it after updateTrackInfo.
            audio.prepareTrackInfoDialog();
            audio.trackInfoTitle = this.item.title;
            // Blanked so values from an earlier track do not appear for this item.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = this.item.description;
            audio.updateTrackInfo();
            // Set before showDialog(2), so the dialog counts as open from the moment it appears.
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }
