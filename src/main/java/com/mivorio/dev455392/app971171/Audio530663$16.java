package com.mivorio.dev455392.app971171;

final class Audio530663$16 implements ArtworkTask.Callback {
   final Audio530663 audio;
   final AudioItem item;

    Audio530663$16(Audio530663 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

   @Override
   public final void onLoaded(final ShoutcastInfo result) {
      Audio530663.showTrackInfoDialog(audio, item, result);
   }

   @Override
   public final void onError(final String url, final int error) {
      // Only error codes -3 and -1 record the url, and every other code is ignored.
      if (error != -3 && error != -1) {
         return;
      }
      audio.failedStationUrl = url;
   }
}
