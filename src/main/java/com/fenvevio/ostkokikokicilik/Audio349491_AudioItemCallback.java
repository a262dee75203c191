package com.fenvevio.ostkokikokicilik;

/**
 * Passes download events for one item back to its Audio349491.
 */
final class Audio349491_AudioItemCallback implements Downloader.DownloadListener {
  final Audio349491 this$0;
  final AudioItem val$item;
  
  Audio349491_AudioItemCallback(Audio349491 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onDownloaded(ShoutcastInfo result) {
    this.this$0.onDownloadHtmlCompleted(this.val$item, result);
  }
  
  @Override
  public final void onDownloadError(String text, int code) {
    // Only codes -3 and -1 keep the text; other codes are ignored.
    if (code == -3 || code == -1)
      this.this$0.lastBadHtml = text; 
  }
}
