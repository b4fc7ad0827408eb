package com.mivorio.dev455392.app971171;

import android.widget.Toast;

final class Audio530670$19 implements Runnable {
	Audio530670$19(Audio530670 owner) {
		this.owner = owner;
	}

	final Audio530670 owner;

	@Override
	public final void run() {
		// Dismisses dialog 3 and reports the failure as a long toast instead of showing track
		// details.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
