package com.mivorio.dev417767.app825811;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helps loading playlists asynchronously in the background,
 * as well as expanding and saving them.
 */
public class Audio356473_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives any one service instance and can be read through the static
	 * getters; it is replaced only by setCurrentPlaylist.
	 */
	private static Playlist sharedPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the worker thread in onHandleIntent and read in onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent while onHandleIntent may still be running on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	public Audio356473_PlaylistManager() {
		super("Audio356473_PlaylistManager");
	}
	
	/**
	 * Creates an intent to load a playlist.
	 * 
	 * @param context
	 *            the context in which the intent will be used
	 * @param filename
	 *            the name of the file from which the playlist should be loaded
	 * 
	 * @return an intent to start loading a playlist in the background
	 */
	static Intent createLoadIntent(Context context, String filename) {		
		Intent intent = new Intent("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.action.LOAD", null, context, 
				Audio356473_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", filename);	
		// A max age of 0 disables the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to a 24-hour limit.
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from the specified file.
	 * 
	 * @param filename
	 *            the name of the file to load the playlist from
	 * @param maxAgeMillis
	 *            the maximum amount of time past since last modification for the file to be 
	 *            considered up-to-date
	 * @return the loaded playlist, or null if the operation failed
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Get current time
				long timeNowMillis = System.currentTimeMillis();
					
				loader.read(this, filename);
				// If the loader reports cancelled or failed here, null is returned. A failure
				// records ERROR_LOADING; a cancel leaves the status to the caller.
				if (!loader.isCancelled() && !loader.hasFailed()) {					
					// Check max age
					long age = timeNowMillis - loader.timestamp;
					
					// The check applies only when maxAgeMillis > 0. A negative age, meaning the
					// file is dated in the future, also counts as stale. Example: with a limit of
					// 86,400,000 ms, a file modified 25 h ago has an age of 90,000,000 and yields
					// STALE.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						// Record loading status
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
					
					playlist = loader.toPlaylist(this);

					// Record loading status
					updateStatus(PlaylistStatus.FRESH);
					
					// Store as last playlist loaded
					AudioService.onPlaylistLoaded(playlist);
					
					return playlist;
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Record missing file
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();				
				
				// Record loading error
				updateStatus(PlaylistStatus.ERROR_LOADING);										
			}				
		}
		
		return playlist;
	}
	
	/**
	 * Returns prefix for Intent actions.
	 * 
	 * @return the prefix to use for creating Intent actions
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.";
	}
		
	/**
	 * Returns the status of the last playlist operation.
	 * 
	 * @param context
	 *            the context to use for reading the status
	 * @return the status of the last playlist operation
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev417767.app825811.Audio356473.PlaylistManager", Context.MODE_PRIVATE);
		
		// Load values of recorded preferences
		if (prefs != null) {
			// Read previously recorded status
			if (prefs.contains("STATUS")) {						
				String statusString = prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws on any name that is not an enum constant, so renaming a constant
				// breaks reading a status stored under the old name.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return status;
	}
	
	/**
	 * Saves current playlist to the specified file.
	 * 
	 * @param playlist
	 *            the playlist to save
	 * @param filename
	 *            the name of the file to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Check playlist and filename 
		if ((playlist == null) || 
			(filename == null) || ("".equals(filename))) {
			
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Record saving status
		updateStatus(PlaylistStatus.SAVING);
		
		// Reuses the loader field, which onDestroy leaves alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
							
		try {
			loader.write(this, filename);
			
			// Record saving status
			updateStatus(PlaylistStatus.SAVED);
			
			// Notify of saving result
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT); 			
			intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", filename);		
			broadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Record saving error
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);	
	}

	/**
	 * Updates the status of the last operation.
	 * 
	 * @param status
	 *            the new status to set for the last operation
	 */
	private void updateStatus(PlaylistStatus status) {
		// The in-memory copy is included in ERROR and NOT_LOADED broadcasts. The persisted copy
		// lets other components query the status through readStatus.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev417767.app825811.Audio356473.PlaylistManager", Context.MODE_PRIVATE);
		
		// Load values of recorded preferences
		if (prefs != null) {
			// Store new status
			SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null) {
				prefEdit.putString("STATUS", status.name());					
				// commit is synchronous, so the status is stored before any broadcast that
				// follows.
				prefEdit.commit();
			}
		}
	}
	
	/** 
	 * Broadcasts an operation error.
	 * 
	 * @param filename
	 *            the file to which the error refers to (if any)
	 * @param playlistId
	 *            the ID of the playlist to which the error refers to (if any)
	 */
	private void broadcastError(String filename, String playlistId) {
		// Notify of error result
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.STATUS", 
				status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", 
					filename);		
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);		
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns the current playlist.
	 * 
	 * @return the last/current playlist, if explicitly set
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Checks whether the asynchronous service is expanding a playlist.
	 * 
	 * @param context
	 *            the context to use for checking the status of the expansion
	 * @return true if a playlist is being expanded, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks whether the asynchronous service is loading a playlist.
	 * 
	 * @param context
	 *            the context to use for checking the status of the loading
	 * @return true if a playlist is being loaded, false otherwise
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Checks whether the asynchronous service is saving a playlist.
	 * 
	 * @param context
	 *            the context to use for checking the status of the saving
	 * @return true if a playlist is being saved, false otherwise
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *            the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();

		// Save broadcast manager for later use
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread, before the intent is queued. Otherwise the cancel
            // would wait behind the running job. The queued CANCEL intent matches no branch in
            // onHandleIntent and does nothing there.
            if ("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.action.CANCEL".equals(action)) {    			
            	// Record cancellation
        		cancelled = true;
        		
        		// Cancel loading
				if (loader != null) {
	    			loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
				
	    		// Cancel expansion
				if (expander != null) {	
					expander.cancel();
				}
				
				// Stop self
				stopSelf();
	        }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	public void onDestroy() {
	   	// Stop loading if no saving
		if ((status != PlaylistStatus.SAVING) && 
			(loader != null) && 
    		(loader.isReading() || loader.isWriting())) {
    	
    		// Cancel loading
			loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
		}
		
   	// Stop expansion
		if ((expander != null) && 
			(expander.isRunning() || expander.isPending())) {
	    	
    		// Cancel expansion
			expander.cancel();	
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
        final String action = intent.getAction();

        if ("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.action.LOAD".equals(action)) {			
			// Update status
			updateStatus(PlaylistStatus.LOADING);

			// Load playlist
			final String filename = intent.getStringExtra(
					"com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME");
			// If the extra is absent, the default is one day.
			final long maxAgeMillis = intent.getLongExtra(
					"com.mivorio.dev417767.app825811.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);

			if ((filename == null) || ("".equals(filename))) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Cancellation is checked after loading and takes precedence: a playlist that loaded
			// successfully is discarded and reported as CANCELLED_LOADING.
			if (cancelled ||
				((loader != null) && (loader.isCancelled())) ||
				((expander != null) && (expander.isCancelled()))) {
				
				// Record cancellation
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist == null) {
				// Notify of loading result
				Intent notLoadedIntent = new Intent();
				// The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND or
				// ERROR_LOADING.
				notLoadedIntent.setAction("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT); 
				notLoadedIntent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.STATUS", 
						status.name());
				notLoadedIntent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", 
						filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
				
				return;
			}
			
			if (playlist != null) {
				// Store as current playlist
				setCurrentPlaylist(playlist);
			}
			
			// Notify of loading result
			Intent loadedIntent = new Intent();
			loadedIntent.setAction("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.broadcast.PLAYLIST_LOADED");
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT); 
			loadedIntent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", 
					filename);
			loadedIntent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.PLAYLIST_ID", 
					playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);

			return;
		} else if ("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.action.EXPAND".equals(action)) {			
			// Update status
			updateStatus(PlaylistStatus.EXPANDING);
			
			// Expand playlist
			Playlist currentPlaylist = sharedPlaylist;
			if (currentPlaylist == null) {			
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Captured now because sharedPlaylist is replaced by the expanded playlist further
			// down.
			final String playlistId = currentPlaylist.id;
			
			// All four resource IDs must be supplied. The default of 0 makes getStringArray throw
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(
					"com.mivorio.dev417767.app825811.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.mivorio.dev417767.app825811.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.mivorio.dev417767.app825811.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int tracksResId = intent.getIntExtra(
					"com.mivorio.dev417767.app825811.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra(
					"com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding = false;
			// A null filename passes this test. If saving is then requested, savePlaylist records
			// ERROR_SAVING.
			if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
						"com.mivorio.dev417767.app825811.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
						false);				
			}

			Playlist playlist = null;

			// Check cancellation or resources
			Resources resources = null;			
			// The cancelled flag is checked only once, before expansion begins. Cancelling later
			// is caught through expander.isCancelled below.
			if (cancelled) {
				// Record cancellation
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if ((currentPlaylist != null) && 
				((resources = getResources()) != null)) {
			
				expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
				if (expander != null) {
					String[] filesArray = resources.getStringArray(filesResId);
					String[] titlesArray = resources.getStringArray(titlesResId);				
					String[] descriptionsArray = resources.getStringArray(descriptionsResId);
					String[] tracksArray = resources.getStringArray(tracksResId);	
					
					// Expand current playlist				
					expander.author = currentPlaylist.author;
					expander.category = currentPlaylist.category;
					expander.album = currentPlaylist.album;
					expander.imageUrl = currentPlaylist.imageUrl;
					playlist = expander
						.addTracks(filesArray, titlesArray, descriptionsArray, tracksArray)
							.build();	
				}
			}

			if ((expander != null) && (expander.isCancelled())) {
				// Record cancellation
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist != null) {					
				// Update status
				updateStatus(PlaylistStatus.EXPANDED);

				// Store expanded playlist
				AudioService.onPlaylistExpanded(playlist);
			}
			
			if (playlist != null) {					
				Intent expandedIntent = new Intent();
				expandedIntent.setAction("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT); 
				
				// Store as current playlist
				setCurrentPlaylist(playlist);
				
				expandedIntent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.PLAYLIST_ID", 
						playlist.id);
				broadcastManager.sendBroadcast(expandedIntent);
			}
			
			// When saving follows, the final status is the save result (SAVED or ERROR_SAVING)
			// rather than EXPANDED.
			if (saveAfterExpanding && 
				(playlist != null)) {
				// Save playlist
				savePlaylist(playlist, filename);	
				return;
			} else if (playlist == null) {			
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);				
			}		
		} else if ("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.action.SAVE".equals(action)) {			
			// Update status
			updateStatus(PlaylistStatus.SAVING);
			
			// Save playlist
			Playlist playlist = sharedPlaylist;
			final String filename = intent.getStringExtra(
					"com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME");
			
			savePlaylist(playlist, filename);
			return;								
        }
	}
}
