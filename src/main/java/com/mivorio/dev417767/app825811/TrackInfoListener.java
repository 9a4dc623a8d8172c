/*
 * Callback that receives a track's tags once they are read.
 */
package com.mivorio.dev417767.app825811;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
