package com.mivorio.dev455392.app971171;

/**
 * Same result as a failed lookup: dialog 2 opens with only the track's title and description, and
 * the other fields are emptied.
 */
final class Audio530546$18 implements Runnable
{
	
	final Audio530546 val$host;
	final AudioItem val$track;

	public void run()
	{
		val$host.removeDialog(3);
	
		Audio530546.stopBlinking(val$host);
		Audio530546.resetTrackInfoScroll(val$host);
		val$host.infoTitle = val$track.title;
		val$host.infoArtist = "";
		val$host.infoAlbum = "";
		val$host.infoGenre = "";
		val$host.infoComment = "";
		val$host.infoDescription = val$track.description;
		Audio530546.clearPendingLookup(val$host);
		val$host.trackInfoRequested = true;
		val$host.showDialog(2);
	
	}
	
	Audio530546$18(final Audio530546 host, final AudioItem val$track)
	{
		this.val$host = host;
		this.val$track = val$track;
	}

}
