/*
 * TrackInfoListener bound to one item of an Audio356469. On completion it clears owner's running
 * task, fills the trackInfo fields from the result and the item, marks the info as showing, and
 * opens dialog 2.
 */
package com.mivorio.dev417767.app825811;

final class Audio356469TrackInfoListener implements TrackInfoListener {
    final Audio356469 owner;
    final AudioItem item; Audio356469TrackInfoListener(Audio356469 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is dismissed first, and dialog 2 opens only after every field is set.
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoTitle = item.title;
    // A null result still opens dialog 2, with artist, album and year blanked so nothing from an
    // earlier track remains.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The stream section is always emptied on this path; only tag data and the item's description
    // fill the dialog.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    // The pending item is cleared just before the dialog opens, so a save from here on no longer
    // records a lookup in progress.
    owner.pendingTrackInfoItem = null;
    owner.showDialog(2);
  }
}
