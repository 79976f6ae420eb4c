package com.AlmeRix.music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as named in the track types array.
     */
    public enum TrackType {
        ASSET,
        URL,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public TrackType trackType;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem emptyItem() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /**
     * A file of the app's assets, found under the playlist's folder.
     */
    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Only remote files can be kept in the audio cache.
     */
    public boolean isDownloadable() {
        return trackType == TrackType.URL;
    }

    /**
     * A remote track's address means something to whoever a share reaches; an asset's does not.
     */
    public boolean shouldShareUri() {
        return trackType != TrackType.ASSET && uri != null && uri.length() > 0;
    }

    /**
     * The uri without surrounding blanks or a trailing slash, so "http://a/b/" matches "http://a/b".
     */
    public static String normalizeUri(String uri) {
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True when both are given and are the same item or name the same address.
     */
    public static boolean matches(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        return a.uri != null && b.uri != null &&
                normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description) && trackType == other.trackType
                && ObjectUtils.areEqual(album, other.album) && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(year, other.year);
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(trackType.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
