/*
 * Answers the cache settings from fixed constants, so both methods always return true.
 */
package com.mivorio.dev417767.app825811;

/**
 * The cache settings. The app has no settings screen, so they hold their defaults.
 */
final class CachePreferences {
    private static final boolean CACHING_ENABLED = true;
    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private CachePreferences() {
    }

    /**
     * Downloads are kept in the cache.
     */
    static boolean isCachingEnabled() {
        return CACHING_ENABLED;
    }

    /**
     * Downloads left QUEUED are started again when their screen opens.
     */
    static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
