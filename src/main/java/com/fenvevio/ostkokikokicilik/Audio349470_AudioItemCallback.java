/*
 * Pairs a download result with the item it was started for. A success goes to
 * audio.onDownloadHtmlCompleted with that item; a failure only records the url, and only for two
 * codes.
 */
package com.fenvevio.ostkokikokicilik;

    /**
     * Forwards a completed download to Audio349470 together with the item it was started for.
     */
    final class Audio349470_AudioItemCallback implements Downloader.DownloadListener {
        final Audio349470 audio;
        final AudioItem item;
        Audio349470_AudioItemCallback(Audio349470 audio, final AudioItem item) {
            this.item = item;
            this.audio = audio;
        }

        @Override
        public final void onDownloaded(final ShoutcastInfo downloadResult) {
            // The item comes from the constructor, not from the result, so the result stays tied
            // to its own item.
            audio.onDownloadHtmlCompleted(this.item, downloadResult);
        }

        @Override
        public final void onDownloadError(final String url, final int code) {
            // Only error codes -3 and -1 keep the url; all other codes are ignored.
            if (code == -3 || code == -1) {
                audio.lastBadHtml = url;
            }
        }
    }
