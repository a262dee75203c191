package com.fenvevio.ostkokikokicilik;

import android.widget.Toast;

    final class Audio349470_TrackInfoErrorTask implements Runnable {
        final Audio349470 this$0;

        Audio349470_TrackInfoErrorTask(Audio349470 this$0) {
            this.this$0 = this$0;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed and dialog 2 is not shown; the failure is reported only by the
            // toast.
            this$0.removeDialog(3);
            Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
