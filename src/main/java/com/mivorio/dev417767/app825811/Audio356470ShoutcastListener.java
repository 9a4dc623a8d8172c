package com.mivorio.dev417767.app825811;

final class Audio356470ShoutcastListener implements MetadataTask.Listener {
    final Audio356470 owner;
    final AudioItem item; Audio356470ShoutcastListener(Audio356470 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onMetadataLoaded(ShoutcastInfo info) {
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 leave the switch and record the HTML; -2 and any other code keep
    // lastBadHtml.
    switch (code) {
    case -2 :
    default:
      return;
    case -3:
    case -1:
    }
    owner.lastBadHtml = html;
  }
}
