/*
 * Drives AudioCacheService under Robolectric against the local test media server. The tests cover
 * downloading into the cache, refusing a non-audio MIME type, cancelling downloads through a real
 * FileDownloader with a slow server of its own, and merging a screen's cache file into the shared
 * one. Every test records the cache's local broadcasts, and AsyncTask background work runs inline.
 * Results can therefore be checked as soon as TestSupport has run the started services or idled
 * the looper. The services each test creates are destroyed after it.
 */
package com.mivorio.dev417767.app825811;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Served by the test server started once per class.
     */
    private static final String REMOTE = "http://localhost:8765/remote.mp3";
    private static final String EPISODE = "http://localhost:8765/episode2.mp3";
    /**
     * Cache broadcasts are this prefix plus DOWNLOADED, DELETED, ERROR or LOADED.
     */
    private static final String BROADCAST = "com.mivorio.dev417767.app825811.AudioCache.broadcast.";

    /**
     * Filled in arrival order by the receiver registered in listen; lastBroadcast reads its tail.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<AudioCacheService> caches = new ArrayList<>();
    private Application app;

    @BeforeClass
    public static void startMediaServer() {
        TestSupport.startServer();
    }

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        // Background work of AsyncTasks runs directly on the calling thread instead of a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // Needed so intents carrying CATEGORY_DEFAULT still match, because a filter must list
        // every category an intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The broadcast manager outlives a test, so each test's services end with it.
     */
    @After
    public void destroyCaches() {
        for (AudioCacheService cache : caches) {
            cache.onDestroy();
        }
    }

    private AudioCacheService newCache() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Tracked so destroyCaches ends it after the test.
        caches.add(cache);
        return cache;
    }

    /**
     * Loads the shared index and lets the services that setActive started finish, so the cache is
     * ready for commands.
     */
    private AudioCacheService activeCache() throws Exception {
        AudioCacheService cache = newCache();
        cache.setActive("audio_cache.dat");
        TestSupport.runStartedServices();
        return cache;
    }

    /**
     * A cache command naming the URL to act on.
     */
    private static Intent command(String action, String url) {
        Intent intent = new Intent(action);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        return intent;
    }

    /**
     * Action of the newest broadcast; throws when none has arrived.
     */
    private String lastBroadcast() {
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void downloadsIntoTheCacheSavesTheIndexAndDeletes() throws Exception {
        AudioCacheService cache = activeCache();
        cache.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, REMOTE), 0, 1);
        TestSupport.runStartedServices();

        assertEquals(BROADCAST + "DOWNLOADED", lastBroadcast());
        assertTrue(cache.isCached(REMOTE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(REMOTE).state);
        File file = new File(cache.getPath(REMOTE));
        // 16300 bytes is the size the test server returns for remote.mp3.
        assertEquals(16300, file.length());
        // The last download finished, so the index was saved and the notification went.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Asked for again while on disk, it is ready at once and brings no notification back.
        cache.downloadNow(REMOTE);
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.onStartCommand(command(AudioCacheService.ACTION_DELETE, REMOTE), 0, 2);
        // Idling is enough here; the delete is checked without running any started services.
        TestSupport.idle();
        assertEquals(BROADCAST + "DELETED", lastBroadcast());
        assertFalse(file.exists());
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void aRefusedMimeTypeEndsInError() throws Exception {
        AudioCacheService cache = activeCache();
        String page = "http://localhost:8765/7.html";
        // The test server's status page has a non-audio type; the error broadcast names the URL in
        // EXTRA_FILE, and no file is left behind.
        cache.downloadNow(page);
        TestSupport.runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals(page, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertFalse(new File(cache.getPath(page)).exists());
    }

    /**
     * Hands the FileDownloader intents the app started to one downloader, whose own worker
     * thread takes them in turn.
     */
    private void deliver(FileDownloader downloader) {
        // Drains every queued started-service intent; intents for other services are dropped, not
        // run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (FileDownloader.class.getName().equals(intent.getComponent().getClassName())) {
                downloader.onStartCommand(intent, 0, 1);
            }
        }
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, idling the main looper each round; it returns
     * without failing, so the asserts that follow report a timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            TestSupport.idle();
        }
    }

    @Test
    public void aCancelStopsItsDownloadAloneAndLeavesNoFile() throws Exception {
        // requested fires once the first half of slow.mp3 has been sent, and release holds back
        // the rest, so the download is mid-transfer when it is cancelled.
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declaring 20000 bytes but sending only 10000 at first keeps the client reading until
            // release.
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                requested.countDown();
                // The wait is bounded at 10 s so the handler cannot hang if the test fails before
                // releasing it.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[10000]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        slow.start();
        final List<String> cancelled = new ArrayList<>();
        // Records the URL of each cancel that FileDownloader broadcasts, in order.
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.add(intent.getStringExtra(FileDownloader.EXTRA_FROM_URI));
            }
        };
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(counter, filter);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        try {
            final String url = "http://localhost:" + slow.getAddress().getPort() + "/slow.mp3";
            final AudioCacheService cache = activeCache();
            // Queued in this order, so slow.mp3 is the download running when the cancels arrive,
            // and the other two wait behind it.
            cache.downloadNow(url);
            cache.downloadNow(REMOTE);
            cache.downloadNow(EPISODE);
            deliver(downloader);
            // Waits until the server has sent the first half, which shows the download is running.
            assertTrue(requested.await(10, TimeUnit.SECONDS));

            // The running download and a queued one are cancelled; the other queued one still runs.
            cache.cancelDownload(url);
            cache.cancelDownload(EPISODE);
            // Hands over whatever the cancels started.
            deliver(downloader);
            // Released only after the cancels, so the slow download cannot finish first.
            release.countDown();
            await(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.DOWNLOADED
                    && cache.getItem(EPISODE).state == CacheItem.CacheState.CANCELLED);
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(REMOTE).state);
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(EPISODE).state);
            // Each cancel is broadcast once, the running download's first.
            assertEquals(Arrays.asList(url, EPISODE), cancelled);
            assertFalse(new File(cache.getPath(url)).exists());
            // The partial file is removed as well as the final path.
            assertFalse(new File(cache.getPath(url) + ".part").exists());
            assertFalse(new File(cache.getPath(EPISODE)).exists());
            assertTrue(shadowOf(cache).isForegroundStopped());

            // Asked for again after its cancel, it downloads.
            cache.downloadNow(EPISODE);
            deliver(downloader);
            await(() -> cache.getItem(EPISODE).state == CacheItem.CacheState.DOWNLOADED);
            assertTrue(cache.isCached(EPISODE));
            // A cancel without extras, with nothing running, reports nothing.
            downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
            TestSupport.idle();
            assertEquals(Arrays.asList(url, EPISODE), cancelled);
            // Robolectric keeps one external storage folder for the whole run.
            new File(cache.getPath(REMOTE)).delete();
            new File(cache.getPath(EPISODE)).delete();
        } finally {
            // Cleanup runs even when an assert fails, so the receiver, the downloader and the
            // server do not carry into later tests.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(counter);
            downloader.onDestroy();
            slow.stop(0);
        }
    }

    @Test
    public void aScreensCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        AudioCacheService screen = newCache();
        screen.setActive("Audio356474_cache.dat");
        TestSupport.runStartedServices();
        screen.setPinned(EPISODE, true);
        screen.setStatus(EPISODE, CacheItem.CacheState.DOWNLOADED);
        // Removed from the list so destroyCaches does not destroy it a second time.
        caches.remove(screen);
        // Destroying it writes its index file, which the next assertion checks for.
        screen.onDestroy();
        TestSupport.runStartedServices();
        assertTrue(app.getFileStreamPath("Audio356474_cache.dat").exists());

        AudioCacheService cache = activeCache();
        // An entry already in the shared cache, showing that the merge keeps it.
        cache.setStatus("http://localhost:8765/episode1.mp3", CacheItem.CacheState.QUEUED);
        // Reads the screen's file into this cache; the file is deleted afterwards.
        cache.requestLoad("Audio356474_cache.dat");
        TestSupport.runStartedServices();

        assertEquals(BROADCAST + "LOADED", lastBroadcast());
        assertTrue(cache.isCached(EPISODE));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("http://localhost:8765/episode1.mp3").state);
        assertFalse(app.getFileStreamPath("Audio356474_cache.dat").exists());
    }
}
