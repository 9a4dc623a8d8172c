/*
 * MetadataTask.Listener that hands loaded ShoutcastInfo, together with the item fixed at
 * construction, to outer.showTrackInfo. On either status-page error code it stores the failing
 * stream uri in outer.lastFailedStreamUri.
 */
package com.mivorio.dev417767.app825811;

/**
 * Forwards stream info for one item to the outer activity.
 */
final class Audio356473ShoutcastListener
		implements MetadataTask.Listener
{
	final Audio356473	outer;
	final AudioItem	item;
	Audio356473ShoutcastListener(Audio356473	outer, AudioItem item)
	{
		this.outer=outer;
		this.item=item;
	}
	@Override
	public final void onMetadataLoaded(ShoutcastInfo info)
	{
		outer.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String streamUri, int errCode)
	{
		// Only NO_STATUS_PAGE and NOT_A_STATUS_PAGE record the stream's uri; other codes are
		// ignored.
		if (errCode == MetadataTask.NO_STATUS_PAGE)
		{
			outer.lastFailedStreamUri=streamUri;
		}
		else if (errCode == MetadataTask.NOT_A_STATUS_PAGE)
		{
			outer.lastFailedStreamUri=streamUri;
		}
	}
}
