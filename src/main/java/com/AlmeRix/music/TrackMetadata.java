package com.AlmeRix.music;

/**
 * What a track info fetch found: a stream's Shoutcast status or a file's tags.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Non-zero while the stream is up. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle;
    public String artist;
    public String album;
    public String year;

    /**
     * The placeholder for "nothing known"; compared by identity.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
