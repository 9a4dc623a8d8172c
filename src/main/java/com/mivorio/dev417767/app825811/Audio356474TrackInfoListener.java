/*
 * Handles a finished track-info lookup for one AudioItem by filling outer's track-info fields from
 * the item and the result, resetting the scroll and shoutcast text, clearing the task and pending
 * item, then showing the track-info dialog.
 */
package com.mivorio.dev417767.app825811;

final class Audio356474TrackInfoListener implements TrackInfoListener {
    final Audio356474 outer;
    final AudioItem item;

    Audio356474TrackInfoListener(final Audio356474 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(Audio356474.DIALOG_WAIT_FOR_TRACK_INFO);
        outer.currentTask = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(Audio356474.DIALOG_TRACK_INFO);
    }
}
