package com.mivorio.dev455392.app971171;

import android.widget.Toast;

final class Audio530663$19 implements Runnable {
   final Audio530663 audio;

    Audio530663$19(Audio530663 audio) {
        this.audio = audio;
    }

   @Override
   public final void run() {
      // dismiss the "waiting for track info" dialog
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
