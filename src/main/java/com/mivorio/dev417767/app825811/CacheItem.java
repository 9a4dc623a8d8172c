/*
 * Holds one url's cache state, pinned flag, file path and resume position as plain public fields.
 */
package com.mivorio.dev417767.app825811;

/**
 * One url's entry in an audio cache file.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One shared instance is returned for every missing url, so a change to its fields shows up
     * for all callers.
     */
    private static final CacheItem MISSING = new CacheItem();

    public CacheState state = CacheState.NONE;
    /**
     * The downloaded file is kept ("pinned").
     */
    public boolean downloaded;
    /**
     * Absolute path of the downloaded file, "" when none.
     */
    public String path = "";
    /**
     * Where playback resumes, in ms.
     */
    public int progress;

    /**
     * What an absent cache answers for any url.
     */
    public static CacheItem missing() {
        return MISSING;
    }
}
