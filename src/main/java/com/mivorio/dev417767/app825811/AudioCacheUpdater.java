/*
 * Marks one url as downloaded in a named cache file and saves it, answering through the inherited
 * reply with SAVED or ERROR. The map already registered in memory is used when there is one;
 * otherwise the file is read. Intents with any other action are ignored and get no reply.
 */
package com.mivorio.dev417767.app825811;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one, then saves that file.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!AudioCacheService.ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String url = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A file that does not exist yet counts as an empty map, so the first finished
                    // download creates it; other read errors reach the outer catch and reply
                    // ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            map.setDownloaded(url, true);
            map.setPath(url, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
            reply(intent, "SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            reply(intent, "ERROR");
        }
    }
}
