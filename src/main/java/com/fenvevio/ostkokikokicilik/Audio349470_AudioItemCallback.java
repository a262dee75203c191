package com.fenvevio.ostkokikokicilik;

    /**
     * Forwards a completed download to Audio349470 together with the item it was started for.
     */
    final class Audio349470_AudioItemCallback implements Downloader.DownloadListener {
        final Audio349470 this$0;
        final AudioItem item;
        Audio349470_AudioItemCallback(Audio349470 this$0, final AudioItem item) {
            this.item = item;
            this.this$0 = this$0;
        }

        @Override
        public final void onDownloaded(final ShoutcastInfo downloadResult) {
            this$0.onDownloadHtmlCompleted(this.item, downloadResult);
        }

        @Override
        public final void onDownloadError(final String html, final int code) {
            // Only error codes -3 and -1 keep the returned html; all other codes are ignored.
            if (code == -3 || code == -1) {
                this$0.lastBadHtml = html;
            }
        }
    }
