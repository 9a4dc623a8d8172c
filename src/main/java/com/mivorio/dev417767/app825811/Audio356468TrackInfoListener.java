package com.mivorio.dev417767.app825811;

final class Audio356468TrackInfoListener implements TrackInfoListener {
  final Audio356468 outer;
  final AudioItem item;
  
  Audio356468TrackInfoListener(Audio356468 audio356468, AudioItem audioitem) {
    outer = audio356468;
    item = audioitem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    outer.removeDialog(3);
    outer.infoTask = null;
    outer.trackInfoTitle = item.title;
    if (trackinfo != null) {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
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
    outer.showDialog(2);
  }
}
