package com.alratia.lagusunda.terlengkap;

/**
 * What is known about a track: Shoutcast station figures for a live stream, or the tags of a
 * file. empty() is one shared instance, so callers may compare with it by identity.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String songTitle;

    TrackMetadata(String songTitle) {
        // A null title is stored as "", so getSongTitle() never returns null.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    public String getSongTitle() {
        return songTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }
}
