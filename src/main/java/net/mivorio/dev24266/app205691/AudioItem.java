package net.mivorio.dev24266.app205691;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is an asset path (relative to the playlist's folder), a local
 * file path, the URL of a file, or the URL of a live stream, as its track type says.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET,
        FILE,
        URL,
        STREAM;

        /** A live stream: it has no duration and cannot be downloaded or seeked. */
        public boolean isStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem NONE = new AudioItem("", "", "", TrackType.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public String artist;
    public String album;
    public String year;
    public final TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType != null ? trackType : TrackType.FILE;
    }

    /** The item that stands for "no track". */
    public static AudioItem none() {
        return NONE;
    }

    /** The key under which a uri is cached: without scheme and trailing slashes. */
    public static String keyOf(String uri) {
        String key = uri.trim();
        int scheme = key.indexOf("://");
        if (scheme >= 0) {
            key = key.substring(scheme + 3);
        }
        while (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        return key;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return ObjectUtil.equal(a, b);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Only files fetched from the network can be downloaded into the cache. */
    public boolean isCacheable() {
        return trackType == TrackType.URL;
    }

    /** Network tracks are worth sharing by their address too. */
    public boolean showsUri() {
        return trackType == TrackType.URL || trackType == TrackType.STREAM;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem)o;
        return ObjectUtil.equal(uri, other.uri) && ObjectUtil.equal(title, other.title)
                && ObjectUtil.equal(description, other.description) && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return (uri != null ? uri.hashCode() : 0) * 31 + trackType.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public TrackType trackType;

        public AudioItem build() {
            return new AudioItem(uri, title, description, trackType);
        }
    }
}
