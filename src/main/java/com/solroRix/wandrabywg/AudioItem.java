package com.solroRix.wandrabywg;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is the file name inside the playlist's asset folder for an
 * asset, else an http:// address; it is also the audio cache's key.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, named in the Audio5496xx_track_types arrays as "asset", "file", "live"
     * or "feed".
     */
    public enum Type {
        ASSET,
        FILE,
        LIVE,
        FEED;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * The type named by a track types array entry; an unknown or empty name is a remote file.
         */
        public static Type fromName(String name) {
            if (name != null) {
                String word = name.trim();
                if ("asset".equalsIgnoreCase(word)) return ASSET;
                if ("live".equalsIgnoreCase(word)) return LIVE;
                if ("feed".equalsIgnoreCase(word)) return FEED;
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String url;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.FILE;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        url = in.readString();
        type = Type.values()[in.readInt()];
    }

    /**
     * The sentinel that matches no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null) return false;
        return a.isSameAs(b);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Whether the audio cache may download this track: a remote file, not a live stream.
     */
    public boolean isDownloadable() {
        return type == Type.FILE && isWebLink();
    }

    /**
     * Whether the url is a web address, which the share text then carries.
     */
    public boolean isWebLink() {
        if (url == null || type == Type.ASSET) return false;
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isSameAs(AudioItem other) {
        if (other == null || other == EMPTY || this == EMPTY || url == null) return false;
        return url.equals(other.url) && type == other.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeInt(type.ordinal());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
