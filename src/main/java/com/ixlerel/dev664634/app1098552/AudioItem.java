package com.ixlerel.dev664634.app1098552;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset track's url is a path relative to its playlist's folder in
 * assets; a remote track or live stream has its URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The track type strings of the track arrays name it.
     */
    public enum Source {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * "asset" and "stream" name an asset and a live stream; any other type is a remote file.
         */
        public static Source fromType(String trackType) {
            if ("asset".equals(trackType))
                return ASSET;
            if ("stream".equals(trackType))
                return LIVE_STREAM;
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are the same item, one null is not.
     */
    public static boolean areSameItems(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return a == b;
        return a.isSameItem(b);
    }

    /**
     * The same item has the same location, title and source.
     */
    public boolean isSameItem(AudioItem other) {
        return other != null && equal(url, other.url) && equal(title, other.title) && source == other.source;
    }

    public boolean isRemote() {
        return source != Source.ASSET;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    /**
     * An asset track's path in assets: its url in its playlist's folder, or at the top without one.
     */
    public String assetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + url : url;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
