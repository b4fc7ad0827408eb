package com.mivorio.dev455392.app971171;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast.
 */
final class Audio530546$19 implements Runnable
{
	final Audio530546 val$host;
	
	public void run()
	{
		val$host.removeDialog(3);
		
		Toast.makeText(val$host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
	
	Audio530546$19(final Audio530546 host)
	{
		this.val$host = host;
	} 
}
