package com.mivorio.dev455392.app971171;

final class Audio530670$17 implements MetadataListener {
	Audio530670$17(Audio530670 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio530670 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the new details.
		owner.removeDialog(3);
		Audio530670.stopBlinking(owner);
		owner.trackTitle = item.title;
		// Missing info blanks artist, album and year, so values from a previous track are not
		// shown.
		if (null != info) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// Always cleared here, because this path never fills the Shoutcast field.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio530670.clearPendingLookup(owner);
		// Set before showDialog(2), so the dialog sees the flag already raised.
		owner.showingTrackInfo = true;
		Audio530670.resetTrackInfoScroll(owner);
		owner.showDialog(2);
	}
}
