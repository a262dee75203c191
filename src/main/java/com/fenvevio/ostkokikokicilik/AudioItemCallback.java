/*
 * Passes a finished download's ShoutcastInfo to loadTrackInfo for the item, and on error codes -3
 * or -1 keeps the failed url in lastBadHtml; other codes are ignored.
 */
package com.fenvevio.ostkokikokicilik;

final class AudioItemCallback implements Downloader.DownloadListener {

    final Audio349439 audio;
    final AudioItem item;

    AudioItemCallback(Audio349439 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final ShoutcastInfo result) {
        audio.loadTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(final String url, final int code) {
        // remember the url only for these failure codes
        if (code == -3 ||
            code == -1) {
            audio.lastBadHtml = url;
        }
    }
}
