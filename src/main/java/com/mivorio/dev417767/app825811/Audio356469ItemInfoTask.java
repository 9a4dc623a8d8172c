/*
 * Carries an owner and one AudioItem. When run, it clears owner's task and pending item so the
 * lookup counts as finished, then fills the trackInfo fields from the item and shows the dialog.
 */
package com.mivorio.dev417767.app825811;

final class Audio356469ItemInfoTask implements Runnable {
    final Audio356469 owner;
    final AudioItem item; Audio356469ItemInfoTask(Audio356469 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  /**
   * Fallback that opens dialog 2 with only the item's title and description; the other fields are
   * blanked.
   */
  public final void run() {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.pendingTrackInfoItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The scroll offset resets so the new text starts at its top.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
