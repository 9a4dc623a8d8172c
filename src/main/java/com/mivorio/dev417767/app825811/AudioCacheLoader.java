/*
 * IntentService that, for each intent, loads the cache file named by its filename extra and hands
 * the parsed map to AudioCacheService.registerCache. It answers with a local broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND or ERROR; a failed read registers nothing.
 */
package com.mivorio.dev417767.app825811;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file, registers its map with AudioCacheService, then replies; requests
 * run in the order they came.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Action prefix; the outcome word is appended, which gives three separate actions.
     */
    private static final String BROADCAST = "com.mivorio.dev417767.app825811.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String reply;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            reply = "LOADED";
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        Intent answer = new Intent(BROADCAST + reply);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras, filename included, lets a receiver tell which file the
        // reply is about.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
