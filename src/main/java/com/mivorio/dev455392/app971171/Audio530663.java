/*
 * Subclass of Audio530665 whose helpers store a lookup result in its nowPlaying fields and open
 * dialog 2. onPrepareDialog then copies those fields into the inherited track fields. Station
 * results go straight to showTrackInfoDialog. A station error with code -3 or -1 is kept in
 * failedStationUrl and only reaches lastBadUrl when dialog 2 is next prepared. nowPlayingUpdated
 * marks a result not yet copied and must be raised before showDialog(2).
 */
package com.mivorio.dev455392.app971171;

import android.app.Dialog;
import android.widget.Toast;

/**
 * The fields of Audio530663's track-info helpers, handed to Audio530665's under the headings of
 * their names; there is no year, and failedStationUrl is the bad url.
 */
public class Audio530663 extends Audio530665 {

    String nowPlayingTitle;
    String nowPlayingTrack;
    String nowPlayingArtist;
    String nowPlayingAlbum;
    String nowPlayingInfo;
    String nowPlayingDescription;
    boolean nowPlayingUpdated;
    /**
     * Not cleared after it is copied, so each later preparation of dialog 2 copies the same url
     * again until another error replaces it.
     */
    String failedStationUrl;

    // A new result of the helpers is handed to the dialog's fields once; a station result fills
    // them itself. A failed station lookup always ends in dialog 2, so the bad url is taken here.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            // While no error has occurred the field is null, and lastBadUrl is left as it was.
            if (failedStationUrl != null) lastBadUrl = failedStationUrl;
            if (nowPlayingUpdated) {
                trackTitle = nowPlayingTitle;
                trackArtist = nowPlayingArtist;
                trackAlbum = nowPlayingAlbum;
                trackYear = "";
                trackShoutcast = nowPlayingInfo;
                trackDescription = nowPlayingDescription;
                showingTrackInfo = true;
                // Lowered so that a later prepare of dialog 2, for example after a station result,
                // does not overwrite its fields with these older values.
                nowPlayingUpdated = false;
            }
        }
        super.onPrepareDialog(id, dialog);
    }

    static final class StationInfoCallback implements ShoutcastInfoTask.Callback {
        final Audio530663 audio;
        final AudioItem item;

        StationInfoCallback(Audio530663 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onLoaded(final ShoutcastInfo result) {
            // The result goes with the item captured at construction.
            audio.showTrackInfoDialog(item, result);
        }

        @Override
        public final void onError(final String url, final int error) {
            // Only error codes -3 and -1 record the url, and every other code is ignored.
            if (error != -3 && error != -1) {
                return;
            }
            // Only the latest failing url is kept; a second -1 error replaces the first.
            audio.failedStationUrl = url;
        }
    }

    static final class TrackTagsListener implements MetadataListener {
        final Audio530663 audio;
        final AudioItem item;

        TrackTagsListener(Audio530663 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo track) {
            // dismiss the "waiting for track info" dialog
            audio.removeDialog(3);
            audio.stopBlinking();
            audio.nowPlayingTitle = item.title;
            // A null track, from a failed read or a source with no tags, empties the three tag
            // fields instead of keeping those of an earlier lookup.
            if (track != null) {
                audio.nowPlayingTrack = track.title;
                audio.nowPlayingArtist = track.artist;
                audio.nowPlayingAlbum = track.album;
            }
            else {
                audio.nowPlayingTrack = "";
                audio.nowPlayingArtist = "";
                audio.nowPlayingAlbum = "";
            }
            // Info is always cleared, and the description always comes from the item rather than the
            // track.
            audio.nowPlayingInfo = "";
            audio.nowPlayingDescription = item.description;
            audio.clearPendingLookup();
            // Set before showDialog(2) so the dialog sees the new values.
            audio.nowPlayingUpdated = true;
            audio.resetTrackInfoScroll();
            // show the "now playing" dialog
            audio.showDialog(2);
        }
    }

    static final class ItemInfoFallback implements Runnable {
        final Audio530663 audio;
        final AudioItem item;

        ItemInfoFallback(Audio530663 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // dismiss the "waiting for track info" dialog
            audio.removeDialog(3);
            audio.stopBlinking();
            // The fallback resets the scroll before filling the fields, while TrackTagsListener
            // does it just before showDialog.
            audio.resetTrackInfoScroll();
            audio.nowPlayingTitle = item.title;
            audio.nowPlayingTrack = "";
            audio.nowPlayingArtist = "";
            audio.nowPlayingAlbum = "";
            audio.nowPlayingInfo = "";
            audio.nowPlayingDescription = item.description;
            audio.clearPendingLookup();
            // Raised as in TrackTagsListener, so onPrepareDialog copies these emptied values.
            audio.nowPlayingUpdated = true;
            // show the "now playing" dialog
            audio.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audio530663 audio;

        TrackInfoFailure(Audio530663 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // dismiss the "waiting for track info" dialog
            audio.removeDialog(3);
            // No nowPlaying field or flag changes here, so the next dialog 2 shows whatever was
            // copied last.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
