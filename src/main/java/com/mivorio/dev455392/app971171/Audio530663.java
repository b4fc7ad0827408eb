package com.mivorio.dev455392.app971171;

import android.app.Dialog;

/**
 * The track-info steps of Audio530663's helpers. Its fields stand for Audio530665's in the same
 * place: nowPlayingTrack, nowPlayingArtist and nowPlayingAlbum fill the artist, album and year
 * rows, and failedArtworkTag is the bad url.
 */
public class Audio530663 extends Audio530665 {

    String nowPlayingTitle;
    String nowPlayingTrack;
    String nowPlayingArtist;
    String nowPlayingAlbum;
    String nowPlayingInfo;
    String nowPlayingDescription;
    boolean nowPlayingUpdated;
    String failedArtworkTag;

    static void access$3300(Audio530663 host, AudioItem item, ShoutcastInfo info) {
        host.showTrackInfoDialog(item, info);
    }

    static void access$5100(Audio530663 host) {
        host.updateTrackInfoView();
    }

    static void access$5300(Audio530663 host) {
        host.stopBlinking();
    }

    static void access$5500(Audio530663 host) {
        host.updateTrackInfo();
    }

    // A new result of the helpers is handed to the dialog's fields once; a station result fills
    // them itself. A failed station lookup always ends in dialog 2, so the bad url is taken here.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            if (failedArtworkTag != null) lastBadHtml = failedArtworkTag;
            if (nowPlayingUpdated) {
                trackTitle = nowPlayingTitle;
                trackArtist = nowPlayingTrack;
                trackAlbum = nowPlayingArtist;
                trackYear = nowPlayingAlbum;
                trackShoutcast = nowPlayingInfo;
                trackDescription = nowPlayingDescription;
                showingTrackInfo = true;
                nowPlayingUpdated = false;
            }
        }
        super.onPrepareDialog(id, dialog);
    }
}
