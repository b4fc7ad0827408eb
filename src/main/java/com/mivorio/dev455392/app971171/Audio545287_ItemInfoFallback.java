/*
 * Runnable that finishes a track-info lookup on Audio545287 with the item's own data, closing the
 * progress dialog and opening the info dialog by their named ids.
 */
package com.mivorio.dev455392.app971171;

/**
 * Shows the item's own title and description with blank artist, album and year. Unlike the
 * metadata listener, it resets the dialog's scroll (resetTrackInfoScroll) before filling the
 * fields; the lookup ends in clearPendingLookup.
 */
final class Audio545287_ItemInfoFallback implements Runnable {
   Audio545287_ItemInfoFallback(Audio545287 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(Audio545287.ID_TRACK_INFO_PROGRESS);
      this.outer.stopBlinking();
      this.outer.resetTrackInfoScroll();
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
      // trackShoutcast is emptied as well, the same as in the tags listener.
      this.outer.trackShoutcast = "";
      this.outer.trackDescription = this.item.description;
      this.outer.clearPendingLookup();
      // Raised before showDialog, so the info dialog is prepared as showing a track.
      this.outer.trackInfoShowing = true;
      this.outer.showDialog(Audio545287.ID_TRACK_INFO_DIALOG);
   }

   final AudioItem item;
   final Audio545287 outer;
}
