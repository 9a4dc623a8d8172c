/*
 * Loads, expands and saves playlists on IntentService's worker thread, one queued intent at a
 * time, and reports each result as a local broadcast. Every step records a PlaylistStatus both in
 * a volatile field and in shared preferences, so the static getStatus, isLoading, isExpanding and
 * isSaving can read it from any component. The result of a load or expand is held in a static
 * field that outlives the service instance, and AudioService is told of each new playlist. A
 * cancel request arrives through onStartCommand on the main thread while onHandleIntent may still
 * be working. It sets a flag and cancels the current loader or builder, and the handler checks
 * these once its work returns.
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

public class Audio356468_PlaylistManager extends IntentService {
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread; setStatus also persists it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so a playlist set by LOAD, EXPAND or setCurrentPlaylist stays available to later
	 * intents and other callers. EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The latest loader and builder are kept so that cancellation and onDestroy can stop them from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Only ever set to true, so once cancelled, this instance treats every later load or expand as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	private static final String PREFS_FILE = "com.mivorio.dev417767.app825811.Audio356468.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev417767.app825811.Audio356468.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev417767.app825811.Audio356468.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev417767.app825811.Audio356468.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev417767.app825811.Audio356468.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev417767.app825811.Audio356468.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev417767.app825811.Audio356468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev417767.app825811.Audio356468.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev417767.app825811.Audio356468.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev417767.app825811.Audio356468.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev417767.app825811.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev417767.app825811.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev417767.app825811.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev417767.app825811.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev417767.app825811.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev417767.app825811.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev417767.app825811.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev417767.app825811.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Every ACTION_ and BROADCAST_ string starts with this prefix, but the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return PREFS_FILE + ".";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio356468_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN if setStatus has never written a value. The stored string is always a
	 * constant name written by setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving, because an expand can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio356468_PlaylistManager() {
		super("Audio356468_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is left alone so the file write can finish. In
		// other states, a loader that is reading or writing is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isReading() || loader.isWriting()) {
					loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel may come from the flag, from the loader, or from a builder left by
					// an earlier expand in this instance.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful,
								// uncancelled load.
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_FILENAME, filename);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(localIntent);
							}
						} else {
							// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(localIntent);
						}
					} else {
						// This overwrites whatever status loadPlaylist left behind, for example
						// LOADING when the read was cancelled without failing.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is rejected before any read is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistFrom = currentPlaylist;
				if (playlistFrom != null) {
					final String playlistId = playlistFrom.id;
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);  
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);  
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. With the flag set, savePlaylist then
					// rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (!cancelled) {
						if (playlistFrom != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new playlist keeps the current playlist's id, name,
								// description, source, image and options. Its tracks come from
								// four parallel string arrays named by resource ids in the extras.
								builder = new Playlist.PlaylistBuilder(playlistFrom.id, playlistFrom.name);
								if (builder != null) {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId); 
									String[] trackTypes = resources.getStringArray(trackTypesId);
									builder.description = playlistFrom.description;
									builder.sourceUri = playlistFrom.sourceUri;
									builder.imageUrl = playlistFrom.imageUrl;
									builder.options = playlistFrom.options;
									playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistFrom.id);
						return;
					}
					// This is checked after build because a CANCEL can arrive while tracks are
					// being added.
					if (builder == null || !builder.isCancelled()) {
						if (playlist != null) {
							// The order is: status EXPANDED, then AudioService, then the
							// broadcast, then an optional save that moves the status on to SAVING
							// and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, which replaces the one
							// it plays.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(localIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// This saves whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist,filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	/**
	 * Returns early only after a successful write and the SAVED broadcast. Rejected input or an
	 * IOException falls through to ERROR_SAVING and an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy can tell a write is in progress and leave it
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(localIntent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				// commit writes to storage before returning, which here blocks only the worker
				// thread.
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so read time is not counted in the age.
				// Example: saved at 1000, now 5000, max one day gives an age of 4000, so the
				// playlist is FRESH.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.timestamp;
					// A timestamp later than now gives a negative age, which counts as STALE
					// unless the check is turned off by a max age of 0 or less.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastError(final String filename, final String playlistId) {
		// The current status name is always sent. The filename and playlist id are added only when
		// they are non-null.
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(localIntent);			
	}

}
