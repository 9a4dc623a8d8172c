/*
 * Runnable that ends a track-info lookup using only the item's own data: it closes dialog 3,
 * clears outer's task and pending item, fills title and description, blanks the other fields, and
 * opens dialog 2.
 */
package com.mivorio.dev417767.app825811;

final class Audio356468ItemInfoTask implements Runnable {
  final Audio356468 outer;
  
  final AudioItem item;
  
  Audio356468ItemInfoTask(Audio356468 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.infoTask = null;
    outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
