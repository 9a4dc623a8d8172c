/*
 * Runs playlist loading, expansion and saving as queued work on an IntentService worker thread,
 * persisting each step's status in SharedPreferences and reporting outcomes as local broadcasts.
 * The static currentPlaylist links the three jobs: a load fills it, an expansion reads it and
 * replaces it with a larger one, and a save writes it out. Cancel requests are intercepted in
 * onStartCommand, which runs on the main thread while the worker may be busy, and reach the
 * running job through the volatile loader, expander and cancelled fields. The static status
 * queries read the stored preference, so other components can check progress without reaching this
 * instance.
 */
package com.mivorio.dev417767.app825811;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio356474_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;

    public Audio356474_PlaylistManager() {
        super("Audio356474_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, because that check requires
     * maxAgeMS > 0, so a file with any timestamp is accepted.
     */
    static Intent createLoadIntent(Context context,
                                   String sourceFile) {
        Intent theIntent = new Intent(ACTION_LOAD, null, context,
                Audio356474_PlaylistManager.class);
        theIntent.putExtra(EXTRA_FILENAME, sourceFile);
        theIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return theIntent;
    }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus call even from another
     * component's context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus theStatus = getStatus(context);
        return theStatus == PlaylistStatus.LOADING ||
               theStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus theStatus = getStatus(context);
        return theStatus == PlaylistStatus.SAVING ||
               theStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preference key is absent. The stored text is passed to valueOf,
     * which throws IllegalArgumentException for a name that is not a PlaylistStatus constant;
     * setStatus stores status.name(), so its values round-trip.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences thePreferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (thePreferences != null) {
            if (thePreferences.contains(PREFS_STATUS)) {
                result = PlaylistStatus.valueOf(thePreferences.getString(
                        PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Sets the current playlist.
     * @param playlist The playlist to set as current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets the current status and stores it in the preferences.
     * @param status The status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preference so that broadcastError, which reads this.status,
        // reports the new value. commit() writes synchronously, so a getStatus call made
        // afterwards sees it.
        this.status = status;
        SharedPreferences thePreferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (thePreferences != null) {
            SharedPreferences.Editor theEditor = thePreferences.edit();
            if (theEditor != null) {
                theEditor.putString(PREFS_STATUS, status.name());
                theEditor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev417767.app825811.Audio356474.PlaylistManager.";
    }

    private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /*package*/ final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String PLAYLIST_SAVED_ACTION =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_LOADED_ACTION =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_ACTION =
        getActionPrefix() + "broadcast.ERROR";
    public static final String EXTRA_FILENAME =
        "com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev417767.app825811.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev417767.app825811.PlaylistManager.extra.PLAYLIST_ID";
    /*package*/ final static String EXTRA_FILES_RES_ID =
        "com.mivorio.dev417767.app825811.PlaylistManager.extra.FILES_RES_ID";
    /*package*/ final static String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev417767.app825811.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /*package*/ final static String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev417767.app825811.PlaylistManager.extra.TITLES_RES_ID";
    /*package*/ final static String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev417767.app825811.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /*package*/ final static String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev417767.app825811.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
        "com.mivorio.dev417767.app825811.PlaylistManager.extra.STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    private static final String PREFS_NAME =
            "com.mivorio.dev417767.app825811.Audio356474.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-flight write is left to finish when the status is SAVING; otherwise an active
        // loader is marked cancelled. A pending or running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent == null || null == (action = intent.getAction())) {
            return;
        }
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before any validation, so isLoadingOrExpanding reports true while
            // the file is read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // A null filename is omitted from the error broadcast, while an empty one is still
                // attached.
                broadcastError(filename, null);
                return;
            }
            Playlist thePlaylist =
                loadPlaylist(filename, maxAgeMS);
            // Cancellation can come from the cancelled flag, the loader, or an expander left from
            // an earlier expansion; any of them turns the result into CANCELLED_LOADING, even if a
            // playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                Intent theResult;
                if (thePlaylist != null) {
                    if (thePlaylist != null) {
                        theResult = new Intent();
                        theResult.setAction(PLAYLIST_LOADED_ACTION);
                        theResult.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = thePlaylist;
                        theResult.putExtra(EXTRA_FILENAME, filename);
                        theResult.putExtra(EXTRA_PLAYLIST_ID,
                            thePlaylist.id);
                        broadcaster.sendBroadcast(theResult);
                    }
                } else {
                    // Reached when loadPlaylist returned null without cancellation, and the
                    // broadcast carries whatever status it left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    theResult = new Intent();
                    theResult.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    theResult.addCategory(Intent.CATEGORY_DEFAULT);
                    theResult.putExtra(EXTRA_STATUS, status.name());
                    theResult.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(theResult);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on the playlist left in currentPlaylist by an earlier load or by
            // setCurrentPlaylist, and fails with ERROR_EXPANDING when none is present.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Set up the playlist id first in case we need to broadcast an error
            String id = oldPlaylist.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check, so a save can still be requested; savePlaylist
            // then rejects it and reports ERROR_SAVING.
            boolean saveAfterExpanding =
                !"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                false);
            Playlist thePlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else {
                Resources res;
                // The builder is stored in the volatile field before the tracks are added, so a
                // cancel arriving on the main thread during addTracks can reach it. The new
                // playlist keeps the old id, name and metadata, while its tracks come from the
                // four string-array resources.
                if ((res = getResources()) != null &&
                    (expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name)) != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    Playlist.PlaylistBuilder theExpander = expander;
                    theExpander.description = oldPlaylist.description;
                    theExpander.author = oldPlaylist.author;
                    theExpander.imageUrl = oldPlaylist.imageUrl;
                    theExpander.category = oldPlaylist.category;
                    thePlaylist = theExpander.addTracks(files, titles,
                                        descriptions, trackTypes)
                                    .build();
                }
            }
            // A cancel that lands while build runs is detected here, and the broadcast carries the
            // old playlist id captured earlier.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            } else {
                if (thePlaylist != null) {
                    // AudioService receives the new playlist before currentPlaylist is replaced
                    // and before listeners are told.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which replaces the one it plays.
                    AudioService.onPlaylistExpanded(thePlaylist);
                    // Update the current playlist
                    if (thePlaylist != null) {
                        Intent theResult = new Intent();
                        theResult.setAction(PLAYLIST_EXPANDED_ACTION);
                        theResult.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = thePlaylist;
                        theResult.putExtra(EXTRA_PLAYLIST_ID,
                            thePlaylist.id);
                        broadcaster.sendBroadcast(theResult);
                    }
                    // The save runs after the expansion broadcast, so listeners see
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(thePlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // currentPlaylist may be null here, which savePlaylist turns into ERROR_SAVING.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String theAction = intent.getAction();
            if (ACTION_CANCEL.equals(theAction)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename,
                                  long maxAgeMS) {
        Playlist result = null;
        // A fresh loader per call is stored in the field so that onStartCommand and onDestroy can
        // cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the file, so the age is measured from the moment
                // reading starts.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // For example, with the default max age of 86,400,000 ms, a timestamp written
                    // 25 hours earlier gives an age of 90,000,000 ms, so the result is STALE and
                    // null is returned. A timestamp in the future gives a negative age, which is
                    // also treated as stale.
                    if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh load notifies AudioService; a stale or failed one leaves it
                        // untouched.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. A rejected argument or an IOException
     * from write leaves result false, which ends in ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean result = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees this writer, and it spares the
            // writer only while the status is still SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    result = true;
                    // Broadcast finished saving
                    setStatus(PlaylistStatus.SAVED);
                    Intent theResult = new Intent();
                    theResult.setAction(PLAYLIST_SAVED_ACTION);
                    theResult.addCategory(Intent.CATEGORY_DEFAULT);
                    theResult.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(theResult);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!result) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename,
                                String playlistId) {
        // Every error broadcast carries the status name, so receivers can tell failure from
        // cancellation. The filename and playlist id are added only when non-null.
        Intent theResult = new Intent();
        theResult.setAction(ERROR_ACTION);
        theResult.addCategory(Intent.CATEGORY_DEFAULT);
        theResult.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            theResult.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            theResult.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(theResult);
    }

    /**
     * Static, so the value outlives each service instance and is shared by every caller in the
     * process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
