/*
 * Takes one audio item on the IntentService worker thread and reads it from the app's assets, from
 * the shared audio cache file, or over HTTP. It writes the sound into the public alarms,
 * notifications or ringtones folder that matches the requested type. The media store row it
 * registers flags the sound for that type only, and the row's URI becomes the system default for
 * the type. Success and failure both end with a local broadcast under the class prefix and a toast
 * on the main thread.
 */
package com.mivorio.dev417767.app825811;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies a track out to shared storage, registers it with the media store and makes it the
 * default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Intent extras and reply actions are this prefix plus a name, such as AUDIO_ITEM or
     * RINGTONE_SET.
     */
    private static final String PREFIX = "com.mivorio.dev417767.app825811.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the sound becomes the phone ringtone; any value other than alarm or
        // notification also goes to the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Declared outside the try so the finally can disconnect it whether the copy succeeded or
        // threw.
        HttpURLConnection connection = null;
        try {
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            InputStream source;
            // Assets sit under the folder extra when one is given: folder "a" and URI "b.ogg" open
            // "a/b.ogg".
            if (item.isAsset()) {
                source = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
                // Reached only when the index lists the item and its file is still on disk;
                // otherwise the item is fetched over HTTP again.
                source = new FileInputStream(cache.getPath(item.uri));
            } else {
                connection = FileFetcher.open(item.uri, "audio/*");
                source = connection.getInputStream();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the media store.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null row means nothing was registered, and throwing here turns that into the
                // error reply.
                if (sound == null) {
                    throw new IOException("The media store did not take " + name);
                }
                copy(source, getContentResolver().openOutputStream(sound));
            } else {
                // On older releases the file is written directly, and the media store is then told
                // its path through the DATA column.
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                target.getParentFile().mkdirs();
                copy(source, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            reply("RINGTONE_SET", getString(R.string.sound_set, item.title));
        } catch (IOException | RuntimeException e) {
            // Runtime failures from the media store or the settings write land here along with I/O
            // ones and get the same error reply.
            e.printStackTrace();
            reply("ERROR", getString(R.string.unable_to_set_sound, item.title));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies until read reports end of stream, and closes both streams even when a read or write
     * throws.
     */
    private static void copy(InputStream from, OutputStream to) throws IOException {
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Tells the screens and, by a toast, the user.
     */
    private void reply(String broadcast, final String message) {
        Intent answer = new Intent(PREFIX + broadcast);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Local only: a receiver must register for the prefixed action and include the default
        // category for this intent to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        // Intents are handled on a worker thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
