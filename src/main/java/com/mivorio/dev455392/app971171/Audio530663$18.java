package com.mivorio.dev455392.app971171;

final class Audio530663$18 implements Runnable {
   final Audio530663 audio;
   final AudioItem item;

    Audio530663$18(Audio530663 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

   @Override
   public final void run() {
      // dismiss the "waiting for track info" dialog
      audio.removeDialog(3);
      Audio530663.stopBlinking(audio);
      Audio530663.resetTrackInfoScroll(audio);
      audio.nowPlayingTitle = item.title;
      audio.nowPlayingTrack = "";
      audio.nowPlayingArtist = "";
      audio.nowPlayingAlbum = "";
      audio.nowPlayingInfo = "";
      audio.nowPlayingDescription = item.description;
      Audio530663.clearPendingLookup(audio);
      audio.nowPlayingUpdated = true;
      // show the "now playing" dialog
      audio.showDialog(2);
   }
}
