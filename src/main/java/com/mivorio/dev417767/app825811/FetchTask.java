/*
 * Reads the tags of a remote uri in the background with MediaMetadataRetriever and passes the
 * result to the shared deliver step with its listener and failure callback.
 */
package com.mivorio.dev417767.app825811;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file.
 */
class FetchTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;
    private final Runnable onFailure;

    FetchTask(TrackInfoListener listener, Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first uri is used; the empty header map adds no request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            // When the source cannot be opened, the retriever is released and null is returned,
            // which onPostExecute passes to deliver like any other result.
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliver(info, listener, onFailure);
    }
}
