package com.mivorio.dev455392.app971171;

import android.app.Dialog;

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
    boolean trackInfoRequested;

    // A new result of the helpers is handed to the dialog's fields once; a station result fills
    // them itself.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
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
        super.onPrepareDialog(id, dialog);
    }
}
