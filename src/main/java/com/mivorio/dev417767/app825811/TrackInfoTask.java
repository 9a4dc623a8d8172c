/*
 * Base for background track lookups, with static helpers that read tags, release the retriever and
 * pass the result either to a listener or to a fallback.
 */
package com.mivorio.dev417767.app825811;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A screen's track-info lookup: a stream's status page or a file's tags. The tag lookups report
 * to a TrackInfoListener, and run onFailure instead when the file cannot be read.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /**
     * Reads the tags of the source set on retriever; null when it cannot be read.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            // Runtime errors, such as an unreadable source, become null; the finally releases the
            // retriever in both cases.
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Failures from release are swallowed so cleanup can never replace the read's result.
            retriever.release();
        } catch (Exception ignored) {
            // Nothing is held any more.
        }
    }

    static void deliver(TrackInfo info, TrackInfoListener listener, Runnable onFailure) {
        if (info != null) {
            listener.onTrackInfo(info);
        } else {
            onFailure.run();
        }
    }
}
