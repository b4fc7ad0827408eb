package com.mivorio.dev455392.app971171;

final class Audio530663$17 implements MetadataListener {
   final Audio530663 audio;
   final AudioItem item;

    Audio530663$17(Audio530663 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

   @Override
   public final void onTrackInfo(final TrackInfo track) {
      // dismiss the "waiting for track info" dialog
      audio.removeDialog(3);
      Audio530663.stopBlinking(audio);
      audio.nowPlayingTitle = item.title;
      if (track != null) {
         audio.nowPlayingTrack = track.title;
         audio.nowPlayingArtist = track.artist;
         audio.nowPlayingAlbum = track.album;
      }
      else {
         audio.nowPlayingTrack = "";
         audio.nowPlayingArtist = "";
         audio.nowPlayingAlbum = "";
      }
      // Info is always cleared, and the description always comes from the item rather than the
      // track.
      audio.nowPlayingInfo = "";
      audio.nowPlayingDescription = item.description;
      Audio530663.clearPendingLookup(audio);
      // Set before showDialog(2) so the dialog sees the new values.
      audio.nowPlayingUpdated = true;
      Audio530663.resetTrackInfoScroll(audio);
      // show the "now playing" dialog
      audio.showDialog(2);
   }
}
