/*
 * Holds a track's url, text fields and TrackType, and passes between components as a Parcelable.
 * Identity rests on the url alone: matches and isSame compare non-empty urls, so two items with
 * different titles but the same url count as one track. writeToParcel and CREATOR handle the same
 * seven fields in the same order, with the type stored by enum name.
 */
package com.mivorio.dev455392.app971171;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset url is relative to the playlist's folder.
 */
public class AudioItem implements Parcelable
{
    /**
     * Its url is empty, so matches returns false for it against any item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem("", null, null, TrackType.ASSET);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String url, String title, String description, TrackType trackType)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * An item that matches no track.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    /**
     * True for a stream from a web URL, which can be downloaded into the cache.
     */
    public boolean isCacheable()
    {
        return trackType == TrackType.STREAM && TrackType.isWebUrl(url);
    }

    /**
     * True when the url is a web URL, worth appending to a share text.
     */
    public boolean hasWebUrl()
    {
        return TrackType.isWebUrl(url);
    }

    /**
     * Same track: the same non-empty url.
     */
    public boolean matches(AudioItem other)
    {
        // A null or empty url never matches. For example, "" against "" gives false, so
        // placeholder items are never taken for the current track.
        return other != null && url != null && url.length() > 0 && url.equals(other.url);
    }

    public static boolean isSame(AudioItem a, AudioItem b)
    {
        // A null a gives false here, and a null b gives false inside matches.
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is written by name() and read back with valueOf, so both ends must share the
        // same enum constants.
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The reads follow the write order exactly. The type is passed as null here and set
            // last, because its string comes after year in the parcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
