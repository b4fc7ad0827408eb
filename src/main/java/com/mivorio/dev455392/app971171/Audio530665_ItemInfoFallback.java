/*
 * Runnable that ends a track-info lookup without tags: it closes dialog 3, fills Audio530665's
 * track fields from the item alone and opens dialog 2.
 */
package com.mivorio.dev455392.app971171;

final class Audio530665_ItemInfoFallback implements Runnable
{
	final Audio530665 owner;
	final AudioItem item;
	
	Audio530665_ItemInfoFallback(final Audio530665 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.resetTrackInfoScroll();
		// Artist, album, year and shoutcast are always blank here; only the title and description
		// come from the item.
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.clearPendingLookup();

		// Set before showDialog, so the dialog is prepared as showing track info.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
