package com.solnezo.Mp3.Ani.Carera.Offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is played from, what it is called and what kind it is.
 */
public class AudioItem implements Parcelable {
    /**
     * The track types that the screens' track_types arrays name.
     */
    public enum ItemType {
        /** A file among the app's assets, in the playlist's folder. */
        ASSET,
        /** An audio file on the web; it may be downloaded to the cache. */
        STREAM,
        /** A live stream on the web. */
        LIVE_STREAM,
        /** An m3u list among the assets, which the playlist manager expands into its tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri = "";
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public ItemType type = ItemType.ASSET;

    public AudioItem(String uri, String title, String description, ItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", ItemType.ASSET);
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    public boolean isCacheable() {
        // Only STREAM items with an http or https URI qualify. LIVE_STREAM items never do.
        return type == ItemType.STREAM && hasShareableUri();
    }

    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    /** Two items are the same track when their URI, title and type match. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Artist, album, year and description are not compared.
        return a == b || (a != null && b != null && a.type == b.type && String.valueOf(a.uri).equals(b.uri)
                && String.valueOf(a.title).equals(b.title));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads these by position (description at 5, type name at 6), so the
        // order here and there must change together. A null type throws NullPointerException.
        out.writeStringArray(new String[]{uri, title, artist, album, year, description, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            // An unknown type name throws IllegalArgumentException from valueOf.
            AudioItem item = new AudioItem(fields[0], fields[1], fields[5], ItemType.valueOf(fields[6]));
            item.artist = fields[2];
            item.album = fields[3];
            item.year = fields[4];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
