/*
 * Reads the tags of one asset descriptor in doInBackground and passes the result to deliver in
 * onPostExecute, along with the listener and failure callback given at construction. Any
 * IOException or RuntimeException is logged and becomes a null result.
 */
package com.mivorio.dev417767.app825811;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and closes its descriptor.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;
    private final Runnable onFailure;

    AssetInfoTask(TrackInfoListener listener, Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only files[0] is read; the start offset and length select the asset's bytes inside the
        // file that holds it.
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // The retriever is released here only on this failure path.
            release(retriever);
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A null info from the failure path reaches deliver together with onFailure.
        deliver(info, listener, onFailure);
    }
}
