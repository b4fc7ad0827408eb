package com.mivorio.dev455392.app971171;

final class Audio530670$16 implements ArtworkTask.Callback {
	Audio530670$16(Audio530670 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio530670 owner;
	final AudioItem item;

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		// The result is handed back to the owner together with the item it was requested for.
		Audio530670.showTrackInfoDialog(owner, item, result);
	}

	@Override
	public final void onError(String url, int errorId) {
		// Only error ids -3 and -1 keep the url in lastBadUrl. All other ids are ignored.
		switch (errorId) {
			case -3:
			case -1: {
				owner.lastBadUrl = url;
				break;
			}
		}
	}
}
