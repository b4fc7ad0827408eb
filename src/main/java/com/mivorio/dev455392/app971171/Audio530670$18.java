package com.mivorio.dev455392.app971171;

final class Audio530670$18 implements Runnable {
	Audio530670$18(Audio530670 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio530670 owner;
	final AudioItem item;

	@Override
	public final void run() {
		// Fallback that shows dialog 2 with only the item's own title and description.
		owner.removeDialog(3);
		Audio530670.stopBlinking(owner);
		Audio530670.resetTrackInfoScroll(owner);
		owner.trackTitle = item.title;
		// All other metadata is blanked, so no values from a previous track remain.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio530670.clearPendingLookup(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
