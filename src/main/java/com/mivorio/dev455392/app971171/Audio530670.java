/*
 * Subclass of Audio530665 with its own copies of the four track-info helpers, which write the
 * inherited track fields directly instead of staging them. StationInfoCallback passes results to
 * showTrackInfoDialog and keeps failing urls for codes -3 and -1. TrackTagsListener and
 * ItemInfoFallback close dialog 3, fill the fields and open dialog 2 with showingTrackInfo raised.
 * TrackInfoFailure closes dialog 3 and shows a toast instead.
 */
package com.mivorio.dev455392.app971171;

import android.widget.Toast;

/**
 * The screen of Audio530670's track-info helpers; its fields are Audio530665's.
 */
public class Audio530670 extends Audio530665 {
    static final class StationInfoCallback implements ShoutcastInfoTask.Callback {
        StationInfoCallback(Audio530670 owner, AudioItem item) {
            // Each helper holds one owner and one item, so a late result still describes the item
            // it was started for.
            this.owner = owner;
            this.item = item;
        }

        final Audio530670 owner;
        final AudioItem item;

        @Override
        public final void onLoaded(ShoutcastInfo result) {
            // The result is handed back to the owner together with the item it was requested for.
            owner.showTrackInfoDialog(item, result);
        }

        @Override
        public final void onError(String url, int errorId) {
            // Only error ids -3 and -1 keep the url in lastBadUrl. All other ids are ignored.
            switch (errorId) {
                case -3:
                case -1: {
                    // The newest -3 or -1 failure wins and overwrites an earlier url.
                    owner.lastBadUrl = url;
                    break;
                }
            }
        }
    }

    static final class TrackTagsListener implements MetadataListener {
        TrackTagsListener(Audio530670 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        final Audio530670 owner;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown with the new details.
            owner.removeDialog(3);
            owner.stopBlinking();
            // The title comes from the item even when info carries its own title tag.
            owner.trackTitle = item.title;
            // Missing info blanks artist, album and year, so values from a previous track are not
            // shown.
            if (null != info) {
                owner.trackArtist = info.artist;
                owner.trackAlbum = info.album;
                owner.trackYear = info.year;
            } else {
                // Blanks are empty strings, not null, the same values the fallback writes.
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
            }
            // Always cleared here, because this path never fills the Shoutcast field.
            owner.trackShoutcast = "";
            owner.trackDescription = item.description;
            owner.clearPendingLookup();
            // Set before showDialog(2), so the dialog sees the flag already raised.
            owner.showingTrackInfo = true;
            // Unlike ItemInfoFallback, the scroll is reset after the fields are filled; both reset
            // it before showDialog(2).
            owner.resetTrackInfoScroll();
            owner.showDialog(2);
        }
    }

    static final class ItemInfoFallback implements Runnable {
        ItemInfoFallback(Audio530670 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        final Audio530670 owner;
        final AudioItem item;

        @Override
        public final void run() {
            // Fallback that shows dialog 2 with only the item's own title and description.
            owner.removeDialog(3);
            owner.stopBlinking();
            owner.resetTrackInfoScroll();
            owner.trackTitle = item.title;
            // All other metadata is blanked, so no values from a previous track remain.
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
            owner.trackShoutcast = "";
            // The description comes from the item, as in TrackTagsListener.
            owner.trackDescription = item.description;
            owner.clearPendingLookup();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        TrackInfoFailure(Audio530670 owner) {
            this.owner = owner;
        }

        /**
         * Only the owner is held, since no item field is written on failure.
         */
        final Audio530670 owner;

        @Override
        public final void run() {
            // Dismisses dialog 3 and reports the failure as a long toast instead of showing track
            // details.
            owner.removeDialog(3);
            // The track fields are left as they were by the last shown track.
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
