/*
 * Names the four kinds of playlist entry. parse maps a type name or a file name to one of them,
 * and isWebUrl is also called on its own to route http and https urls.
 */
package com.mivorio.dev455392.app971171;

/**
 * The kind of a playlist entry, as named in the R.array.*_track_types arrays.
 */
public enum TrackType
{
    ASSET, STREAM, LIVE, PLAYLIST;

    public boolean isLive()
    {
        return this == LIVE;
    }

    /**
     * Reads "asset", "stream", "live" or "playlist" in any case. Anything else is taken as a file
     * name: an http(s) URL is a STREAM, a relative name an ASSET.
     */
    public static TrackType parse(String s)
    {
        for (TrackType type : values())
        {
            if (type.name().equalsIgnoreCase(s))
            {
                return type;
            }
        }
        // null matches no name and is not a web url, so it parses as ASSET.
        return isWebUrl(s) ? STREAM : ASSET;
    }

    static boolean isWebUrl(String s)
    {
        return s != null && (s.regionMatches(true, 0, "http://", 0, 7) || s.regionMatches(true, 0, "https://", 0, 8));
    }
}
