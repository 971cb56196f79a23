package com.sydeZa;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist's audioFolder) or a
 * web address, as its type says.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the screens' *_track_types arrays, written there in lower case: "asset",
     * "url", "stream" and "podcast".
     */
    public enum Type {
        /** A file bundled under the app's assets. */
        ASSET,
        /** An audio file on the web; it can be downloaded into the cache. */
        URL,
        /** A live stream (SHOUTcast); it is never downloaded. */
        STREAM,
        /** An RSS feed; the playlist manager expands it into one URL track per episode. */
        PODCAST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        boolean isExpandable() {
            return this == PODCAST;
        }

        /**
         * Reads a name of the track-type vocabulary, in any case. valueOf throws for other names.
         */
        static Type fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        String toName() {
            return name().toLowerCase(Locale.US);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    final String uri;
    final String title;
    final String description;
    final Type type;
    String artist;
    String album;
    String year;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that is no track: it is the same track as no other item.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isDownloadable() {
        return type == Type.URL;
    }

    /**
     * True for web addresses, which mean something to the one a share goes to; an asset name
     * does not.
     */
    boolean hasShareableUri() {
        return type == Type.URL || type == Type.STREAM;
    }

    /**
     * Same type, uri, title and description. Never true for or against empty().
     */
    boolean isSameTrack(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && type == other.type
            && equal(uri, other.uri) && equal(title, other.title) && equal(description, other.description);
    }

    static boolean areSameTrack(AudioItem first, AudioItem second) {
        return first != null && first.isSameTrack(second);
    }

    private static boolean equal(String a, String b) {
        return (a == null ? b == null : a.equals(b));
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
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
