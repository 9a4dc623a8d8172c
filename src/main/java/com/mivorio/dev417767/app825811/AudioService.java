package com.mivorio.dev417767.app825811;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * The instance that runs now; the playlist hooks hand it new playlists.
     */
    private static AudioService running;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the new instance of the playlist being played, keeping its current track.
     */
    private void takeUp(Playlist newPlaylist) {
        if (playlist == null || newPlaylist == null || newPlaylist == playlist || !playlist.matches(newPlaylist)) {
            return;
        }
        AudioItem current = playlist.getCurrentItem();
        if (current != null) {
            newPlaylist.setCurrentIndex(newPlaylist.indexOfUri(current.uri));
        }
        newPlaylist.playerState = playlist.playerState;
        playlist = newPlaylist;
    }

    /**
     * The PlaylistManagers call these on their worker threads; the work runs on the main thread.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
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
        onPlaylistLoaded(playlist);
    }
}
