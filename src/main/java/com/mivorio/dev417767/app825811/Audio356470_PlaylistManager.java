/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, reports each
 * outcome as a local broadcast, and records its progress as a status name in private shared
 * preferences so other components can poll it through readStatus and the isLoading, isExpanding
 * and isSaving helpers. LOAD reads a file and, if it is fresh enough, stores the result in the
 * static sharedPlaylist. EXPAND builds a new playlist from sharedPlaylist plus string-array
 * resources and may then save it, while SAVE writes sharedPlaylist to a file. So EXPAND and SAVE
 * depend on an earlier LOAD or setSharedPlaylist. CANCEL is acted on in onStartCommand, which sets
 * a flag and cancels the current loader and expander; the worker checks these after its steps.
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

public class Audio356470_PlaylistManager
			extends IntentService
{
	/**
	 * With its trailing dot removed, this prefix is also the shared preferences file name, so
	 * readStatus and setStatus read and write the same file.
	 */
	private static final String	ACTION_PREFIX="com.mivorio.dev417767.app825811.Audio356470.PlaylistManager.";
	private static final String	EXTRA_PREFIX="com.mivorio.dev417767.app825811.PlaylistManager.";
	private static final String	ACTION_LOAD=ACTION_PREFIX + "action.LOAD";
	private static final String	ACTION_EXPAND=ACTION_PREFIX + "action.EXPAND";
	private static final String	ACTION_SAVE=ACTION_PREFIX + "action.SAVE";
	private static final String	ACTION_CANCEL=ACTION_PREFIX + "action.CANCEL";
	private static final String	BROADCAST_ACTION_PLAYLIST_LOADED=ACTION_PREFIX
											+ "broadcast.PLAYLIST_LOADED";
	private static final String	BROADCAST_ACTION_PLAYLIST_NOT_LOADED=ACTION_PREFIX
											+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_ACTION_PLAYLIST_EXPANDED=ACTION_PREFIX
											+ "broadcast.PLAYLIST_EXPANDED";
	private static final String	BROADCAST_ACTION_PLAYLIST_SAVED=ACTION_PREFIX
											+ "broadcast.PLAYLIST_SAVED";
	private static final String	BROADCAST_ACTION_ERROR=ACTION_PREFIX + "broadcast.ERROR";
	private static final String	PREFS_STATUS="STATUS";
	public static final String	EXTRA_FILENAME=EXTRA_PREFIX + "extra.FILENAME";
	public static final String	EXTRA_PLAYLIST_ID=EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * The value is read by loadPlaylist: zero or less turns the staleness check off. LOAD uses one
	 * day when the extra is absent.
	 */
	public static final String	EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_FILES_RES_ID=EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID=EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX
											+ "extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX
											+ "extra.SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_STATUS=EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Static, so it outlives a single service instance. It holds the last playlist that was
	 * loaded, expanded or set, and is what EXPAND and SAVE work on.
	 */
	private static Playlist		sharedPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus		status=PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader			loader;
	private volatile Playlist.PlaylistBuilder		expander;
	/**
	 * Only ever set to true, never cleared, so once a cancel arrives every later intent handled by
	 * this instance sees it.
	 */
	private volatile boolean				cancelled;
	private LocalBroadcastManager	broadcastManager;

	public Audio356470_PlaylistManager()
	{
		super("Audio356470_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the read neither fails nor is cancelled and the data is not
	 * stale; otherwise it returns null with the reason in status. A cancelled read leaves status
	 * at LOADING, and the caller detects that through loader.isCancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist=null;
		loader=new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before reading, so how long the read takes is not counted in
				// the age.
				long now=System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age=now - loader.timestamp;
					boolean stale=false;
					if (maxAgeMilliSecs > 0)
					{
						// Example: with a one-day limit of 86,400,000 ms, a timestamp 90,000,000
						// ms old is STALE. A timestamp in the future gives a negative age and is
						// also treated as stale.
						stale=(age < 0 || age > maxAgeMilliSecs);
					}
					if (stale)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist=loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the LOAD broadcast goes
						// out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored string that is not a constant name makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result=PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs=context.getSharedPreferences(
						ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_STATUS))
			{
				String s=prefs.getString(PREFS_STATUS,
								PlaylistStatus.UNKNOWN.name());
				result=PlaylistStatus.valueOf(s);
			}
		}
		return result;
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist=playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write. That case and an IOException
	 * both end as ERROR_SAVING with an error broadcast. Only a completed write sends
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean ok=false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader is stored in the field so onDestroy can see it. While status is SAVING,
			// onDestroy leaves it alone.
			loader=new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.write(this, filename);
					ok=true;
					setStatus(PlaylistStatus.SAVED);
					final Intent intent=new Intent();
					intent.setAction( BROADCAST_ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!ok)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so other components calling readStatus see the new status as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{		
		this.status=status;
		final SharedPreferences prefs=getSharedPreferences(
						ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor=prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, which is why every caller sets the status
	 * before calling this.
	 */
	private void broadcastError(String filename, String id)
	{
		final Intent intent=new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here, and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, so the broadcasts in onHandleIntent always have a
		// manager to use.
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is writing while status is SAVING is allowed to finish. Any other read or
		// write in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isReading() || loader.isWriting())
			{
				loader.mode=Playlist.PlaylistLoader.LoaderMode.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL reaches the job already
	 * running on the worker. The CANCEL intent is still passed on to super and later arrives in
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action=intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled=true;
				if (loader != null)
				{
					loader.mode=Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action=intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit, while createLoadIntent passes 0, which
				// disables the check.
				long maxAgeMilliSecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);
				Playlist playlist=null;
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist=loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel, a cancelled loader, or a cancelled expander all end as
					// CANCELLED_LOADING instead of a result.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent bcintent=new Intent();
								bcintent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								bcintent.addCategory(Intent.CATEGORY_DEFAULT);
								// sharedPlaylist is replaced only after a successful load. A
								// failed or stale load keeps the previous one.
								sharedPlaylist=playlist;
								bcintent.putExtra(EXTRA_FILENAME, filename);
								bcintent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(bcintent);
							}
						}
						else
						{
							final Intent bcintent=new Intent();
							bcintent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							bcintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here tells receivers why nothing loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							bcintent.putExtra(EXTRA_STATUS, status.name());
							bcintent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bcintent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist=sharedPlaylist;
				if (playlist != null)
				{
					Playlist result=null;
					String id=playlist.id;
					// A missing extra gives 0, which is not a valid resource id, so getStringArray
					// would throw Resources.NotFoundException.
					int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId=intent.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId=intent.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename=intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If saving is requested, savePlaylist then
					// rejects it and the result is ERROR_SAVING.
					boolean save=!"".equals(filename)
									&& intent.getBooleanExtra(
													EXTRA_SAVE_AFTER_EXPANDING,
													false);
					// The cancel flag is checked only once, before the build. A cancel that
					// arrives during the build is caught through expander.isCancelled.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res=getResources();
						if (res != null)
						{
							// The builder takes the id and folder, then copies name, options,
							// parent and sourceUri, so the result keeps the source playlist's
							// identity with the resource tracks added.
							expander=new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							if (expander != null)
							{
								String[] files=res.getStringArray(filesResId);
								String[] titles=res.getStringArray(titlesResId);
								String[] descriptions=res.getStringArray(
												descriptionsResId);
								String[] trackTypes=res.getStringArray(
												trackTypesResId);
								expander.name=playlist.name;
								expander.options=playlist.options;
								expander.parent=playlist.parent;
								expander.sourceUri=playlist.sourceUri;
								result=expander.addTracks(files, titles,
												descriptions, trackTypes)
												.build();
							}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else
					{
						if (result != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(result);
							if (result != null)
							{
								final Intent bcintent=new Intent();
								bcintent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								bcintent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces sharedPlaylist, so a later SAVE
								// writes the expanded version.
								sharedPlaylist=result;
								bcintent.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(bcintent);
							}
							if (save)
							{
								savePlaylist(result, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been shared yet, savePlaylist reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent=new Intent(ACTION_LOAD, null, context, Audio356470_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check, so any readable file is loaded however
		// old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The broadcast action constants are private, so receivers build the action names from this
	 * prefix, for example prefix plus "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
