/*
 * TrackInfoListener tied to an outer Audio356473 and one AudioItem. On a result it closes dialog 3
 * and clears outer's infoTask and pendingItem. It copies artist, album and year from the metadata
 * if there is any, takes title and description from the item, and opens dialog 2.
 */
package com.mivorio.dev417767.app825811;

/**
 * Shows the track info dialog for one item once its metadata arrives.
 */
final class Audio356473TrackInfoListener
		implements TrackInfoListener
{
	final Audio356473	outer;
	final AudioItem	item;
	Audio356473TrackInfoListener(Audio356473	outer, AudioItem item)
	{
		this.outer=outer;
		this.item=item;
	}
	@Override
	public final void onTrackInfo(TrackInfo metadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoTitle=item.title;
		if (metadata != null)
		{
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}
		else
		{
			// Without metadata these are blanked so values from an earlier item are not shown.
			outer.trackInfoArtist="";
			outer.trackInfoAlbum="";
			outer.trackInfoYear="";
		}
		// Shoutcast text is always blank on this path, because it carries no stream info.
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription=item.description;
		outer.trackInfoScrollY = 0;
		// Set before showDialog so the dialog reads it as showing.
		outer.showingTrackInfo=true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
