package com.mivorio.dev417767.app825811;

final class Audio356474ShoutcastListener implements MetadataTask.Listener {
    final Audio356474 outer;
    final AudioItem item;

    Audio356474ShoutcastListener(final Audio356474 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(final String streamUri, final int errorReason) {
        // The stream's uri is kept only for NO_STATUS_PAGE and NOT_A_STATUS_PAGE. Any other code
        // leaves the previous lastFailedStreamUri untouched.
        switch (errorReason) {
            case MetadataTask.NO_STATUS_PAGE:
            case MetadataTask.NOT_A_STATUS_PAGE:
                outer.lastFailedStreamUri = streamUri;
        }
    }

    @Override
    public final void onMetadataLoaded(final ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }
}
