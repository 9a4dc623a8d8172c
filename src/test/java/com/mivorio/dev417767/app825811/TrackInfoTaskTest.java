/*
 * Checks the app's metadata tasks against the stub media server and Robolectric's metadata
 * retriever: MetadataTask turns a stream's status page into a ShoutcastInfo or an error code,
 * while AssetInfoTask and FetchTask read tags from an asset or a URL into a TrackInfo or run the
 * failure callback. Every callback appends to one results list, so assertions check both what
 * arrived and in which order. The executor override makes each task's background work run inside
 * execute, and the idle after it delivers the result on the main looper.
 */
package com.mivorio.dev417767.app825811;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Object> results = new ArrayList<>();

    @BeforeClass
    public static void startMediaServer() {
        TestSupport.startServer();
    }

    @Before
    public void runTasksInline() {
        // Background work now runs inside execute() on the test thread, but the result is still
        // posted to the main looper, which is why every execute is followed by an idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private MetadataTask streamTask() {
        return new MetadataTask(new MetadataTask.Listener() {
            @Override
            public void onMetadataLoaded(ShoutcastInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String html, int code) {
                // An error adds two entries, so the code always sits one index after the text.
                results.add(html);
                results.add(code);
            }
        });
    }

    private TrackInfoListener tags() {
        return new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                results.add(trackInfo);
            }
        };
    }

    private final Runnable failure = new Runnable() {
        @Override
        public void run() {
            // A marker string, so a failure shows up in results among the TrackInfo objects.
            results.add("failed");
        }
    };

    @Test
    public void aStreamsStatusPageBecomesItsInfo() {
        streamTask().execute("http://localhost:8765/live.mp3");
        TestSupport.idle();
        // The first callback must be onMetadataLoaded; a cast failure here means the task reported
        // an error instead.
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Morning Mix - Tone Study in A", info.getSongTitle());
    }

    @Test
    public void aStreamWithoutAStatusPageIsReportedWithItsCodeThenAsEmpty() throws Exception {
        Path site = folder.getRoot().toPath();
        Files.write(site.resolve("7.html"), "<html><body>Welcome to the radio</body></html>".getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, read back from the server's address, so this
        // server cannot clash with the shared one on 8765.
        HttpServer other = MediaServer.start(site, 0);
        try {
            String stream = "http://localhost:" + other.getAddress().getPort() + "/live";
            streamTask().execute(stream);
            TestSupport.idle();
            // An HTML page that is not a status page gives three entries: onError with the stream
            // URL as its text and NOT_A_STATUS_PAGE, then onMetadataLoaded with the shared empty
            // info, which assertSame checks by identity.
            assertEquals(stream, results.get(0));
            assertEquals(MetadataTask.NOT_A_STATUS_PAGE, results.get(1));
            assertSame(ShoutcastInfo.empty(), results.get(2));

            // With 7.html gone the server answers 404, which the task reports as NO_STATUS_PAGE.
            Files.delete(site.resolve("7.html"));
            results.clear();
            streamTask().execute(stream);
            TestSupport.idle();
            assertEquals(MetadataTask.NO_STATUS_PAGE, results.get(1));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            other.stop(0);
        }
        results.clear();
        // Runs after the server is stopped and on a port no server here uses, so the connection
        // fails and the code is UNREACHABLE.
        streamTask().execute("http://localhost:1/live");
        TestSupport.idle();
        assertEquals(MetadataTask.UNREACHABLE, results.get(1));
    }

    @Test
    public void anAssetsTagsAreRead() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio356474/chime.ogg");
        // The shadow retriever matches metadata to the data source the task sets, so the key is
        // built from the same descriptor, offset and length the opened asset gives.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        new AssetInfoTask(tags(), failure).execute(file);
        TestSupport.idle();
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Mivorio Tones", info.artist);
        assertEquals("2024", info.year);
        // Only artist and year were registered, so any other key comes back null.
        assertNull(info.album);
    }

    @Test
    public void aRemoteFilesTagsAreReadAndAnUnreadableFileFails() {
        String remote = "http://localhost:8765/remote.mp3";
        // The key is the URL with an empty header map; the task's data source must equal it for
        // the album to be found.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        new FetchTask(tags(), failure).execute(remote);
        TestSupport.idle();
        assertEquals("Tones", ((TrackInfo) results.get(0)).album);

        String broken = "http://localhost:8765/7.html";
        // The shadow throws this when the task sets that data source, whatever the served page
        // holds.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("not audio"));
        new FetchTask(tags(), failure).execute(broken);
        TestSupport.idle();
        assertEquals("failed", results.get(1));
        // Exactly two entries: the failing fetch adds no TrackInfo of its own.
        assertTrue(results.size() == 2);
    }
}
