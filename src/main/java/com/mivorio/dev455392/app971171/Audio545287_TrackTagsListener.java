/*
 * MetadataListener that finishes a tag lookup for one item on Audio545287: it removes the progress
 * dialog, writes the track fields and opens the info dialog.
 */
package com.mivorio.dev455392.app971171;

/**
 * Title and description always come from the item. A null info blanks artist, album and year so
 * the previous track's values do not remain.
 */
final class Audio545287_TrackTagsListener implements MetadataListener {
   Audio545287_TrackTagsListener(Audio545287 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(Audio545287.ID_TRACK_INFO_PROGRESS);
      this.outer.stopBlinking();
      this.outer.trackTitle = this.item.title;
      // Tag values are copied as given and are null for any single tag that readTags did not find.
      if(info != null) {
         this.outer.trackArtist = info.artist;
         this.outer.trackAlbum = info.album;
         this.outer.trackYear = info.year;
      } else {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackYear = "";
      }

      // Cleared so the info dialog hides the stream section.
      this.outer.trackShoutcast = "";
      this.outer.trackDescription = this.item.description;
      this.outer.clearPendingLookup();
      // The flag is raised and the scroll reset only after every field is written, just before the
      // dialog opens.
      this.outer.trackInfoShowing = true;
      this.outer.resetTrackInfoScroll();
      this.outer.showDialog(Audio545287.ID_TRACK_INFO_DIALOG);
   }

   final AudioItem item;
   final Audio545287 outer;
}
