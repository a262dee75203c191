package com.fenvevio.ostkokikokicilik;

import android.widget.Toast;

final class Audio349491_TrackInfoErrorTask implements Runnable {
  final Audio349491 this$0;
  
  Audio349491_TrackInfoErrorTask(Audio349491 audio) {
    this.this$0 = audio;
  }
  
  @Override
  public final void run() {
    // Removes dialog 3 without showing dialog 2.
    this.this$0.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
