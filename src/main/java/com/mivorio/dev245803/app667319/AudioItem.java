/*
 * Holds one playable track as an immutable value, parcelable so that it can ride in intents.
 * Equality and hashCode cover all eight fields, with TextUtils.equals treating two nulls as equal,
 * so a track matches only when every field matches. The type drives the is* predicates, which
 * group REMOTE and LIVE_STREAM together as remote.
 */
package com.mivorio.dev245803.app667319;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * One track of a playlist. Where it lives follows its type, the token of the PodcastNN_track_types
 * arrays: an asset (a file under assets/, read through the playlist's folder), a local file, a raw
 * resource, or a remote URL (downloaded or streamed; a live stream is remote too). Items are values:
 * two items with the same fields are equal, also after a Parcel or a playlist file.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET,
        LOCAL_FILE,
        RAW_RESOURCE,
        REMOTE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String date;
    /** In seconds, 0 when unknown. */
    public final int duration;
    public final Type type;

    /**
     * Short form for items without metadata: artist, album and date stay null and duration is 0.
     */
    public AudioItem(String uri, String title, String description, Type type) {
        this(uri, title, description, null, null, null, 0, type);
    }

    AudioItem(String uri, String title, String description, String artist, String album, String date, int duration, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.date = date;
        this.duration = duration;
        this.type = type;
    }

    /** A shared blank item, equal to no track of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null-safe equality: two nulls are the same, and a null never matches an item.
        return a == null ? b == null : a.equals(b);
    }

    public boolean isSameItem(AudioItem other) {
        // Uses full value equality, so two entries with the same URI but different titles are not
        // the same item.
        return equals(other);
    }

    public boolean isRemote() {
        // A live stream counts as remote too, so callers that must exclude streams also check
        // isLiveStream.
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isRawResource() {
        return type == Type.RAW_RESOURCE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        // Duration and type are compared first as cheap int and reference checks. The strings go
        // through TextUtils.equals, which accepts null on either side.
        return duration == other.duration && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(album, other.album)
                && TextUtils.equals(date, other.date);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, with duration boxed, so equal items
        // share a hash code.
        return Arrays.hashCode(new Object[] {uri, title, description, artist, album, date, duration, type});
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
        out.writeString(date);
        out.writeInt(duration);
        // The type is written by enum name and restored with valueOf. The creator must read the
        // eight fields back in this exact order.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readInt(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
