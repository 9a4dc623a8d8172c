/*
 * Runnable tied to an outer Audio356474 and one AudioItem that swaps the wait dialog for the track
 * info dialog, using the named dialog constants. Before opening the dialog it clears outer's
 * currentTask and pendingItem and fills the track info fields from the item alone.
 */
package com.mivorio.dev417767.app825811;

final class Audio356474ItemInfoTask implements Runnable {
    final Audio356474 outer;
    final AudioItem item;

    Audio356474ItemInfoTask(final Audio356474 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio356474.DIALOG_WAIT_FOR_TRACK_INFO);
        // Both are cleared before the dialog opens, so outer records no current task or pending
        // item once the info is shown.
        outer.currentTask = null;
        outer.pendingItem = null;
        // Only the title and description come from the item. The other fields are reset to empty
        // strings so values from the previous item are not shown.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The new item's text is shown from the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio356474.DIALOG_TRACK_INFO);
    }
}
