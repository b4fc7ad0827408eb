package com.mivorio.dev455392.app971171;

import android.app.Dialog;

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
    String failedStationUrl;

    // A new result of the helpers is handed to the dialog's fields once; a station result fills
    // them itself. A failed station lookup always ends in dialog 2, so the bad url is taken here.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            if (failedStationUrl != null) lastBadUrl = failedStationUrl;
            if (nowPlayingUpdated) {
                trackTitle = nowPlayingTitle;
                trackArtist = nowPlayingArtist;
                trackAlbum = nowPlayingAlbum;
                trackYear = "";
                trackShoutcast = nowPlayingInfo;
                trackDescription = nowPlayingDescription;
                showingTrackInfo = true;
                nowPlayingUpdated = false;
            }
        }
        super.onPrepareDialog(id, dialog);
    }
}
