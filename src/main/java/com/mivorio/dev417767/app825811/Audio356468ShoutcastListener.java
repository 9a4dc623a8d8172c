package com.mivorio.dev417767.app825811;

/**
 * Forwards the shoutcast result for this item to the outer activity.
 */
final class Audio356468ShoutcastListener implements MetadataTask.Listener {
  final Audio356468 outer;
  final AudioItem item;
  
  Audio356468ShoutcastListener(Audio356468 audio356468, AudioItem audioitem) {
    outer = audio356468;
    item = audioitem;
  }
  
  @Override
  public final void onMetadataLoaded(ShoutcastInfo shoutcastinfo) {
    outer.showTrackInfo(item, shoutcastinfo);
  }
  
  @Override
  public final void onError(String string, int i) {
	  // Only statuses -3 and -1 keep the string as lastBadHtml; other statuses are ignored.
	  switch (i) {
		  case -3:
		  case -1:
			  outer.lastBadHtml = string;
			  break;
	  }
  }
}
