package com.mivorio.dev455392.app971171;

/**
 * Replaces dialog 3 with dialog 2 after filling the host's info fields for one track.
 */
final class Audio530546$17 implements MetadataListener
{
    final Audio530546 val$host;
    final AudioItem val$track;

    Audio530546$17(final Audio530546 val$host, final AudioItem val$track)
    {
        this.val$host = val$host;
        this.val$track = val$track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.val$host.removeDialog(3);
        Audio530546.stopBlinking(this.val$host);
        this.val$host.infoTitle = this.val$track.title;
        // With no track info, artist, album and genre become empty strings, so nothing from an
        // earlier track remains.
        if (trackInfo != null) {
            this.val$host.infoArtist = trackInfo.artist;
            this.val$host.infoAlbum = trackInfo.album;
            this.val$host.infoGenre = trackInfo.genre;
        }
        else {
            this.val$host.infoArtist = "";
            this.val$host.infoAlbum = "";
            this.val$host.infoGenre = "";
        }
        // The comment field is always cleared.
        this.val$host.infoComment = "";
        this.val$host.infoDescription = this.val$track.description;
        Audio530546.clearPendingLookup(this.val$host);
        // The flag is set before dialog 2 opens.
        this.val$host.trackInfoRequested = true;
        Audio530546.resetTrackInfoScroll(this.val$host);
        this.val$host.showDialog(2);
    }
}
