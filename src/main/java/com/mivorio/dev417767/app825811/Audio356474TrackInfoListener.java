package com.mivorio.dev417767.app825811;

final class Audio356474TrackInfoListener implements TrackInfoCallback {
    final Audio356474 outer;
    final AudioItem item;

    Audio356474TrackInfoListener(final Audio356474 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio356474.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null result falls back to empty strings, so the artist, album and year fields are
        // never null when the dialog is shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, so no Shoutcast text from an earlier item carries over.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio356474.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio356474.access$5500(outer);
        outer.showDialog(2);
    }
}
