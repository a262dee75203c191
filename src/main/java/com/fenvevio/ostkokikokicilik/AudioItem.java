/*
 * Holds one playlist track in public mutable fields and travels between screens and AudioService
 * as a Parcelable. Type decides how the track is played and whether it can be cached; parse falls
 * back on the uri's scheme. There are two kinds of identity: areSame compares uri and title, while
 * isSameTrack compares only the uri, which is what AudioService uses to decide whether a play
 * request needs a new prepare.
 */
package com.fenvevio.ostkokikokicilik;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable only: being Serializable as well would make
 * Intent.putExtra(String, AudioItem) ambiguous.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from, as named in the track_types resource arrays. */
    public enum Type {
        /** A file under assets/&lt;playlist folder&gt;/. */
        ASSET,
        /** A remote audio file that can be downloaded into the cache. */
        URL,
        /** A live stream. */
        STREAM,
        /** A remote .m3u or .pls playlist, expanded into tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Parses a type string case-insensitively. An unknown string means URL for an http(s)
         * uri and ASSET otherwise.
         */
        static Type parse(final String name, final String uri) {
            for (Type type : values()) {
                // Surrounding blanks are trimmed, so " stream " parses as STREAM. A null name
                // compares as the empty string and so falls through to the uri check.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return isHttp(uri) ? URL : ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // Artist, album and year start empty; only direct writes to the fields or createFromParcel
        // fill them.
        this.artist = "";
        this.album = "";
        this.year = "";
        this.type = type;
    }

    /** Returns an item whose strings are all empty, standing for "no track". */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    /** True when both are null, or both have the same uri and title. */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        if (a == null || b == null) {
            // When either argument is null, the result is true only if both are null.
            return a == b;
        }
        // TextUtils.equals counts two null strings as equal, so items whose uri and title are both
        // null compare as the same.
        return TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title);
    }

    /** True when the other item plays the same uri. */
    public boolean isSameTrack(final AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri);
    }

    /** True for an http(s) audio file, which can be downloaded into the cache. */
    public boolean isRemote() {
        // Both checks are needed: a URL-typed item with a local uri is not remote, and neither is
        // an http STREAM or PLAYLIST item.
        return type == Type.URL && isWebLink();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Assets live under assets/&lt;playlist folder&gt;/&lt;uri&gt;, or at the top without a folder. */
    String getAssetPath(final String folder) {
        // Example: folder "rock" and uri "a.mp3" give "rock/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /** True when the uri is an http:// or https:// address. */
    public boolean isWebLink() {
        return isHttp(uri);
    }

    private static boolean isHttp(final String uri) {
        if (uri == null) {
            return false;
        }
        // Locale.US keeps lowercasing stable under locales such as Turkish, where "I" would not
        // lower to "i".
        final String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Type is written by its name, so it must be non-null when parcelling; the write order
        // must match the reads in createFromParcel.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Type is passed as null here and set last, following the order in which the fields
            // were written.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
