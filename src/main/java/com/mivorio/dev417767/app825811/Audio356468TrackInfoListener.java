/*
 * TrackInfoListener for one AudioItem: when the lookup finishes it closes dialog 3, clears outer's
 * task, copies the tags or blanks them on null, clears the pending item, and opens dialog 2.
 */
package com.mivorio.dev417767.app825811;

final class Audio356468TrackInfoListener implements TrackInfoListener {
  final Audio356468 outer;
  final AudioItem item;
  
  Audio356468TrackInfoListener(Audio356468 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.infoTask = null;
    outer.trackInfoTitle = item.title;
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The stream section is always emptied on this path.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingItem = null;
    outer.showDialog(2);
  }
}
