/*
 * Drives SetRingtoneService one sound at a time on the test thread and checks where each sound
 * ends up: the media-store URI made the default for a ringtone type, the insert's relative path,
 * the bytes written and the local broadcast sent in reply. setSound registers a fresh capture
 * stream for the next media-store row, runs the service's handler directly, then idles the main
 * looper so the reply reaches the receiver set up in listen.
 */
package com.mivorio.dev417767.app825811;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.mivorio.dev417767.app825811.SetRingtoneService.";

    private final List<String> replies = new ArrayList<>();
    private Application app;

    @BeforeClass
    public static void startMediaServer() {
        TestSupport.startServer();
    }

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent's categories must all be in the filter for it to match, so adding the default
        // category lets replies that carry it through as well as those that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after PREFIX is stored, so assertions compare against short lists
                // such as [ERROR].
                replies.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /**
     * Shared storage is the media store's; what it is sent for each sound is kept here.
     */
    private final List<ByteArrayOutputStream> written = new ArrayList<>();

    private Uri setSound(AudioItem item, int type) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        written.add(file);
        // The stream is registered before the service runs, under the row number this call should
        // get: written.size() is 1 on the first call, so bytes sent to .../1 land in
        // written.get(0); the tests rely on the service's inserts being numbered from 1 in call
        // order.
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + written.size()), file);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio356474");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent runs synchronously here with no worker thread; the broadcasts it sends
        // are delivered only by the idle that follows.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        TestSupport.idle();
        // Reads back the default the service stored for this type, or null if it stored none.
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    @Test
    public void setsAnAssetARemoteFileAndACachedFileAsEachKindOfSound() throws Exception {
        assertEquals(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"),
                setSound(new AudioItem("chime.ogg", "Chime", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE));
        // Whatever the ringtone type, get(0) is this test's first insert, the asset's, and its row
        // values must put the file under the ringtones directory.
        assertEquals(Environment.DIRECTORY_RINGTONES, shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(written.get(0).size() > 1000);

        assertNotNull(setSound(new AudioItem("http://localhost:8765/remote.mp3", "Remote", "", AudioItem.Type.REMOTE),
                RingtoneManager.TYPE_NOTIFICATION));
        // The whole response body of the served remote.mp3 must reach the second capture stream.
        assertEquals(16300, written.get(1).size());

        String url = "http://localhost:9/gone/episode.mp3";
        File cached = new File(app.getFilesDir(), "episode.mp3");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[1234]);
        }
        // The stub server listens on 8765, not the URL's port, so the 1234 zero bytes can only
        // come from the cached file that this map marks as downloaded.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded(url, true);
        map.setPath(url, cached.getAbsolutePath());
        AudioCacheService.registerCache("audio_cache.dat", map);
        assertNotNull(setSound(new AudioItem(url, "Episode", "", AudioItem.Type.REMOTE), RingtoneManager.TYPE_ALARM));
        assertEquals(1234, written.get(2).size());
        // Registers null under the same name so the cached entry does not reach later tests.
        AudioCacheService.registerCache("audio_cache.dat", null);

        // One reply per sound, in the order the sounds were set.
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", replies.toString());
    }

    @Test
    public void aTrackThatCannotBeFetchedIsAnError() {
        // The stub server answers 404 for a file it lacks, and the service must reply ERROR alone,
        // with no RINGTONE_SET.
        setSound(new AudioItem("http://localhost:8765/missing.mp3", "Missing", "", AudioItem.Type.REMOTE), RingtoneManager.TYPE_RINGTONE);
        assertEquals("[ERROR]", replies.toString());
    }
}
