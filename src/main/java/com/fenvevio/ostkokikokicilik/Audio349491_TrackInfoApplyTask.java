package com.fenvevio.ostkokikokicilik;

final class Audio349491_TrackInfoApplyTask implements Runnable {
  final Audio349491 this$0;
  final AudioItem val$item;
  
  Audio349491_TrackInfoApplyTask(Audio349491 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.cancelTimeoutHandler();
    // Unlike the track info listener, prepareTrackTimeout runs here before the fields are set.
    this.this$0.prepareTrackTimeout();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
