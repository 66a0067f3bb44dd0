/*
 * Describes one playable track and sorts its fileName into three kinds: a trimmed http or https
 * prefix means a web track, a leading '/' means a device file, and anything else is an asset name.
 * sameItem matches tracks by file name alone, while equals and hashCode compare every field.
 * Instances pass between components as Parcels, with the fields in a fixed order.
 */
package com.alratia.lagusunda.terlengkap;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a file on the device or a web address.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * The single shared instance that empty() returns.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String fileName;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String fileName, String title, String description, TrackType type) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        // A null type becomes FILE, so isDownloadable can call type.isLiveStream without a null
        // check.
        this.type = (type != null) ? type : TrackType.FILE;
    }

    private AudioItem(Parcel in) {
        fileName = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        type = parseType(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static String normalizeFileName(String fileName) {
        return (fileName != null) ? fileName.trim() : "";
    }

    public static boolean sameItem(AudioItem a, AudioItem b) {
        // The check trims and ignores case, so " Song.MP3" and "song.mp3" are the same item,
        // though equals would call them different.
        return a != null && b != null
                && normalizeFileName(a.fileName).equalsIgnoreCase(normalizeFileName(b.fileName));
    }

    public boolean isUrl() {
        // Locale.US keeps the lowercasing the same whatever the device's language.
        String name = normalizeFileName(fileName).toLowerCase(Locale.US);
        return name.startsWith("http://") || name.startsWith("https://");
    }

    public boolean isAsset() {
        return !isUrl() && !normalizeFileName(fileName).startsWith("/");
    }

    public boolean isDownloadable() {
        // A URL marked LIVE_STREAM can be played but never counts as downloadable.
        return isUrl() && !type.isLiveStream();
    }

    // Unknown or missing names read as FILE.
    private static TrackType parseType(String name) {
        try {
            return (name != null) ? TrackType.valueOf(name) : TrackType.FILE;
        } catch (IllegalArgumentException e) {
            return TrackType.FILE;
        }
    }

    private static boolean same(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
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
        return same(fileName, other.fileName) && same(title, other.title)
                && same(description, other.description) && same(album, other.album)
                && same(artist, other.artist) && same(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // It hashes exactly the fields that equals compares, so equal items always share a hash
        // code.
        return Arrays.hashCode(new Object[] {
                fileName, title, description, album, artist, year, type });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order must match the reads in the Parcel constructor.
        dest.writeString(fileName);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type is written by name and read back through parseType, so an unknown name reads
        // back as FILE.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
