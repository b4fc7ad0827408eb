/*
 * Runnable that ends a failed lookup on Audio545287 by closing the progress dialog and showing a
 * long toast, leaving the track fields unchanged.
 */
package com.mivorio.dev455392.app971171;

import android.widget.Toast;

final class Audio545287_TrackInfoFailure implements Runnable {
   Audio545287_TrackInfoFailure(Audio545287 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(Audio545287.ID_TRACK_INFO_PROGRESS);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio545287 outer;
}
