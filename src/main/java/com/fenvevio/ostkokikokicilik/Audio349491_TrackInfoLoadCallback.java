package com.fenvevio.ostkokikokicilik;

final class Audio349491_TrackInfoLoadCallback implements TrackInfoListener {
  final Audio349491 this$0;
  final AudioItem val$item;
  
  Audio349491_TrackInfoLoadCallback(Audio349491 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfoReceived(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.cancelTimeoutHandler();
    this.this$0.trackInfoTitle = this.val$item.title;
    // With no track info, dialog 2 still appears, with artist, album and year blank.
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    // Always cleared; title and description always come from the item.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackTimeout();
    this.this$0.showDialog(2);
  }
}
