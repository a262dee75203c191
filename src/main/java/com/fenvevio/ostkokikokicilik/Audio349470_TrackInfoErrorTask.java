/*
 * Runnable that ends a failed track info request on audio, which serves both as the owner of
 * dialog 3 and as the context for the toast.
 */
package com.fenvevio.ostkokikokicilik;

import android.widget.Toast;

    final class Audio349470_TrackInfoErrorTask implements Runnable {
        final Audio349470 audio;

        Audio349470_TrackInfoErrorTask(Audio349470 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed and dialog 2 is not shown; the failure is reported only by the
            // toast.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
