package com.mivorio.dev455392.app971171;

import android.app.Dialog;

/**
 * The track-info steps of Audio530546's helpers. Its fields stand for Audio530665's in the same
 * place (genre in the year row); lastBadHtml is inherited.
 */
public class Audio530546 extends Audio530665 {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoRequested;

    static void access$3300(Audio530546 host, AudioItem item, ShoutcastInfo info) {
        host.showTrackInfoDialog(item, info);
    }

    static void access$5100(Audio530546 host) {
        host.updateTrackInfoView();
    }

    static void access$5300(Audio530546 host) {
        host.stopBlinking();
    }

    static void access$5500(Audio530546 host) {
        host.updateTrackInfo();
    }

    // A new result of the helpers is handed to the dialog's fields once; a station result fills
    // them itself.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2 && trackInfoRequested) {
            trackTitle = infoTitle;
            trackArtist = infoArtist;
            trackAlbum = infoAlbum;
            trackYear = infoGenre;
            trackShoutcast = infoComment;
            trackDescription = infoDescription;
            showingTrackInfo = true;
            trackInfoRequested = false;
        }
        super.onPrepareDialog(id, dialog);
    }
}
