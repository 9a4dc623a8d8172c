package com.mivorio.dev417767.app825811;

final class Audio356474ShoutcastListener implements MetadataTask.Listener {
    final Audio356474 outer;
    final AudioItem item;

    Audio356474ShoutcastListener(final Audio356474 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(final String html, final int errorReason) {
        // The HTML is kept only for NO_STATUS_PAGE and NOT_A_STATUS_PAGE. Any other code leaves
        // the previous lastFetchedHtml untouched.
        switch (errorReason) {
            case MetadataTask.NO_STATUS_PAGE:
            case MetadataTask.NOT_A_STATUS_PAGE:
                outer.lastFetchedHtml = html;
        }
    }

    @Override
    public final void onMetadataLoaded(final ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }
}
