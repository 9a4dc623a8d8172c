/*
 * Runnable bound to an outer Audio356473 and one AudioItem. When run, it closes dialog 3, clears
 * outer's infoTask and pendingItem, sets the track info fields and opens dialog 2.
 */
package com.mivorio.dev417767.app825811;

/**
 * Shows track info for an item using only its title and description.
 */
final class Audio356473ItemInfoTask
		implements Runnable
{
	final Audio356473	outer;
	final AudioItem	item;
	Audio356473ItemInfoTask(Audio356473	outer, AudioItem item)
	{
		this.outer=outer;
		this.item=item;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle=item.title;
		// All metadata fields are blanked so none from an earlier item remain.
		outer.trackInfoArtist="";
		outer.trackInfoAlbum="";
		outer.trackInfoYear="";
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription=item.description;
		// Scroll resets to the top so the new item's text starts at its beginning.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo=true;
		outer.showDialog(2);
	}
}
