/*
 * Runnable for the failed track info request: it closes dialog 3 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.fenvevio.ostkokikokicilik;

import android.widget.Toast;

final class Audio349491_TrackInfoErrorTask implements Runnable {
  final Audio349491 audio;
  
  Audio349491_TrackInfoErrorTask(Audio349491 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    // Removes dialog 3 without showing dialog 2.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
