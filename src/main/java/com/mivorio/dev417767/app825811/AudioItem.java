/*
 * Holds one playlist track's uri, display tags and type, and moves it between components as a
 * Parcelable. The type decides how the track is played and whether it can be cached. isSameAs
 * compares only type and uri, so items with different titles still match. The parcel carries the
 * seven fields in a fixed order that createFromParcel reads back in the same order.
 */
package com.mivorio.dev417767.app825811;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream, or an entry that the
 * playlist expands into tracks.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds named in the track-types arrays, lower case there.
     */
    public enum Type {
        ASSET, REMOTE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type parse(String name) {
            // Surrounding spaces and case are ignored, so " remote " gives REMOTE; a name outside
            // the four constants throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared placeholder that matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache; a live stream never ends.
     */
    public boolean isCacheable() {
        // Both must hold: a REMOTE item whose uri is neither http nor https is not cacheable.
        return type == Type.REMOTE && isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do.
        return a == b || (a != null && a.isSameAs(b));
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
        // type must be non-null here, since name() is called on it.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Type is passed as null and filled in last because it was written last; the read
            // order must match writeToParcel exactly.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
