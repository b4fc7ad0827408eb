/*
 * Subclass of Audio530665 whose nested helpers finish a track-info lookup by filling its own info
 * fields and opening dialog 2. onPrepareDialog then copies those fields into the inherited track
 * fields that the base dialog shows. StationInfoCallback sends station results straight to
 * showTrackInfoDialog and records failing urls. TrackTagsListener and ItemInfoFallback fill the
 * info fields from the tags or from the item alone, and TrackInfoFailure closes dialog 3 with a
 * toast. trackInfoRequested must be set before showDialog(2), so that each result is copied
 * exactly once.
 */
package com.mivorio.dev455392.app971171;

import android.app.Dialog;
import android.widget.Toast;

/**
 * The fields of Audio530546's track-info helpers, handed to Audio530665's under the headings of
 * their names; there is no year, and lastBadUrl is inherited.
 */
public class Audio530546 extends Audio530665 {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Raised by the helpers just before showDialog(2) and lowered once onPrepareDialog has copied
     * the fields.
     */
    boolean trackInfoRequested;

    // A new result of the helpers is handed to the dialog's fields once; a station result fills
    // them itself.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Other dialog ids, and a repeat prepare of dialog 2 without a new result, leave the
        // inherited fields as they are.
        if (id == 2 && trackInfoRequested) {
            trackTitle = infoTitle;
            trackArtist = infoArtist;
            trackAlbum = infoAlbum;
            trackYear = "";
            trackShoutcast = infoComment;
            trackDescription = infoDescription;
            showingTrackInfo = true;
            trackInfoRequested = false;
        }
        // The base runs after the copy, so it fills the dialog from the new values.
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Playback listener bound to one track; stream info is forwarded to the host with that track.
     */
    static final class StationInfoCallback implements ShoutcastInfoTask.Callback
    {
        final Audio530546 host;
        final AudioItem track;

        StationInfoCallback(final Audio530546 host, final AudioItem track)
        {
            this.host = host;
            this.track = track;
        }

        @Override
        public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
            // The item captured at construction is passed along, not whichever track is current
            // when the result arrives.
            this.host.showTrackInfoDialog(this.track, shoutcastInfo);
        }

        @Override
        public final void onError(final String url, final int state) {
            // Keep the url only for these two error codes
            for (final int keptState : new int[] { -3, -1 }) {
                // Other codes leave lastBadUrl unchanged, so it holds the last url that came
                // with -3 or -1.
                if (state == keptState) {
                    this.host.lastBadUrl = url;
                }
            }
        }
    }

    /**
     * Replaces dialog 3 with dialog 2 after filling the host's info fields for one track.
     */
    static final class TrackTagsListener implements MetadataListener
    {
        final Audio530546 host;
        final AudioItem track;

        TrackTagsListener(final Audio530546 host, final AudioItem track)
        {
            this.host = host;
            this.track = track;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.host.removeDialog(3);
            this.host.stopBlinking();
            // The title always comes from the item; a title tag in trackInfo is not used.
            this.host.infoTitle = this.track.title;
            // With no track info, artist, album and genre become empty strings, so nothing from an
            // earlier track remains.
            if (trackInfo != null) {
                this.host.infoArtist = trackInfo.artist;
                this.host.infoAlbum = trackInfo.album;
                this.host.infoGenre = trackInfo.genre;
            }
            else {
                this.host.infoArtist = "";
                this.host.infoAlbum = "";
                this.host.infoGenre = "";
            }
            // The comment field is always cleared.
            this.host.infoComment = "";
            this.host.infoDescription = this.track.description;
            this.host.clearPendingLookup();
            // The flag is set before dialog 2 opens.
            this.host.trackInfoRequested = true;
            // Here the scroll is reset after the fields are set, while ItemInfoFallback resets it
            // first; both do it before showDialog.
            this.host.resetTrackInfoScroll();
            this.host.showDialog(2);
        }
    }

    /**
     * Same result as a failed lookup: dialog 2 opens with only the track's title and description, and
     * the other fields are emptied.
     */
    static final class ItemInfoFallback implements Runnable
    {
        final Audio530546 host;
        final AudioItem track;

        public void run()
        {
            // Writes the same values TrackTagsListener writes for a null TrackInfo, so dialog 2
            // cannot tell the two apart.
            host.removeDialog(3);

            host.stopBlinking();
            host.resetTrackInfoScroll();
            host.infoTitle = track.title;
            host.infoArtist = "";
            host.infoAlbum = "";
            host.infoGenre = "";
            host.infoComment = "";
            host.infoDescription = track.description;
            host.clearPendingLookup();
            host.trackInfoRequested = true;
            host.showDialog(2);
        }

        ItemInfoFallback(final Audio530546 host, final AudioItem track)
        {
            this.host = host;
            this.track = track;
        }
    }

    /**
     * Closes dialog 3 and reports the failure with a long toast.
     */
    static final class TrackInfoFailure implements Runnable
    {
        final Audio530546 host;

        public void run()
        {
            host.removeDialog(3);

            // Dialog 2 is not opened and no info field changes, so trackInfoRequested keeps its
            // previous value.
            Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        TrackInfoFailure(final Audio530546 host)
        {
            this.host = host;
        }
    }
}
