/*
 * Runnable bound to one AudioItem that replaces dialog 3 with dialog 2. It first clears the
 * owner's pending task and item, then fills the owner's track info fields from the item.
 */
package com.mivorio.dev417767.app825811;

final class Audio356470ItemInfoTask implements Runnable {
    final Audio356470 owner;
    final AudioItem item; Audio356470ItemInfoTask(Audio356470 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  /**
   * Fallback that opens dialog 2 with only the item's title and description; the other fields are
   * blanked.
   */
  public final void run() {
    owner.removeDialog(3);
    // Both are cleared before showDialog(2), so the owner records no request for this item once
    // the dialog opens.
    owner.trackInfoTask = null;
    owner.pendingTrackInfoItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The dialog's scroll position restarts at the top for the new item.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
