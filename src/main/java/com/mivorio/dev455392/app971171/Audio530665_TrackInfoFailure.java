/*
 * Runnable for a failed track-info lookup on Audio530665; it leaves the track fields and
 * showingTrackInfo untouched, so no info dialog opens.
 */
package com.mivorio.dev455392.app971171;

import android.widget.Toast;

final class Audio530665_TrackInfoFailure implements Runnable
{
	
	final Audio530665 owner;
	
	Audio530665_TrackInfoFailure(final Audio530665 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed before the failure is reported with a long toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
