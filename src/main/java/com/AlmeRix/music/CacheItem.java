package com.AlmeRix.music;

/**
 * What the audio cache knows of one track.
 */
public class CacheItem {

    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** The file holds the whole track. */
    public boolean downloaded;
    /** The file's name, the last part of path. */
    public String filename;
    public String path;
    public Status status = Status.NONE;
    /** Where playback resumes, in milliseconds. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
