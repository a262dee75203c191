/*
 * Runnable that swaps dialog 3 for dialog 2 and fills it only from the item's title and
 * description, leaving artist, album, year and shoutcast blank. All fields are set before
 * updateTrackInfo runs and before showingTrackInfo is raised and the dialog is shown.
 */
package com.fenvevio.ostkokikokicilik;

final class Audio349491_TrackInfoApplyTask implements Runnable {
  final Audio349491 audio;
  final AudioItem item;
  
  Audio349491_TrackInfoApplyTask(Audio349491 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.resetTrackInfoState();
    // Unlike the track info listener, the scroll position is reset here before the fields are set.
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    // No TrackInfo is consulted here, so nothing but the item's own text can appear.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfo();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
