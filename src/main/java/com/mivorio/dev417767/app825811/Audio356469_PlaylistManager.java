/*
 * Runs playlist jobs on a background queue: it loads a playlist from a file, builds an expanded
 * copy from string-array resources, saves one to a file, and cancels work in progress. Each job
 * moves a status through PlaylistStatus values, saved to SharedPreferences so other components can
 * read it with getStatus and the is* helpers, and reports its result as a local broadcast. The
 * loaded or expanded playlist is kept in a static field that the next EXPAND or SAVE reads. A
 * CANCEL is seen in onStartCommand on the main thread, which flags the running tasks; the worker
 * checks those flags after each long step.
 */
package com.mivorio.dev417767.app825811;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio356469_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives a single service instance and is reachable through getCurrentPlaylist
   * and setCurrentPlaylist; EXPAND and SAVE both start from it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy read it and set its mode on the main thread
   * while onHandleIntent uses it on the worker thread. It holds the reader during a load and the
   * writer during a save.
   */
  private volatile Playlist.PlaylistLoader playlistTask;
  private volatile Playlist.PlaylistBuilder expandTask;
  private volatile boolean cancelled;
  /**
   * Copy of the last status written by setStatus; broadcastError and the not-loaded broadcast send
   * its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;

  public Audio356469_PlaylistManager()
  {
    super("Audio356469_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String fileName) {
    // The action string must match the LOAD branch in onHandleIntent exactly.
    Intent intent = new Intent("com.mivorio.dev417767.app825811.Audio356469.PlaylistManager.action.LOAD", null, context, Audio356469_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", fileName);
    // A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
    // is accepted.
    intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null on failure, cancellation or staleness, setting the matching status in each case
   * except cancellation. A fresh playlist is also passed to AudioService here, before
   * onHandleIntent broadcasts it.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    this.playlistTask = new Playlist.PlaylistLoader();
    if (this.playlistTask != null)
      try {
        long now = System.currentTimeMillis();
        this.playlistTask.read(this, fileName);
        // A failed read stores ERROR_LOADING. A cancelled one returns without a status, and the
        // caller stores CANCELLED_LOADING.
        if (this.playlistTask.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.playlistTask.isCancelled()) || (this.playlistTask.hasFailed()))
          return null;
        // Example: maxAge is DAY_IN_MILLIS (86,400,000) and the file's timestamp is 90,000,000 ms
        // before now, so age is above the limit and the result is STALE. A timestamp in the future
        // gives a negative age, which is also treated as STALE.
        long age = now - this.playlistTask.timestamp;
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.playlistTask.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev417767.app825811.Audio356469.PlaylistManager", Context.MODE_PRIVATE);
    // Values are stored only by setStatus using name(), so valueOf gets back a valid constant.
    // With no stored key the result stays UNKNOWN.
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", 
        PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  public static String getActionPrefix() {
    return "com.mivorio.dev417767.app825811.Audio356469.PlaylistManager.";
  }

static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Needs a non-null playlist and a non-empty file name. Otherwise, or if the write throws, it
   * falls through to ERROR_SAVING and an error broadcast. The writer is kept in playlistTask so a
   * CANCEL can flag it.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
      setStatus(PlaylistStatus.SAVING);
      this.playlistTask = new Playlist.PlaylistLoader(playlist);
      if (this.playlistTask == null) {
        return;
      }
      try {
        this.playlistTask.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev417767.app825811.Audio356469.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit() writes synchronously on the calling thread, so when this returns, getStatus in any
   * component already sees the new value.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev417767.app825811.Audio356469.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev417767.app825811.Audio356469.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the status field, so callers must call setStatus before this.
    intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    // EXPANDING counts as loading here as well.
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  public void onCreate() {
    super.onCreate();
    // Must be set before any broadcast. onCreate runs before the first onHandleIntent.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // A save in progress is left to finish when the service is destroyed. Reads and writes in any
    // other state are marked cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.playlistTask != null) && ((this.playlistTask.isReading()) || (this.playlistTask.isWriting()))) {
        this.playlistTask.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
      }
    }
    if ((this.expandTask != null) && ((this.expandTask.isPending()) || (this.expandTask.isRunning()))) {
      this.expandTask.cancel();
    }
    super.onDestroy();
  }

  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dev417767.app825811.Audio356469.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME");
        // With no extra present, playlists older than one day are rejected. createLoadIntent
        // always passes 0 instead.
        long maxAge = intent.getLongExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // Checks the service-wide flag and both task fields, because a CANCEL can reach either
        // task through onStartCommand.
        if ((this.cancelled) || ((this.playlistTask != null) && (this.playlistTask.isCancelled())) || ((this.expandTask != null) && (this.expandTask.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
        if (playlist == null) {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.mivorio.dev417767.app825811.Audio356469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", fileName);
          this.broadcaster.sendBroadcast(notLoadedIntent);
          return;
        }
        if (playlist != null) {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.mivorio.dev417767.app825811.Audio356469.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Set before the broadcast, so receivers that call getCurrentPlaylist get the new
          // playlist.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcaster.sendBroadcast(loadedIntent);
        }
      } else if ("com.mivorio.dev417767.app825811.Audio356469.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion always starts from the playlist left by the last load or expand; with none, it
        // fails at once.
        Playlist source = currentPlaylist;
        if (source == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = source.id;
        // Each id defaults to 0 when the extra is missing.
        int filesResId = intent.getIntExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME");
        boolean saveAfter = false;
        // A null file name passes this test; savePlaylist then rejects it and reports ERROR_SAVING
        // after the expand has already succeeded.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfter = true;
        Playlist expanded;
        // Checked before reading the resources, so a CANCEL that arrived during an earlier job
        // stops this one before any work.
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          expanded = null;
          return;
        } else {
          if (source == null) {
            expanded = null;
          } else {
            Resources resources = getResources();
            if (resources == null) {
              expanded = null;
            } else {
              // The builder takes the source's id and name, and its metadata fields are copied
              // below. Only the tracks come from the four resource arrays, passed to addTracks in
              // the order files, titles, descriptions, track types.
              this.expandTask = new Playlist.PlaylistBuilder(source.id, source.name);
              if (this.expandTask != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expandTask.description = source.description;
                this.expandTask.imageUrl = source.imageUrl;
                this.expandTask.author = source.author;
                this.expandTask.category = source.category;
                expanded = this.expandTask.addTracks(files, titles, descriptions, trackTypes).build();
              } else {
                expanded = null;
              }
            }
          }
        }if ((this.expandTask != null) && (this.expandTask.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // AudioService is told before currentPlaylist is replaced and PLAYLIST_EXPANDED is
        // broadcast.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null) {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.mivorio.dev417767.app825811.Audio356469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcaster.sendBroadcast(expandedIntent);
        }
        // The save runs on the same worker call, so the status moves on from EXPANDED to SAVING
        // and then to SAVED or ERROR_SAVING.
        if (saveAfter) {
          savePlaylist(expanded, fileName);
        }
      } else if ("com.mivorio.dev417767.app825811.Audio356469.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME"));
      } else if ("com.mivorio.dev417767.app825811.Audio356469.PlaylistManager.action.CANCEL".equals(action)) {
        // The cancel itself is handled in onStartCommand; when this queued intent arrives there is
        // nothing left to do.
        return;
      }
    }
  }

  /**
   * Runs on the main thread, so it can flag a job the worker thread is still running; the volatile
   * fields make those flags visible there. The intent is still passed to super, which queues it
   * for onHandleIntent.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) && ("com.mivorio.dev417767.app825811.Audio356469.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.playlistTask != null)
        this.playlistTask.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
      if (this.expandTask != null)
        this.expandTask.cancel();
      // Stops the service, so onDestroy runs and cancels any task that is still active.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
