/*
 * Holds the artist, album and year read from a MediaMetadataRetriever whose source is already set;
 * a tag the file lacks stays null.
 */
package com.mivorio.dev417767.app825811;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
