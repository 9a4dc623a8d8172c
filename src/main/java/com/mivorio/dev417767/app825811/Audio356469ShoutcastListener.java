/*
 * MetadataTask callback for one item of an Audio356469: a loaded result goes to
 * owner.showTrackInfo with the bound item, and an error may only update owner.lastFailedStreamUri.
 */
package com.mivorio.dev417767.app825811;

final class Audio356469ShoutcastListener implements MetadataTask.Listener {
    final Audio356469 owner;
    final AudioItem item; Audio356469ShoutcastListener(Audio356469 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onMetadataLoaded(ShoutcastInfo info) {
    // The result is passed on unchanged; owner decides how to display it.
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String streamUri, int code) {
    // Only NO_STATUS_PAGE and NOT_A_STATUS_PAGE leave the switch and record the stream's uri;
    // UNREACHABLE and any other code keep lastFailedStreamUri.
    switch (code) {
    case MetadataTask.UNREACHABLE:
    default:
      return;
    case MetadataTask.NO_STATUS_PAGE:
    case MetadataTask.NOT_A_STATUS_PAGE:
    }
    owner.lastFailedStreamUri = streamUri;
  }
}
