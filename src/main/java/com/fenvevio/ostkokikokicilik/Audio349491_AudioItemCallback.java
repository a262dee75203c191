/*
 * Binds one AudioItem to an Audio349491 so Downloader results come back with the item attached. A
 * successful download hands the item and its ShoutcastInfo to onDownloadHtmlCompleted, and
 * selected error codes record the failing url in lastBadHtml.
 */
package com.fenvevio.ostkokikokicilik;

/**
 * Passes download events for one item back to its Audio349491.
 */
final class Audio349491_AudioItemCallback implements Downloader.DownloadListener {
  final Audio349491 audio;
  final AudioItem item;
  
  Audio349491_AudioItemCallback(Audio349491 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onDownloaded(ShoutcastInfo result) {
    audio.onDownloadHtmlCompleted(item, result);
  }
  
  @Override
  public final void onDownloadError(String url, int code) {
    // Only codes -3 and -1 keep the url; other codes are ignored.
    if (code == -3 || code == -1)
      audio.lastBadHtml = url; 
  }
}
