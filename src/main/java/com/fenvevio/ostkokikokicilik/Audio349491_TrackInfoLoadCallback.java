/*
 * TrackInfoListener bound to one AudioItem. When a result arrives, it fills the trackInfo fields
 * of its Audio349491 from the item and, when present, from the TrackInfo. It then calls
 * updateTrackInfo, raises showingTrackInfo and shows dialog 2 in place of dialog 3.
 */
package com.fenvevio.ostkokikokicilik;

final class Audio349491_TrackInfoLoadCallback implements TrackInfoListener {
  final Audio349491 audio;
  final AudioItem item;
  
  Audio349491_TrackInfoLoadCallback(Audio349491 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoReceived(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    audio.removeDialog(3);
    audio.resetTrackInfoState();
    audio.trackInfoTitle = item.title;
    // With no track info, dialog 2 still appears, with artist, album and year blank.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    } 
    // Always cleared; title and description always come from the item.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfo();
    audio.showingTrackInfo = true;
    // prepareTrackInfoDialog runs after the fields are set and updateTrackInfo has run; the apply
    // task calls it before setting them.
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
