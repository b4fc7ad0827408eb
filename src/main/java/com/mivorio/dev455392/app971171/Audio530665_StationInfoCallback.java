/*
 * Callback bound to one Audio530665 and one item. A loaded station result goes to
 * showTrackInfoDialog with that item, and some errors record the failing url on the owner.
 */
package com.mivorio.dev455392.app971171;

/**
 * Passes the result of a track lookup back to the activity
 */
final class Audio530665_StationInfoCallback implements ShoutcastInfoTask.Callback
{
	final Audio530665 owner;
	final AudioItem item;
	
	Audio530665_StationInfoCallback(final Audio530665 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo loadResult)
	{
		owner.showTrackInfoDialog(item, loadResult);
	}

	@Override
	public final void onError(String url, int loadResultState)
	{
		// Only states -3 and -1 keep the url in lastBadUrl; every other failure state
		// is ignored.
		switch (loadResultState)
		{
		case -3:
		case -1:

			owner.lastBadUrl = url;
			break;
		}
	}
}
