/*
 * Runs one MediaPlayer for the current playlist and keeps the notification and the listening
 * screens in step with it. Commands arrive as start intents. play releases any old player, picks a
 * source (asset, cached file or network) and calls prepareAsync; onPrepared then seeks and starts,
 * and onCompletion advances the playlist. Every state or text change goes out as a local
 * broadcast. Resume positions live in the bound AudioCacheService, so saveProgress runs before
 * each release. Playlists loaded on worker threads reach the running instance through the static
 * hooks, which post to the main thread.
 */
package com.mivorio.dev417767.app825811;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist: bundled assets, remote files (from the cache once downloaded) and
 * live streams. Screens bind it to read its state and start it with its actions; it answers with
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PKG = "com.mivorio.dev417767.app825811.";
    private static final String ACTION = PKG + "audio.action.";

    /**
     * The instance that runs now; the playlist hooks hand it new playlists.
     */
    private static AudioService running;

    /**
     * Where the next track starts, in ms, unless resuming takes it up where it was left. Both
     * apply to the next track only.
     */
    public int resumePosition;
    /**
     * play resets both one-shot values as soon as the index proves valid, even when it only
     * unpauses the current track.
     */
    private boolean resumeEnabled = true;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * The track the player holds. The playlist's index may already have moved on from it.
     */
    private AudioItem playingItem;
    /**
     * Set only in onPrepared and cleared by releasePlayer and onCompletion; position, duration,
     * seeking and saveProgress all check it, because the player has nothing to report before
     * preparing.
     */
    private boolean prepared;
    /**
     * True when the network uri was used as the source; isStreaming also requires prepared.
     */
    private boolean streaming;
    /**
     * Computed in play and applied once in onPrepared; 0 or less starts at the beginning.
     */
    private int startAt;
    private String nowPlayingText;
    /**
     * A download's autoplay waits here for its screen's playlist to load.
     */
    private String pendingPlaylistId;
    /**
     * The index play receives once the awaited playlist arrives through takeUp.
     */
    private int pendingIndex;
    /**
     * Listens for the awaited manager's failure broadcasts; waitForPlaylist replaces or removes
     * it.
     */
    private BroadcastReceiver managerReceiver;
    private LocalBroadcastManager broadcaster;
    /**
     * Null until the bind completes and after a disconnect; every use checks it, so playback then
     * runs without resuming or cached files.
     */
    private AudioCacheService cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects the cache service's binder to be a ServiceBinder like the one
            // onBind returns here.
            cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The static hooks hand playlists to whichever instance set this last; onDestroy clears it
        // only if it still points here.
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        // Notification channels exist only from Android O; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "audio_playback", getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Binding completes asynchronously, so cache is still null for any command handled before
        // the connection arrives.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Progress is saved before the release because saveProgress reads the player's position
        // and needs prepared still true.
        saveProgress();
        releasePlayer();
        unbindService(cacheConnection);
        // Ending the wait also unregisters the manager receiver.
        waitForPlaylist(null, null);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is tolerated: with no action no branch runs.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(PKG + "extra.TRACK_INDEX", 0);
            String id = intent.getStringExtra(PKG + "extra.PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(PKG + "extra.PLAYLIST_LOAD_INTENT");
            // Playback is deferred only when an id and a load intent are both given and the held
            // playlist has a different id; otherwise the index plays in the held playlist.
            if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
                // Started by a download's autoplay: its screen's playlist is loaded first.
                pendingIndex = index;
                String title = intent.getStringExtra(PKG + "extra.TITLE");
                // While the playlist loads, the notification and screens show the title passed
                // along with the request.
                setNowPlayingText(title != null ? title : getString(R.string.no_track));
                setState(PlaybackState.Preparing);
                waitForPlaylist(id, intent.getStringExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX"));
                try {
                    // Sending the load intent starts the load; the playlist comes back later
                    // through onPlaylistLoaded and takeUp.
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    fail(getString(R.string.error_no_playlist));
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause toggles between Playing and Paused; in Preparing or Stopped it does nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                // Saving at pause stores the position even if playback never continues.
                saveProgress();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && getPreviousAction().equals(action)) {
            // previous is not checked; whatever index it leaves is played, and an invalid one ends
            // in fail.
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (playlist != null && getNextAction().equals(action)) {
            // When a manual next cannot advance, the current playback is left as it is.
            if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // After being killed, the service is not restarted until a new command arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    /**
     * Pauses while playing, resumes while paused.
     */
    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With resuming on, the next track started continues where it was last left; with it off it
     * starts at resumePosition. A paused current track always continues.
     */
    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the defaults are sequential order and no repeat.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A track is loaded and ready to play, pause or seek.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The track plays from the network, not from the device.
     */
    public boolean isStreaming() {
        return prepared && streaming;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * In ms; -1 while unknown.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(PKG + "extra.SEEK_POSITION", ms);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void play(int index) {
        // No playlist or a bad index stops playback and broadcasts an error instead of throwing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        // The one-shot settings are copied into locals and reset, so they apply to this call only.
        boolean resume = resumeEnabled;
        int position = resumePosition;
        resumeEnabled = true;
        resumePosition = 0;
        // Asking again for the paused track resumes the existing player without preparing or
        // seeking; resumePosition is ignored then.
        if (state == PlaybackState.Paused && playlist.getItem(index).isSameAs(playingItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old track's position is stored before its player is released.
        saveProgress();
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playingItem = playlist.getItem(index);
        // Example: resuming on, saved progress 42000 ms and resumePosition 0 give startAt 42000;
        // resuming off gives resumePosition. Live streams never use the saved progress.
        startAt = resume && cache != null && !item.type.isLiveStream() ? Math.max(cache.getItem(item.uri).progress, position) : position;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With a folder set, uri "b.mp3" under folder "a" opens "a/b.mp3"; the descriptor
                // is closed once setDataSource has been called.
                try (AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            } else if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
                player.setDataSource(cache.getPath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Text and TRACK_CHANGED go out before Preparing, so the notification that setState
            // builds already shows the new title.
            setNowPlayingText(item.title);
            broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(getString(R.string.unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek comes before start, so playback begins at the saved point.
        if (startAt > 0) {
            mp.seekTo(startAt);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (cache != null) {
            // A finished track's saved position returns to 0, so it starts from the beginning next
            // time.
            cache.setProgress(playingItem.uri, 0);
        }
        prepared = false;
        // The playlist decides whether to move on; false ends playback through stop.
        if (playlist.next(Playlist.AdvanceReason.TRACK_END)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        fail(getString(R.string.unable_to_play, item != null ? item.title : ""));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void stop() {
        saveProgress();
        releasePlayer();
        waitForPlaylist(null, null);
        setNowPlayingText(getString(R.string.no_track));
        setState(PlaybackState.Stopped);
    }

    /**
     * Unlike stop, fail keeps the now-playing text and saves no progress, and it adds an ERROR
     * broadcast carrying the message.
     */
    private void fail(String message) {
        releasePlayer();
        waitForPlaylist(null, null);
        setState(PlaybackState.Stopped);
        Intent intent = broadcast("ERROR");
        intent.putExtra(PKG + "extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Keeps where a track was left, so it can resume there.
     */
    private void saveProgress() {
        // A live stream has no position to keep, and an unprepared player has none to read.
        if (prepared && cache != null && !playingItem.type.isLiveStream()) {
            cache.setProgress(playingItem.uri, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there is no player, keeping getDuration and
        // getCurrentPosition at -1.
        prepared = false;
    }

    private Intent broadcast(String name) {
        // Actions are the package prefix plus "broadcast." and the name; receivers must also match
        // CATEGORY_DEFAULT.
        Intent intent = new Intent(PKG + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PKG + "extra.NOW_PLAYING_TEXT", text);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts the new state and keeps the notification, which opens the playing screen, while
     * a track is loaded.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PKG + "extra.STATE", newState.name());
        // This service always sends PLAYER_TYPE 0.
        intent.putExtra(PKG + "extra.PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);
        // Stopped removes the notification; every other state rebuilds it with the current text
        // and a play or pause icon.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playback")
                    .setSmallIcon(newState == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                    .setContentTitle(nowPlayingText)
                    .setOngoing(true);
            if (playlist != null && playlist.id != null) {
                // The playlist id is used as an activity class name, so tapping the notification
                // opens that screen, flagged as coming from the notification.
                Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
                // FLAG_IMMUTABLE is added only from Android M, where it exists;
                // FLAG_UPDATE_CURRENT puts fresh extras into the existing PendingIntent.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
            }
            Notification notification = builder.build();
            startForeground(R.id.audio_playback_notification, notification);
        }
    }

    /**
     * Waits for the playlist with this id from the manager with this prefix; the manager's
     * failure ends the wait with an error. Null ids end any wait.
     */
    private void waitForPlaylist(String id, String managerPrefix) {
        // The id is kept even without a prefix; only the failure receiver needs the prefix.
        pendingPlaylistId = id;
        // Any earlier receiver is removed first, so at most one listens at a time.
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        if (id != null && managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Either manager broadcast ends the wait with the no-playlist error.
                    fail(getString(R.string.error_no_playlist));
                }
            };
            broadcaster.registerReceiver(managerReceiver, filter);
        }
    }

    /**
     * Takes a new instance of the playlist being played, keeping its current track, or plays
     * the playlist a download's autoplay waits for.
     */
    private void takeUp(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        // An awaited playlist is adopted and played at the index saved with the request.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            waitForPlaylist(null, null);
            playlist = newPlaylist;
            play(pendingIndex);
        } else if (playlist != null && newPlaylist != playlist && playlist.matches(newPlaylist)) {
            AudioItem current = playlist.getCurrentItem();
            if (current != null) {
                newPlaylist.setCurrentIndex(newPlaylist.indexOfUri(current.uri));
            }
            // The player state moves across, so the new instance carries on from the old one.
            newPlaylist.playerState = playlist.playerState;
            playlist = newPlaylist;
        }
    }

    /**
     * The PlaylistManagers call these on their worker threads; the work runs on the main thread.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posting to the main looper keeps every player and state change on one thread; a playlist
        // that arrives after destroy is dropped because running is null.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null) {
                    running.takeUp(playlist);
                }
            }
        });
    }

    static void onPlaylistExpanded(Playlist playlist) {
        // Expanded playlists take the same path as loaded ones.
        onPlaylistLoaded(playlist);
    }
}
