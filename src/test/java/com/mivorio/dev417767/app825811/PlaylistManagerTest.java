/*
 * Runs each screen's PlaylistManager IntentService through one ordered script: a LOAD with no
 * saved file, an EXPAND of a seeded placeholder that also saves, a fresh LOAD, then a SAVE and a
 * LOAD with a tiny maximum age, and finally a CANCEL followed by queued work. Requests carry
 * actions under the screen's own prefix and extras under one shared namespace. onHandleIntent is
 * invoked directly by reflection, so the work runs on the test thread. Replies come back as local
 * broadcasts collected in replies. The steps must stay in this order, because each one depends on
 * the file and playlist the one before left behind.
 */
package com.mivorio.dev417767.app825811;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each screen's PlaylistManager, driven with the intents its screen sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are the same for every screen's manager, while actions carry the screen name
     * through prefix().
     */
    private static final String EXTRA = "com.mivorio.dev417767.app825811.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each name is the activity class, the start of its manager's class name, the stem of its
        // resource array names and of its playlist file name.
        return Arrays.asList(new Object[][]{{"Audio356468"}, {"Audio356469"}, {"Audio356470"}, {"Audio356473"}, {"Audio356474"}});
    }

    private final String screen;
    /**
     * Appended to by the receiver registered in the test method and cleared by handle() before
     * each request, so the last entry is the newest outcome.
     */
    private final List<Intent> replies = new ArrayList<>();
    /**
     * Resolved in the test method from the screen name, so every helper that uses it only works
     * after that assignment.
     */
    private Class<? extends IntentService> managerClass;
    private Context context;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    @BeforeClass
    public static void startMediaServer() {
        TestSupport.startServer();
    }

    private String prefix() {
        // For Audio356468 this gives
        // "com.mivorio.dev417767.app825811.Audio356468.PlaylistManager.", ending in a dot that
        // assertReply strips to name the preferences file.
        return "com.mivorio.dev417767.app825811." + screen + ".PlaylistManager.";
    }

    private IntentService manager() {
        // A new instance for every request, created but never started, so anything that carries
        // over between requests must come from statics or saved files.
        return Robolectric.buildService(managerClass).create().get();
    }

    private Intent request(String action) {
        // An explicit intent aimed at the manager class, e.g. action "<prefix>action.LOAD", and
        // every request names the same file, <screen>_playlist.json.
        Intent intent = new Intent(prefix() + "action." + action, null, context, managerClass);
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        return intent;
    }

    private Intent handle(Intent request) throws Exception {
        replies.clear();
        IntentService service = manager();
        // getDeclaredMethod only finds a method the manager class declares itself; calling it this
        // way runs the work synchronously instead of on the IntentService worker.
        managerClass.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, request);
        // Local broadcasts are delivered through the main looper, so the receiver sees nothing
        // until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The last broadcast is the final outcome; if none arrived, get(-1) throws
        // IndexOutOfBoundsException.
        return replies.get(replies.size() - 1);
    }

    private Playlist currentPlaylist() throws Exception {
        // Audio356470 names its accessor getSharedPlaylist, the others getCurrentPlaylist; both
        // are static, since they are invoked with a null receiver.
        String getter = screen.equals("Audio356470") ? "getSharedPlaylist" : "getCurrentPlaylist";
        return (Playlist) managerClass.getDeclaredMethod(getter).invoke(null);
    }

    private void assertReply(Intent reply, String broadcast, PlaylistStatus status) {
        assertEquals(prefix() + "broadcast." + broadcast, reply.getAction());
        // Checks the outcome twice: the broadcast action, and the PlaylistStatus name stored under
        // STATUS in the private (mode 0) preferences named by the prefix without its trailing dot.
        assertEquals(status.name(), context.getSharedPreferences(prefix().substring(0, prefix().length() - 1), 0)
                .getString("STATUS", null));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void loadsExpandsSavesReportsStaleAndCancels() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // E.g. "com.mivorio.dev417767.app825811.Audio356468_PlaylistManager"; the cast is
        // unchecked because Class.forName returns Class<?>.
        managerClass = (Class<? extends IntentService>) Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        // Every category on a broadcast must be in the filter to match, so CATEGORY_DEFAULT is
        // listed alongside the five outcome actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // Registered before the first request and never unregistered, so it collects every later
        // broadcast in the test.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent);
            }
        }, filter);

        // No playlist file exists yet, so the first LOAD reports NOT_FOUND both in preferences and
        // in the reply's STATUS extra.
        Intent reply = handle(request("LOAD"));
        assertReply(reply, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        assertEquals("NOT_FOUND", reply.getStringExtra(EXTRA + "STATUS"));

        // The screen seeds the manager with an empty placeholder, then asks for the expansion.
        Playlist.PlaylistBuilder placeholder = new Playlist.PlaylistBuilder(context);
        placeholder.name = screen + "/playlist";
        // The name's part before the slash becomes the playlist's folder, which the later
        // assertion expects to equal the screen name.
        placeholder.id = getClass().getPackage().getName() + "." + screen;
        String setter = screen.equals("Audio356470") ? "setSharedPlaylist" : "setCurrentPlaylist";
        Playlist seed = placeholder.build();
        // A static setter, so the seed is what the fresh service instance created by handle()
        // finds.
        managerClass.getDeclaredMethod(setter, Playlist.class).invoke(null, seed);
        // The player holds the placeholder and takes up the expansion in its place.
        AudioService audio = TestSupport.startServices();
        // The player must already hold the seed, so the later check that it has six entries shows
        // the expansion replaced it.
        audio.setPlaylist(seed);
        Intent expand = request("EXPAND");
        // getIdentifier returns 0 for a missing resource, and that 0 would then be sent to the
        // manager as the id.
        int arrays = context.getResources().getIdentifier(screen + "_track_files", "array", context.getPackageName());
        expand.putExtra(EXTRA + "FILES_RES_ID", arrays);
        expand.putExtra(EXTRA + "TITLES_RES_ID", context.getResources().getIdentifier(screen + "_track_titles", "array", context.getPackageName()));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", context.getResources().getIdentifier(screen + "_track_descriptions", "array", context.getPackageName()));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", context.getResources().getIdentifier(screen + "_track_types", "array", context.getPackageName()));
        // With this flag one request yields two broadcasts: PLAYLIST_EXPANDED first in replies,
        // then PLAYLIST_SAVED as the last one.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        reply = handle(expand);
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", replies.get(0).getAction());
        assertReply(reply, "PLAYLIST_SAVED", PlaylistStatus.SAVED);
        Playlist expanded = currentPlaylist();
        // Four entries plus the feed's two episodes, in place of the feed.
        assertEquals(6, expanded.size());
        // Index 5 is the last of six, so the feed's second episode ends the list.
        assertEquals("http://localhost:8765/episode2.mp3", expanded.getItemUri(5));
        assertEquals(screen, expanded.folder);
        assertEquals(6, audio.getPlaylist().size());
        TestSupport.stopServices();

        reply = handle(request("LOAD"));
        assertReply(reply, "PLAYLIST_LOADED", PlaylistStatus.FRESH);
        // LOAD parses the saved file into a new Playlist object, a different instance that
        // isIdentical reports equal to the expanded one.
        assertTrue(currentPlaylist() != expanded && currentPlaylist().isIdentical(expanded));

        // Saving again keeps the expansion time, so the age still counts from the expansion.
        Thread.sleep(20);
        handle(request("SAVE"));
        Intent stale = request("LOAD");
        // Worked numbers: the expansion happened at least 20 ms earlier, and 20 > 10, so the file
        // is STALE even though SAVE has just rewritten it.
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        reply = handle(stale);
        assertReply(reply, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        // A cancel acts at once on the main thread; work still queued then reports it.
        IntentService service = manager();
        // This same instance receives the LOAD below, so whatever the cancel recorded is still
        // there when that work runs.
        service.onStartCommand(request("CANCEL"), 0, 1);
        replies.clear();
        // Called on the cancelled instance rather than through handle(), which would build a new
        // one; the first reply must be the ERROR.
        managerClass.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, request("LOAD"));
        shadowOf(Looper.getMainLooper()).idle();
        assertReply(replies.get(0), "ERROR", PlaylistStatus.CANCELLED_LOADING);
    }
}
