/*
 * Answers podcast setting queries with constants; the context passed in is never read.
 */
package com.mivorio.dev417767.app825811;

import android.content.Context;

/**
 * The podcast settings. The app has no settings screen, so they hold their defaults.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
