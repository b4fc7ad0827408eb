/*
 * MetadataListener that finishes a tag lookup for one item on Audio530665: it closes dialog 3,
 * fills the track fields from the tags and the item, and opens dialog 2.
 */
package com.mivorio.dev455392.app971171;

final class Audio530665_TrackTagsListener implements MetadataListener
{
final Audio530665 owner;
final AudioItem item;

Audio530665_TrackTagsListener(final Audio530665 owner, final AudioItem item)
{
	this.owner = owner;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo)
{
	owner.removeDialog(3);
	owner.stopBlinking();
	// A title tag in trackInfo is never used; the dialog title is always the item's.
	owner.trackTitle = item.title;
	// A null trackInfo blanks artist, album and year so values from a previously shown track do
	// not remain.
	if (trackInfo != null)
	{
		owner.trackArtist = trackInfo.artist;
		owner.trackAlbum = trackInfo.album;
		owner.trackYear = trackInfo.year;
	}
	else
	{
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		
	}
	// Shoutcast text is always cleared here; only the title and description come from the item.
	owner.trackShoutcast = "";
	owner.trackDescription = item.description;
	owner.clearPendingLookup();

	owner.showingTrackInfo = true;
	owner.resetTrackInfoScroll();
	owner.showDialog(2);
}
}
