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
	public final void onError(String html, int errCode)
	{
		// Only error codes -3 and -1 record the returned HTML; other codes are ignored.
		if (errCode == -3)
		{
			outer.lastBadHtml=html;
		}
		else if (errCode == -1)
		{
			outer.lastBadHtml=html;
		}
	}
}
