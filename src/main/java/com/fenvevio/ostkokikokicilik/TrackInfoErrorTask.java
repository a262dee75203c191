/*
 * Closes the please-wait dialog (id 3) and shows a long toast telling the user that track info
 * could not be obtained.
 */
package com.fenvevio.ostkokikokicilik;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio349439 audio;

    TrackInfoErrorTask(Audio349439 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismiss the please-wait dialog
        audio.removeDialog(3);

        // Notify to user
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
