/*
 * Parcelable playlist entry holding a uri, display texts, optional tag fields and a TrackType
 * parsed from the track type strings. The constructor turns a null uri, title or description into
 * "" and a null type into REMOTE_FILE, so isSameAs can compare them without null checks. Fields
 * are written to and read from a Parcel in the same fixed order; album and year are not parcelled
 * and are filled only by applyInfo.
 */
package com.ixlevan.jabarradios;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: what to play (uri), how to show it, and its track type, parsed from
 * the value in a station's *_track_types array.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in the *_track_types arrays by its value: "stream" (a live
     * stream), "remote" (an audio file on a web server), "asset" (a file bundled in the app's
     * assets, under the playlist's folder) or "playlist" (an M3U playlist at a URL, expanded into
     * its entries by the playlist manager).
     */
    public enum TrackType {
        LIVE_STREAM("stream"),
        REMOTE_FILE("remote"),
        ASSET("asset"),
        PLAYLIST("playlist");

        public final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isPlaylist() {
            return this == PLAYLIST;
        }

        /**
         * Reads a track type value, ignoring case. A value that names no type is taken from the
         * file itself: a URL is a remote file, anything else an asset.
         */
        public static TrackType parse(String value, String uri) {
            if (value != null) {
                for (TrackType type : values()) {
                    if (type.value.equalsIgnoreCase(value.trim())) {
                        return type;
                    }
                }
            }
            return isUrl(uri) ? REMOTE_FILE : ASSET;
        }
    }

    /**
     * Shared instance returned by empty(); its public fields must not be changed, since every
     * caller gets the same object.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE_FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String composer;
    public String ensemble;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : TrackType.REMOTE_FILE;
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one order without the other mixes
     * up the fields.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        composer = in.readString();
        ensemble = in.readString();
        // valueOf expects the constant name written by writeToParcel, such as "ASSET", not the
        // lower-case value.
        type = TrackType.valueOf(in.readString());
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

    /** The item that stands for "no track"; it is the same as no item of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null, or both name the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // The identity check covers two nulls; a null and a non-null item never match.
        return a == b || (a != null && a.isSameAs(b));
    }

    static boolean isUrl(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        // Description and tag fields are ignored: items with equal uri, title and type are the
        // same track.
        return other != null && uri.equals(other.uri) && title.equals(other.title) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isUrl() {
        return isUrl(uri);
    }

    /** A file on a web server, which can be downloaded to the cache; live streams cannot. */
    public boolean isDownloadable() {
        // Both tests are needed: an item explicitly typed remote but with a non-URL uri is not
        // downloadable.
        return type == TrackType.REMOTE_FILE && isUrl();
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
        dest.writeString(artist);
        dest.writeString(composer);
        dest.writeString(ensemble);
        dest.writeString(type.name());
    }

    /**
     * Not written to the parcel, so both are lost when an item is passed through a Parcel.
     */
    public String album;
    public String year;

    /**
     * The three fields are copied as they are, so a null in info replaces an existing value.
     */
    public void applyInfo(TrackInfo info) {
        artist = info.artist;
        album = info.album;
        year = info.year;
    }
}
