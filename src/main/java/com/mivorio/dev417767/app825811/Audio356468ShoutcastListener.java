/*
 * Binds one AudioItem to a MetadataTask callback. A loaded result goes to outer.showTrackInfo
 * together with that item, and an error only updates outer's record of a failed stream.
 */
package com.mivorio.dev417767.app825811;

/**
 * Forwards the shoutcast result for this item to the outer activity.
 */
final class Audio356468ShoutcastListener implements MetadataTask.Listener {
  final Audio356468 outer;
  final AudioItem item;
  
  Audio356468ShoutcastListener(Audio356468 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onMetadataLoaded(ShoutcastInfo info) {
    // The item comes from construction, not from the result, so the listener must be built for the
    // item whose stream is being queried.
    outer.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String streamUri, int code) {
	  // Only NO_STATUS_PAGE and NOT_A_STATUS_PAGE keep the stream's uri as lastFailedStreamUri;
	  // other codes are ignored.
	  switch (code) {
		  case MetadataTask.NO_STATUS_PAGE:
		  case MetadataTask.NOT_A_STATUS_PAGE:
			  outer.lastFailedStreamUri = streamUri;
			  break;
	  }
  }
}
