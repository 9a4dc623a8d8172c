/*
 * Turns the single comma-separated status line of a SHOUTcast server into public counters and a
 * song title; empty() supplies a shared placeholder when there is no data.
 */
package com.mivorio.dev417767.app825811;

/**
 * A SHOUTcast server's status, from its /7.html page: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and song title, comma separated.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /**
     * Non-zero while the source is on the air.
     */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The shared "no information" value, compared by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Returns null when the page is not a status page.
     */
    static ShoutcastInfo parse(String page) {
        // Tags are stripped first, and the split stops at seven fields so commas inside the title
        // stay in it: "5,1,9,50,7,128,A, B" gives the title "A, B".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means the text is not a status line.
        if (values.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            info.songTitle = values[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
