/*
 * Saves one registered audio cache map to its file on a worker thread and announces the outcome.
 * onStartCommand puts the service in the foreground before passing the intent to the IntentService
 * queue, where onHandleIntent looks the map up by the filename extra and writes it. It then calls
 * reply with SAVED or ERROR. reply builds the broadcast action from the runtime class name, so a
 * subclass answers under its own action.
 */
package com.mivorio.dev417767.app825811;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a file name into that file. It is started
 * as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is entered on every start, before the intent is queued; onDestroy removes the
        // notification once the queue has run dry.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.status_saving_cache))
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            // A missing map is handled like a failed write, so the caller still gets an ERROR
            // reply rather than none.
            if (map == null) {
                throw new IOException("No cache registered as " + filename);
            }
            map.write(this, filename);
            reply(intent, "SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            reply(intent, "ERROR");
        }
    }

    /**
     * Sends this service's broadcast with the request's extras.
     */
    void reply(Intent request, String broadcast) {
        Intent answer = new Intent("com.mivorio.dev417767.app825811." + getClass().getSimpleName() + ".broadcast." + broadcast);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which filename the answer belongs to.
        answer.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
