/*
 * Drives AudioService under Robolectric with a shadow media player in which every source lasts
 * 3000 ms, and binds it to a real AudioCacheService that keeps per-track positions. Commands go
 * straight to onStartCommand, and the main looper is idled after each. A receiver logs every local
 * broadcast and, in a separate list, each state name. The tests cover transport controls and the
 * notification, repeat at a track's end, resuming where a track was left, and autoplay that first
 * loads a screen's saved playlist.
 */
package com.mivorio.dev417767.app825811;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Actions and extras are this prefix plus names such as broadcast.STATE_CHANGED or
     * extra.TRACK_INDEX.
     */
    private static final String PKG = "com.mivorio.dev417767.app825811.";

    /**
     * Only broadcasts with a state extra add here, so this list is the sequence of states alone.
     */
    private final List<String> states = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private AudioService service;
    private AudioCacheService cache;
    private ServiceController<AudioService> controller;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        // The shadow player stands in for the device's: every source lasts 3 s, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // bindService to the cache then returns this binder, so the service under test uses the
        // same cache the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                new ServiceBinder<>(cache));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.hasExtra(PKG + "extra.STATE")) {
                    states.add(intent.getStringExtra(PKG + "extra.STATE"));
                }
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class, new Intent(PKG + "audio.action.START")).create();
        // The binder returns the service object itself, so tests call its methods directly instead
        // of sending intents.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceReference.get();
        // Lets whatever creation posted to the main looper run before a test starts.
        TestSupport.idle();
    }

    @After
    public void stopService() {
        // Both services are ended so nothing stays registered for later tests.
        controller.destroy();
        cache.onDestroy();
    }

    /**
     * Three tracks, one of each type: a bundled asset, a remote file and a live stream; the id
     * names the screen class the notification opens.
     */
    private static Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = "Audio356474/playlist";
        builder.id = PKG + "Audio356474";
        return builder.addTracks(new String[]{"chime.ogg", "http://localhost:8765/remote.mp3", "http://localhost:8765/live.mp3"},
                new String[]{"Chime", "Remote", "Radio"}, new String[]{"", "", ""},
                new String[]{"asset", "remote", "stream"}).build();
    }

    /**
     * Runs one command and idles the main looper, so its broadcasts are logged before the caller
     * asserts.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(PKG + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        TestSupport.idle();
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        service.setPlaylist(playlist());
        // With resuming off, the chime starts from 0.
        service.setResumeEnabled(false);
        send(service.getPlayAction(), 0);
        // Index 1 is the second broadcast received, right after the first state change.
        assertEquals(PKG + "broadcast.TRACK_CHANGED", broadcasts.get(1).getAction());
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("Chime", service.getNowPlayingText());
        // 3000 comes from the media info provider set up above.
        assertEquals(3000, service.getDuration());
        assertFalse(service.isStreaming());
        // Its notification opens the playing screen.
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(PKG + "Audio356474", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        // Pause toggles: the second one plays again.
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        send(service.getPauseAction(), 0);
        assertTrue(service.isPlaying());

        service.seekTo(1500);
        TestSupport.idle();
        assertEquals(1500, broadcasts.get(broadcasts.size() - 1).getIntExtra(PKG + "extra.SEEK_POSITION", 0));

        send(service.getNextAction(), 0);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Index 1 is the remote track, which counts as streaming.
        assertTrue(service.isStreaming());
        send(service.getPreviousAction(), 0);
        assertEquals("Chime", service.getCurrentItem().title);

        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Starts the 3 s remote track; idling for 4 s runs past its end.
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // With one-track repeat, the same index plays again.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Next from index 1 reaches the stream, which is the last track, so when it ends with
        // repeat off, playback stops.
        send(service.getNextAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The last track ended with repeat off.
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackResumesWhereItWasLeftUnlessTheClientAsksForTheStart() {
        service.setPlaylist(playlist());
        send(service.getPlayAction(), 0);
        // 1200 ms of the 3000 ms chime play before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        send(service.getPauseAction(), 0);
        // Leaving a track keeps its position under it alone; the next starts at its own.
        send(service.getNextAction(), 0);
        // The chime's position is stored in the cache under its URI.
        int left = cache.getItem("chime.ogg").progress;
        assertTrue(left >= 1200);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());
        assertEquals(0, cache.getItem("http://localhost:8765/remote.mp3").progress);

        send(service.getPreviousAction(), 0);
        // Going back resumes the chime at least where it was left.
        assertTrue(service.getCurrentPosition() >= left);

        service.setResumeEnabled(false);
        // Clears the service's pending resume position as well as turning resuming off.
        service.resumePosition = 0;
        send(service.getPlayAction(), 1);
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void aDownloadsAutoplayLoadsItsScreensPlaylistFirst() throws Exception {
        Playlist saved = playlist();
        // Saved under the name the load intent reads, so the playlist manager can find it.
        new Playlist.PlaylistLoader(saved).write(app, "Audio356474_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(PKG + "extra.TRACK_INDEX", 1);
        play.putExtra(PKG + "extra.PLAYLIST_ID", saved.id);
        play.putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Audio356474_PlaylistManager.getActionPrefix());
        play.putExtra(PKG + "extra.TITLE", "Remote");
        // The load request for the saved file, handed over as a PendingIntent along with the
        // playlist id and the manager prefix.
        play.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio356474_PlaylistManager.createLoadIntent(app, "Audio356474_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        TestSupport.idle();
        assertEquals("Remote", service.getNowPlayingText());
        // Before the load runs, only the title extra is shown, and playback waits in Preparing.
        assertEquals("[Preparing]", states.toString());

        // Running the started load fills in the playlist, and playback then begins at index 1.
        TestSupport.runStartedServices();
        assertTrue(service.isPlaying());
        assertTrue(service.getPlaylist().isIdentical(saved));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
