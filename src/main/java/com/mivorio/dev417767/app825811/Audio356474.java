/*
 * Shows this activity's playlist as a list with play, pause, previous and next buttons, a seek
 * bar, shuffle and repeat indicators, and a per-track context menu for setting sounds, sharing,
 * downloading and track info. onStart binds AudioService for playback and AudioCacheService for
 * downloads, and registers local receivers for their broadcasts and for those of the playlist
 * manager and ringtone services; onStop undoes all of it. A playlist that cannot be expanded is
 * built straight from resource arrays in onCreate. An expandable one is loaded or expanded by
 * Audio356474_PlaylistManager, which replies by broadcast and hands the result over through its
 * static getCurrentPlaylist. Shuffle and repeat modes live in a named preferences file, while the
 * list position and player state go into getPreferences. Track info uses two managed dialogs:
 * preparing the wait dialog starts a background fetch, and its result fills the trackInfo fields
 * that the info dialog displays.
 */
package com.mivorio.dev417767.app825811;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Rows of the PlaylistAdapter report taps through onTrackSelected and build their context menus
 * through populateContextMenu, so this activity is both the click and the context-menu listener
 * for every row.
 */
public class Audio356474 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
	// Context menu groups
	final static int SUBMENU_RINGTONE = 1;
	/**
	 * Each value is passed as the group id to menu.add, while the item id carries the row's
	 * playlist index, so onContextItemSelected switches on getGroupId and takes the track index
	 * from getItemId.
	 */
	final static int SUBMENU_NOTIFICATION_SOUND = 2;
	final static int SUBMENU_ALARM_SOUND = 3;
	final static int SUBMENU_SHARE = 4;
	final static int SUBMENU_TRACK_INFO = 6;
	final static int SUBMENU_DOWNLOAD_AND_PLAY = 11;
	final static int SUBMENU_PREFETCH = 12;
	final static int SUBMENU_CANCEL_DOWNLOAD = 13;
	final static int SUBMENU_PLAY_TRACK = 14;
	final static int SUBMENU_PLAYLIST_ITEM = 15;
	final static int SUBMENU_PAUSE = 16;
	final static int SUBMENU_STOP = 17;
	final static int SUBMENU_RESET_POSITION = 18;
	final static int SUBMENU_DELETE_CACHED_FILE = 19;

	// Permission request codes
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * Codes 1 to 3 also record which sound type was asked for: setSoundWithPermission,
	 * onActivityResult and onRequestPermissionsResult each map the stored code back to a
	 * RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	/**
	 * Ids for the managed dialogs passed to showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult checks for it to
	 * continue a pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private static boolean sFirstRun = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 in both fields means no sound request is pending. They are set together before any
	 * permission prompt and cleared together when that prompt is refused, cancelled or answered,
	 * so the index survives the round trip through the system dialogs.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionArg = -1;
	/**
	 * Mirrors the text last given to the title view. It is saved in instance state and compared
	 * with the no_track string to decide whether the title may be replaced.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;
	private Toast toast = null;
	/**
	 * Start-up tint values; applyThemeColors replaces them, first from the toolbar theme in
	 * onCreate and later from the toolbar swatch.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * The trackInfo fields hold what the info dialog displays, so the dialog can be rebuilt from
	 * them after a configuration change. showTrackInfo writes them, onSaveInstanceState saves them
	 * and onCreate restores them.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while the wait dialog is working and is
	 * saved so that a recreated wait dialog can start the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, which is a MetadataTask, AssetInfoTask or FetchTask. Cancelling the
	 * wait dialog and onDestroy both cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * A live stream whose uri equals this value is not fetched again; onPrepareDialog shows it
	 * straight away with empty status info.
	 */
	volatile String lastFailedStreamUri;
	private int toolbarColor;
	/**
	 * Holds -1 until onCreate resolves the app-name resource. Share text falls back to that name
	 * when no track label can be built.
	 */
	int fallbackTitleId = -1;
	/**
	 * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested
	 * covers the gap before the connection arrives, so onStart and playTrack do not bind twice,
	 * and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Each flag controls both whether the menu entry is added in populateContextMenu and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * True from cacheConnection's onServiceConnected until disconnect or onStop; startCacheSync
	 * needs it.
	 */
	private boolean cacheBound;
	/**
	 * Like bindRequested, covers the time between the cache bind and its connection.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheManager pendingLoader;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * At most one cache pass exists at a time. onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	boolean showingTrackInfo;
	/**
	 * Autoplay requests decided in onCreate. The first of refreshTrackList and playbackConnection
	 * to find both a playlist and a service consumes them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Set when the refresh animation is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu replays it once the item has been found.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the refresh action stays in the options menu. onCreate sets it only for
	 * expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources.
	 * This decides the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Toggled by the blink runnable, so each run flips the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Bound to the thread that creates the activity; showTrackInfo and onPrepareDialog post their
	 * dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	/**
	 * Maps a RingtoneManager type to its localized name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int stringID;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringID = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringID = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringID = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(stringID);
	}

	/**
	 * The request and index are stored before anything else so that the rationale dialog, the
	 * system permission prompt and onRequestPermissionsResult can all recover them. With storage
	 * permission already granted, the sound is set at once and the pending state is cleared.
	 */
	private void setSoundWithPermission(int requestCode, int index)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionArg = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		    PackageManager.PERMISSION_GRANTED)
		{
			// In the rationale path the permission request is made only after the user presses OK
			// in the confirm dialog, so this branch returns without requesting.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					    new DialogInterface.OnClickListener()
					    {
						    @Override
						    public void onClick(DialogInterface dialog, int id)
						    {
							    switch (id)
							    {
								// The stored request code is reused so onRequestPermissionsResult
								// can tell which sound type was requested.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio356474.this,
										    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										    pendingPermissionRequest);
									break;

								// showConfirmDialog gives both buttons the same listener, so a
								// press of Cancel arrives here and drops the pending request.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionArg = -1;
									break;
							    }
						    }
					    }, new DialogInterface.OnCancelListener()
					    {
						    @Override
						    public void onCancel(DialogInterface dialog)
						    {
							    pendingPermissionRequest = -1;
							    pendingPermissionArg = -1;
						    }
					    });

				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
			// Permission has already been granted
		{
			// A request code outside 1 to 3 matches no case and does nothing, but the pending
			// state below is still cleared.
			switch (requestCode)
			{
				case PERMISSION_REQUEST_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_REQUEST_NOTIFICATION_SOUND:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_REQUEST_ALARM_SOUND:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionArg = -1;
		}
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, index valid, item not
	 * a live stream, and ringtone only on a phone. Each failure shows a long toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the sound type, and reports back
	 * by broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;

			if (playlist != null)
			{
				// An index outside the playlist leaves item null and leads to the
				// could-not-get-item toast.
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if ((!isCellularPhone()) && (soundType == RingtoneManager.TYPE_RINGTONE))
					{
						// Ringtones are refused on devices without a phone radio; notification and
						// alarm sounds are still allowed there.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// These extra keys must match the ones SetRingtoneService reads, or the
						// service gets no item.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev417767.app825811.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev417767.app825811.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev417767.app825811.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				    Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds "title (artist, album, year)" from whichever of the three parts are non-empty, adds
	 * the uri for remote items, and wraps the result in listening_to. For example, a local title
	 * "Song" with an empty artist, album "LP" and year "1999" gives "Song (LP, 1999)". An item
	 * without a title falls back to its bare uri.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String label = "";

		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				String appendText = "";
				String name = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// The brackets are added only when at least one of artist, album and year is
				// present, so a title with none of them stays bare.
				if (hasArtist || hasAlbum || hasYear)
				{
					appendText += " (";

					if (hasArtist)
					{
						appendText += artist;

						if (hasAlbum)
							appendText += ", " + album;

						if (hasYear)
							appendText += ", " + year;
					}
					else
					{
						if (hasAlbum)
						{
							appendText += album;

							if (hasYear)
								appendText += ", " + year;
						}
						else
						{
							if (hasYear)
								appendText += year;
						}
					}

					appendText += ")";
				}

				label = name + appendText;

				// For remote items the uri follows the title after a single space, so a shared
				// label also carries the stream address.
				if (item.isRemote())
				{
					if (label.length() > 0)
						label += " ";

					label += item.uri;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
				label = item.uri;
		}

		// The label is wrapped in the listening_to format. An empty label stays empty, so the
		// callers fall back to the app name.
		return (label.length() > 0) ? getString(R.string.listening_to, label) : label;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Asks the playlist manager to read the saved JSON file and passes the age limit on. The
	 * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
	 * handles both, the second by expanding from resources.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.mivorio.dev417767.app825811.Audio356474.PlaylistManager.action.LOAD", null, this,
			    Audio356474_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", "Audio356474_playlist.json");
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Clears currentTask and pendingItem at once, so a later cancel of the wait dialog does not
	 * cancel a finished fetch. The dialog work is posted to the handler: it removes the wait
	 * dialog, fills the trackInfo fields and shows the info dialog. onPrepareDialog calls it
	 * directly for streams that failed before.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo shoutcast)
	{
		currentTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					String shoutcastText;

					// The check compares by reference with ShoutcastInfo.empty(), so the shared
					// empty instance means no status section. When a song title is present the
					// dialog title becomes the item title, two line separators, then the song
					// title.
					if ((shoutcast != null) && (shoutcast != ShoutcastInfo.empty()))
					{
						String sep = System.getProperty("line.separator");

						trackInfoTitle = (shoutcast.getSongTitle().length() > 0 ?
							    item.title + sep + sep + shoutcast.getSongTitle() : item.title);
						// A status of 0 reads as offline and any other value reads as online. The
						// listener counts, peak, maximum and bitrate follow, one per line.
						shoutcastText = getString((shoutcast.status != 0 ? R.string.metadata_status_online :
							    R.string.metadata_status_offline)) + sep;

						shoutcastText += getString(R.string.metadata_current_listeners, shoutcast.currentListeners,
							    shoutcast.uniqueListeners) + sep;
						shoutcastText += getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + sep;
						shoutcastText += getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + sep;
						shoutcastText += getString(R.string.metadata_bitrate, shoutcast.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcastText = "";
					}

					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are emptied so onPrepareDialog hides those rows; only
					// the title, status text and description can show on this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewStream(item.uri);
				}
			});
		}
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String buildEventName()
	{
		final String name = "Audio";
		return name.toLowerCase() + "_event";
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL and any
	 * other mode reset the shuffle drawable and use the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Writes the mode to the activity's playlist and to the service's playlist, reshuffling each
	 * when the mode is SHUFFLE. It then updates the icon, stores the mode under PLAYLIST_MODE and
	 * shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist musicPlaylist = null;

		// The service may hold the very same Playlist object, because playbackConnection adopts
		// the service's instance, so the check below keeps that object from being shuffled twice.
		if (audioService != null)
			musicPlaylist = audioService.getPlaylist();

		if (musicPlaylist != null)
		{
			musicPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Only shuffle the music playlist if it's a different object to the activity's
				// playlist.
				boolean same = (playlist != null ? musicPlaylist.isSameInstance(playlist) : false);

				if (!same)
					musicPlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleModePref sees the new value as soon as
				// this returns.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with the accent
	 * color, while OFF and unknown modes use the secondary tint, so the icon shows which mode is
	 * active.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);

		if (image != null)
		{
			switch (repeatMode)
			{
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is told first so that playback follows the new mode at once. The activity's
	 * playlist, the icon and the REPEAT_MODE preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Both buttons share okListener, so that listener has to switch on the button id. Back or
	 * outside touches go to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
	    DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows the pause button while playing and the play button otherwise. playing is forced to
	 * false unless the service holds this activity's playlist, so playback of another playlist
	 * leaves the play button showing. Both buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = (playing && isPlayingThisPlaylist());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setVisibility((playing ? View.GONE : View.VISIBLE));

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setVisibility((playing ? View.VISIBLE : View.GONE));
	}

	/**
	 * Returns false for a null uri and for the uri that failed last, which makes onPrepareDialog
	 * skip the status fetch for that stream.
	 */
	private boolean isNewStream(String streamUri)
	{
		return ((streamUri != null) && !streamUri.equals(lastFailedStreamUri));
	}

	/**
	 * Stores the pending request, asks for confirmation, then opens the system write-settings
	 * screen for this package. The answer comes back in onActivityResult under
	 * REQUEST_WRITE_SETTINGS_PERMISSION, which then continues through setSoundWithPermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionArg = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				switch (id)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev417767.app825811"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
		});
	}

	/**
	 * Settings.System.canWrite exists only from API 23, hence the version check.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		// No runtime permission is needed before API 23
		return true;
	}

	/**
	 * Keeps one Toast and sets its text before each show, so the shuffle and repeat messages reuse
	 * a single toast. A null or empty message shows nothing.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A defaultColor of -1 takes the accent from the toolbar theme's primary text color; when the
	 * theme attribute is missing, accentColor keeps its previous value. tintColor is the theme's
	 * secondary text color derived from the accent, or the accent itself without a theme. The
	 * accent goes to the play, pause, previous and next buttons, the title and both times, and the
	 * tint goes to the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int defaultColor)
	{
		if (defaultColor == -1)
		{
			int themeResID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (themeResID != 0)
			{
				defaultColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResID));
				accentColor = defaultColor;
			}
		}
		else
			accentColor = defaultColor;

		tintColor = accentColor;

		int themeResID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (themeResID != 0)
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResID), accentColor);

		/*
				play
			*/
		ImageView image = (ImageView)findViewById(R.id.play);

		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		/*
				pause
			*/
		image = (ImageView)findViewById(R.id.pause);

		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		/*
				title
			*/
		TextView text = (TextView)findViewById(R.id.track_title);

		if (text != null)
			text.setTextColor(accentColor);

		/*
				current time
			*/
		text = (TextView)findViewById(R.id.time_current);

		if (text != null)
			text.setTextColor(accentColor);

		/*
				prev
			*/
		image = (ImageView)findViewById(R.id.prev);

		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		/*
				next
			*/
		image = (ImageView)findViewById(R.id.next);

		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		/*
				indicator_shuffle
			*/
		image = (ImageView)findViewById(R.id.indicator_shuffle);

		if (image != null)
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		/*
				indicator_repeat
			*/
		image = (ImageView)findViewById(R.id.indicator_repeat);

		if (image != null)
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		/*
				total time
			*/
		text = (TextView)findViewById(R.id.time_total);

		if (text != null)
			text.setTextColor(accentColor);
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged. The swatch text color is passed on
	 * as given, so -1 there falls back to the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int swatchTextColor)
	{
		if (swatch != -1)
		{
			toolbarColor = swatch;

			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(swatchTextColor);
	}

	/**
	 * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE counts as no
	 * phone. This hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean isCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio356474_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Expands the refresh item's action view when the item exists. Otherwise refreshPending
	 * records the request, and onCreateOptionsMenu starts the animation once it finds the item.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else
			refreshPending = true;
	}

	/**
	 * Clears refreshPending as well, so a stop that arrives before the menu exists cancels a
	 * queued start.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshPending = false;
	}

	/**
	 * The playlist is handed over through the manager's static setCurrentPlaylist before the
	 * service starts, because the intent carries only the file name. The manager answers with
	 * PLAYLIST_SAVED, which the receiver ignores.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev417767.app825811.Audio356474.PlaylistManager.action.SAVE", null, this,
			    Audio356474_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", "Audio356474_playlist.json");
		Audio356474_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Runs the cache pass once the cache service is connected and the playlist is here, whichever
	 * comes second.
	 */
	private void startCacheSync()
	{
		// cacheTask is cleared only in onStop, so at most one pass runs between onStart and onStop
		// and later calls here return without work.
		if (cacheBound && playlist != null && cacheTask == null)
		{
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * The time views are looked up lazily and cached; the cached references are reused until
	 * onStop clears titleView and seekBar.
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * statusText is stored even when the view is missing, so instance state still keeps the latest
	 * title.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Makes the index current, then needs both a row item from the adapter and a connected
	 * service. The service gets this playlist with resume turned off and receives a play action
	 * for the index. When the service is not yet bound, the play intent is also used to bind, and
	 * the connection refreshes the controls later; otherwise they are refreshed now.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// recyclerView is set in onCreate and dereferenced without a check, so playTrack must not
		// run before onCreate.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumeEnabled(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev417767.app825811.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing titleView makes refreshPlaybackUi fetch the now-playing text from the
			// service instead of keeping the old title.
			titleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	/**
	 * Builds an empty playlist shell carrying the name, AUTOMATIC expand mode, the stored modes
	 * and the class name as id, and stores it in the manager. The intent passes the resource array
	 * ids the manager fills the tracks from and asks it to save afterwards. The refresh animation
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev417767.app825811.Audio356474.PlaylistManager.action.EXPAND", null,
			    getApplicationContext(), Audio356474_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio356474/playlist_825811_417767_356474";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleModePref();
		builder.repeatMode = getRepeatModePref();
		builder.id = getClass().getName();
		Audio356474_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILES_RES_ID",
			    R.array.Audio356474_track_files);
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.TITLES_RES_ID",
			    R.array.Audio356474_track_titles);
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			    R.array.Audio356474_track_descriptions);
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			    R.array.Audio356474_track_types);
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", "Audio356474_playlist.json");
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps in the playlist, then scrolls
	 * to the saved listIndex. An explicit track from the starting intent takes precedence over the
	 * pending autoplay of track 0. Either starts only when the service is stopped, or paused on a
	 * different playlist.
	 */
	private void refreshTrackList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio356474));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null)
		{
			// listIndex is the first fully visible row that savePlaybackState stored, defaulting
			// to the top of the list.
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if ((playlist != null) && (audioService != null))
		{
			boolean samePlaylist;

			// The explicit track is tried once and then dropped, even when the service was busy
			// and nothing started.
			if (autoPlayTrack >= 0)
			{
				samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			else
				return;

			autoPlayPending = false;
		}
	}

	/**
	 * This named file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the getPreferences
	 * store that holds listIndex, playerState and currentTrack.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.mivorio.dev417767.app825811.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * True when the service's playlist matches this activity's playlist. Playback state is not
	 * checked, so a stopped service holding this playlist also counts.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL; an unknown name makes valueOf throw
	 * IllegalArgumentException. valueOf never returns null, so the fallback chain below runs only
	 * when getAppPreferences returns null.
	 */
	private Playlist.ShuffleMode getShuffleModePref()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();

		if (prefs != null)
		{
			String shuffle = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Mirrors getShuffleModePref: the stored REPEAT_MODE name defaults to OFF, and the fallback
	 * chain runs only without a preferences object.
	 */
	private Playlist.RepeatMode getRepeatModePref()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();

		if (prefs != null)
		{
			String repeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeat);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index. refreshTrackList reads listIndex back to restore the scroll
	 * position.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int position;

			if ((position = layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION)
				position = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", position);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// Hands a newly loaded or expanded playlist to the service, keeping the current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Both call sites set the playlist field to newPlaylist first, so the isIdentical check
		// below compares the service's playlist with the new one. If the service holds a different
		// playlist that does not match the new one, the method returns and the service keeps its
		// own.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist musicPlaylist = audioService.getPlaylist();

			if (musicPlaylist != null)
			{
				if (!musicPlaylist.isIdentical(playlist))
				{
					if (!musicPlaylist.matches(newPlaylist))
						return;

					// The service's index is trusted only when the item at that index is still the
					// service's current item. Otherwise the current item is searched for in the
					// new playlist, first as an item and then by uri, so a reordered or reloaded
					// list keeps the playing track marked.
					int index = musicPlaylist.getCurrentIndex();

					if ((index == -1) ||
					    !AudioItem.same(musicPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							index = newPlaylist.indexOf(item);

							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}

					// An index that could not be found, -1, is skipped, leaving the new playlist's
					// own current index as it was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The service's playback state is copied so rows and controls show playing or
				// paused correctly. When the service has no playlist, it gets the new one without
				// an index or state copy.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * On connect: keep the service, refresh the controls, and start blinking if this playlist is
	 * paused. A service with an empty or missing playlist is given this one. A matching service
	 * playlist is adopted, so both sides share one object. Pending autoplay is then handled and
	 * the shuffle and repeat icons are set from preferences.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null)
							blinkController.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist currentPlaylist = audioService.getPlaylist();

				if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
				}
				else
				{
					boolean same = playlist.matches(currentPlaylist);

					if (same)
					{
						// From here on, index and mode changes made by the service are seen
						// directly by the adapter and the activity, because both use the same
						// object.
						playlist = currentPlaylist;
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(currentPlaylist);
					}
				}

				// As in refreshTrackList, autoplay starts only when the service is stopped, or
				// paused on a different playlist. Whichever path runs first consumes the request.
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

				if (autoPlayTrack >= 0)
				{
					if (mayStart)
						playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (mayStart)
						playTrack(0);

					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleModePref());
			updateRepeatIcon(getRepeatModePref());
		}

		// Only serviceBound is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, the shared cache file name is made active and this activity's own cache file is
	 * requested. startCacheSync then runs if the playlist has already arrived; otherwise the
	 * playlist receiver starts the pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setActive("audio_cache.dat");
			audioCacheService.requestLoad("Audio356474_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Looks the seek bar up again on every call. When the service holds this playlist, the bar is
	 * enabled and sized to the duration, the title is filled if it is missing or reads no_track,
	 * and the position and times are shown, with -1 showing as 0:00. Otherwise the controls reset
	 * to the no_track state and the rows are redrawn.
	 */
	private void refreshPlaybackUi()
	{
		int progress;
		int duration;
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					if ((titleView == null) || (statusText == null) ||
					    statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					progress = audioService.getCurrentPosition();

					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					duration = audioService.getDuration();
					setTotalTimeText((duration != -1 ? TimeFormatter.format(duration) : "0:00"));

					// The progress timer starts only while playing; progressUpdater keeps
					// rescheduling itself every 1000 ms until playback stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar s, int progress, boolean fromTouch)
						{
							// fromTouch separates user drags from the setProgress calls in this
							// class, so only a drag seeks the service.
							if (fromTouch && (audioService != null))
							{
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar s)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar s)
						{
						}
					});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs off the main thread and reconciles cache records with the playlist. A downloaded-flag
	 * item whose file is gone, or whose caching is disabled, is unpinned. A DOWNLOADED item is
	 * pinned if its file exists and otherwise reset to NONE. Queued items resume when
	 * auto-download is on, and PLAYING or STREAMING marks move off tracks that are no longer
	 * current. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute. The pass reads the activity's playlist and
		 * services through this reference, and isCancelled is checked once per track.
		 */
		Audio356474 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				boolean cachingEnabled = CachePreferences.isCachingEnabled();
				boolean prefetchEnabled = CachePreferences.isAutoDownloadEnabled();
				AudioItem currentTrack;
				AudioItem trackItem;

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					// If the activity's playlist is not the currently active playlist, we don't
					// care about the current track; otherwise, we need to know what it is.
					currentTrack = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					for (int i = 0, end = activity.playlist.size(); (i < end) && !isCancelled(); i++)
					{
						trackItem = activity.playlist.getItem(i);

						if (trackItem != null)
						{
							final String fromUri = trackItem.uri;
							boolean isCurrentTrack = trackItem.isSameAs(currentTrack);

							if (activity.audioCacheService.isDownloaded(fromUri))
							{
								CacheItem item = activity.audioCacheService.getItem(fromUri);

								// The empty block keeps the item only when all four conditions
								// hold: caching is enabled, the service is present, a path is set,
								// and the file exists.
								if (item.downloaded)
								{
									if (cachingEnabled && (activity.audioCacheService != null) &&
									    (item.path != null) && (item.path.length() > 0) &&
									    (new File(item.path).exists()))
									{}
									// remove the item, it's no longer required
									else
									{
										activity.audioCacheService.setPinned(fromUri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// If caching is enabled and the file exists, the item is kept;
									// otherwise, it gets reset.
									if (cachingEnabled && (activity.audioCacheService != null) &&
									    (item.path != null) && (item.path.length() > 0) &&
									    (new File(item.path).exists()))
										activity.audioCacheService.setPinned(fromUri, true);
									else
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

									changed = true;
								}

								CacheItem.CacheState state = item.state;

								// resume anything queued
								if (prefetchEnabled && (state == CacheItem.CacheState.QUEUED))
								{
									// Queued entries restart only for cacheable items that are not
									// live streams; other queued entries stay as they are.
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
										activity.audioCacheService.downloadNow(trackItem.uri);
								}
								else if (((state == CacheItem.CacheState.PLAYING) ||
								    (state == CacheItem.CacheState.STREAMING)) && (!isCurrentPlaylist || !isCurrentTrack))
								{
									// no longer the current item
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// if is current item
							if (isCurrentPlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(fromUri,
											    CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);

									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// The service has not been started so nothing is playing or paused,
					// but cached downloads that are no longer usable get reset.
					for (int i = 0, end = activity.playlist.size(); (i < end) && !isCancelled(); i++)
					{
						trackItem = activity.playlist.getItem(i);

						if (trackItem != null)
						{
							final String fromUri = trackItem.uri;

							if (activity.audioCacheService.isDownloaded(fromUri))
							{
								CacheItem item = activity.audioCacheService.getItem(fromUri);

								if (item.downloaded)
								{
									if (cachingEnabled && (activity.audioCacheService != null) &&
									    (item.path != null) && (item.path.length() > 0) &&
									    (new File(item.path).exists()))
									{}
									// remove the item, it's no longer required
									else
									{
										activity.audioCacheService.setPinned(fromUri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// If caching is enabled and the file exists, the item is kept;
									// otherwise, it gets reset.
									if (cachingEnabled && (activity.audioCacheService != null) &&
									    (item.path != null) && (item.path.length() > 0) &&
									    (new File(item.path).exists()))
										activity.audioCacheService.setPinned(fromUri, true);
									else
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * The rows are redrawn only when the pass finished uncancelled and changed at least one
		 * record.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = (Boolean)result;

			if ((!isCancelled() && changed) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registered in onStart for cache status changes, finished downloads and deletions.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A download, deletion or state change shows in the rows.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Ignores every broadcast unless the service's playlist matches this one. Position,
	 * now-playing text and error broadcasts update their views and return. STATE_CHANGED goes on
	 * to the state switch, and any other action returns at the final else.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String state;

			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev417767.app825811.broadcast.STATE_CHANGED".equals(action))
			{
				state = intent.getStringExtra("com.mivorio.dev417767.app825811.extra.STATE");
				intent.getIntExtra("com.mivorio.dev417767.app825811.extra.PLAYER_TYPE", 0);
			}
			else if ("com.mivorio.dev417767.app825811.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev417767.app825811.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

				return;
			}
			else if ("com.mivorio.dev417767.app825811.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				state = intent.getStringExtra("com.mivorio.dev417767.app825811.extra.NOW_PLAYING_TEXT");

				// With the service stopped while a real title is showing, the new text is replaced
				// by "", so a late now-playing update does not bring the title back. An empty or
				// missing text shows no_track.
				if ((state != null) && (state.length() != 0))
				{
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						((statusText != null) && !statusText.equals(getString(R.string.no_track))))
					{
						state = "";
					}
				}
				else
					state = getString(R.string.no_track);

				setTrackTitle(state);
				return;
			}
			else if ("com.mivorio.dev417767.app825811.broadcast.ERROR".equals(action))
			{
				state = intent.getStringExtra("com.mivorio.dev417767.app825811.extra.ERROR_MESSAGE");

				if (state != null)
					setTrackTitle(state);

				return;
			}
			else
				return;

			// The STATE extra must carry a PlaybackState name; a missing or unknown value makes
			// valueOf throw.
			switch (AudioService.PlaybackState.valueOf(state))
			{
				// The pause button appears as soon as preparation starts, and the position resets
				// to 0:00 for the new track.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");
					break;

				// seekBar is cleared in onStop, so it is looked up again here. The title is
				// blanked unless it already reads no_track.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();

					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");

					break;

				// refreshPlaybackUi reads the duration and position again and restarts the
				// one-second progress timer.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// A paused track makes the current time blink until stopBlinking runs on the next
				// state change.
				case Paused:
					updatePlayPauseButtons(false);

					if (blinkController != null)
						blinkController.start();

					break;

				default:
					break;
			}

			// Every handled state change redraws the rows so their play state matches the service.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Receives the ringtone service's result broadcasts; both branches are empty, so neither
	 * result changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev417767.app825811.SetRingtoneService.RINGTONE_SET".equals(action))
				;
			else if ("com.mivorio.dev417767.app825811.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * LOADED and EXPANDED both take the manager's playlist, apply the stored modes, sync it with
	 * the service and refresh the list and icons. LOADED also saves the playlist and refreshes the
	 * controls. NOT_LOADED falls back to expanding from resources. EXPANDED and ERROR_EXPANDING
	 * stop the refresh animation, and SAVED is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean samePlaylist;

			if ("com.mivorio.dev417767.app825811.Audio356474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it compares against the previous
				// playlist. It is true when the service has no playlist or held a matching one; in
				// that case the new playlist is also pushed to the service.
				samePlaylist = ((audioService != null) &&
				    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				// The manager hands the result over through a static field; when that is null, the
				// previous playlist stays in place.
				Playlist newPlaylist = Audio356474_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleModePref());
					updateRepeatIcon(getRepeatModePref());
					// Writes the loaded playlist, which now carries the stored modes, back through
					// the manager.
					savePlaylist();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					startCacheSync();
					refreshPlaybackUi();

					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinkController != null)
									blinkController.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev417767.app825811.Audio356474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.mivorio.dev417767.app825811.Audio356474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				samePlaylist = ((audioService != null) &&
				    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatModePref();
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				Playlist expandedPlaylist = Audio356474_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleModePref());
					updateRepeatIcon(getRepeatModePref());

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					startCacheSync();
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev417767.app825811.Audio356474.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				;
			else if ("com.mivorio.dev417767.app825811.Audio356474.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					// An unknown status name makes valueOf throw; only ERROR_EXPANDING has a
					// visible effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Each run reads the position and shows it. It reschedules itself one second later only while
	 * the service is playing, and stops when the service or the seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();

				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Works only once currentTimeView has been found. Visibility is restored because the blink may
	 * have left the view invisible.
	 */
	private void stopBlinking()
	{
		if (blinkController != null)
		{
			if (currentTimeView != null)
			{
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * BlinkHandler decides when the runnable runs; each run flips the current-time view's
	 * visibility.
	 */
	private BlinkHandler blinkController = new BlinkHandler(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Negative indexes from the adapter are ignored; any other index plays that row.
	 */
	@Override
	public final void onTrackSelected(int index)
	{
		if (index < 0)
			return;

		playTrack(index);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds entries only for a valid index, with the index as the item id. Track info appears only
	 * when the item exists, and the ringtone entry only on phones. addTrackActions is told whether
	 * this row is the service's current, non-stopped track.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int index)
	{
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(SUBMENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled)
			{
				if (isCellularPhone())
					menu.add(SUBMENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
				menu.add(SUBMENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(SUBMENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(SUBMENU_SHARE, index, 0, R.string.audio_context_menu_share);

			if (item != null)
				addTrackActions(menu, index, item, isPlayingThisPlaylist() && playlist.isCurrentIndex(index) &&
					    !audioService.isStopped(), audioCacheService);
		}
	}

	/**
	 * The group picks the action and the item id is the playlist index. An item id of -1 goes to
	 * the superclass. Most cases return true directly; the play cases and a started
	 * download-and-play break out to the analytics calls at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		AudioItem audioItem;
		int itemId = item.getItemId();

		if (itemId == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// Only records the item and shows the wait dialog; onPrepareDialog starts the actual
			// fetch.
			case (SUBMENU_TRACK_INFO):
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					}
				}
				return true;

			// Permissions are asked in a fixed order: write settings first, then external storage
			// through setSoundWithPermission. onActivityResult continues with the second step once
			// the first has been granted.
			case (SUBMENU_RINGTONE):
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, itemId);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
				}
				return true;

			case (SUBMENU_NOTIFICATION_SOUND):
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
				}
				return true;

			case (SUBMENU_ALARM_SOUND):
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
				}
				return true;

			case (SUBMENU_SHARE):
				if (shareMenuEnabled)
				{
					if (playlist != null)
					{
						AudioItem audioitem = playlist.getItem(itemId);

						if (audioitem != null)
						{
							String shareText = buildTrackLabel(audioitem);

							// An empty label means the item had no title and no uri, so the app
							// name is shared instead.
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleId));

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				return true;

			// Builds a play intent for AudioService with the index, playlist id, manager prefix,
			// title and a PendingIntent to reload the playlist, and wraps it in an immutable
			// PendingIntent. A bound cache service gets it through download; otherwise the cache
			// service is started with a DOWNLOAD action and AUTOPLAY. Non-cacheable items and live
			// streams return without doing anything.
			case (SUBMENU_DOWNLOAD_AND_PLAY):
				if (playlist != null)
				{
					AudioItem audioitem = playlist.getItem(itemId);

					if ((audioitem != null) && audioitem.isCacheable() && !audioitem.type.isLiveStream())
					{
						// Two separate ids keep the play and playlist-load PendingIntents on
						// different request codes. With FLAG_IMMUTABLE alone, a request code
						// already in use with an equal intent would return the existing
						// PendingIntent with its old extras.
						int requestCode = IdGenerator.next();

						final String title = audioitem.title;
						Intent playIntent = new Intent("com.mivorio.dev417767.app825811.audio.action.PLAY", null, this,
							    AudioService.class);
						playIntent.putExtra("com.mivorio.dev417767.app825811.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYER_TYPE", 0);

						if (playlist != null)
							playIntent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYLIST_ID", playlist.id);

						playIntent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYLIST_MANAGER_PREFIX",
							    Audio356474_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev417767.app825811.extra.TITLE", title);

						// intent to reload the playlist
						intent = Audio356474_PlaylistManager.createLoadIntent(this, "Audio356474_playlist.json");
						PendingIntent pendingPlaylistIntent =
							    PendingIntent.getService(this, IdGenerator.next(), intent, PendingIntent.FLAG_IMMUTABLE);
						playIntent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYLIST_LOAD_INTENT",
							    pendingPlaylistIntent);

						// Played once the download is started
						int flags = PendingIntent.FLAG_IMMUTABLE;
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode,
							    playIntent, flags);

						if (pendingPlayIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioitem.uri, false, true, pendingPlayIntent);
							}
							else
							{
								// Start the download service explicitly.
								intent = new Intent("com.mivorio.dev417767.app825811.AudioCache.action.DOWNLOAD", null,
									    getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev417767.app825811.extra.FROM_URI", audioitem.uri);
								intent.putExtra("com.mivorio.dev417767.app825811.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev417767.app825811.extra.AUTOPLAY_INTENT",
									pendingPlayIntent);
								startService(intent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								    .show();
							return true;
						}

						break;
					}
				}
				return true;

			// A bound cache service downloads at once; otherwise the service is started with
			// AUTOPLAY false, so the file is only fetched and not played.
			case (SUBMENU_PREFETCH):
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);

					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.downloadNow(audioItem.uri);
						else
						{
							intent = new Intent("com.mivorio.dev417767.app825811.AudioCache.action.DOWNLOAD", null,
								    getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev417767.app825811.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev417767.app825811.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;

			case (SUBMENU_CANCEL_DOWNLOAD):
				// Cancelling a download needs a bound cache service. Unlike prefetch and delete,
				// there is no start-service path here.
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(itemId);

					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				return true;

			// Both groups play the row and then reach the analytics calls after the switch.
			case (SUBMENU_PLAY_TRACK):
			case (SUBMENU_PLAYLIST_ITEM):
				playTrack(itemId);
				break;

			// Pause and stop act only when the row is the service's current track on this
			// playlist; a menu left open on another row does nothing.
			case (SUBMENU_PAUSE):
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) &&
				    playlist.isCurrentIndex(itemId))
				{
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;

			case (SUBMENU_STOP):
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) &&
				    playlist.isCurrentIndex(itemId))
				{
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;

			// For the service's current track, playback seeks to 0 and the stored progress is also
			// reset when the cache service is bound. For any other row, only the stored progress
			// is reset, and only with a bound cache service. The rows are redrawn when either
			// happened.
			case (SUBMENU_RESET_POSITION):
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getItemUri(itemId), 0);

						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;

			// A bound cache service deletes directly; otherwise the service is started with a
			// DELETE action for the uri.
			case (SUBMENU_DELETE_CACHED_FILE):
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCache(audioItem.uri);
						else
						{
							intent = new Intent("com.mivorio.dev417767.app825811.AudioCache.action.DELETE", null,
								    getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev417767.app825811.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		buildEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * The share item is pinned to the action bar when enabled and removed otherwise. The refresh
	 * item stays only when refreshNeeded is set, and a refresh requested before the menu existed
	 * is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			final MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshPending)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The radio items are checked from the stored preferences rather than from the playlist, so
	 * the menu matches what getShuffleModePref and getRepeatModePref return.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" item.
				item = subMenu.findItem((getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ?
					    R.id.shuffle_mode_off : R.id.shuffle_mode_on));

				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatModePref();
				int menuId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case OFF:
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}

				item = subMenu.findItem(menuId);

				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The repeat items act only when a playlist exists. The shuffle items always act but leave
	 * itemHandled false, so the superclass also sees them and its result is returned. Refresh
	 * saves the scroll state before expanding, so the list position survives the reload.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean itemHandled = false;
		String title;

		switch (item.getItemId())
		{
			case R.id.repeat_mode_all:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;

				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
					itemHandled = true;
				}

				break;

			case R.id.repeat_mode_single:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;

				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
					itemHandled = true;
				}

				break;

			case R.id.repeat_mode_off:
				repeatMode = Playlist.RepeatMode.OFF;

				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
					itemHandled = true;
				}

				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				itemHandled = true;
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.share:
			{
				String shareText = "";

				// With a prepared service, the share text follows whatever the service is playing,
				// even another playlist, and adds the uri for remote items. Otherwise the
				// playlist's current item is used, and finally the app name.
				if ((audioService != null) && audioService.isPrepared())
				{
					AudioItem audioItem;
					title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) &&
					    !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}

					if ((audioItem = audioService.getCurrentItem()) != null)
					{
						if (audioItem.isRemote())
						{
							if (shareText.length() > 0)
								shareText += " ";

							shareText += audioItem.uri;
						}
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					shareText = buildTrackLabel(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleId));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				itemHandled = true;
				break;
			}

			case R.id.goto_current_track:
				// Scrolls only when the playlist has a current track; otherwise a toast says there
				// is none.
				if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				itemHandled = true;
				break;

			default:
				break;
		}

		if (!itemHandled)
		{
			if (!super.onOptionsItemSelected(item))
				return false;
		}

		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and requests the current index, or 0. Previous and
	 * next go to the service only while it holds this playlist; otherwise they just move the
	 * playlist's current index and redraw, without starting playback.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		switch (v.getId())
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist or a current track, index 0 is requested.
					final int index = (playlist != null && playlist.getCurrentIndex() != -1) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev417767.app825811.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}

				return;
			}

			case R.id.pause:
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}

				return;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				return;
			}

			case R.id.prev:
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return;
			}

			case R.id.next:
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return;
			}

			// The toggle starts from the stored preference; any mode other than SEQUENTIAL
			// switches back to SEQUENTIAL.
			case R.id.indicator_shuffle:
			{
				// Get the current shuffle mode from the saved playlist preference.
				Playlist.ShuffleMode shuffleMode = getShuffleModePref();

				// Toggle the mode.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String msg = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(shuffleMode, msg);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String msg = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(shuffleMode, msg);
				}
			}

			return;

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			case R.id.indicator_repeat:
			{
				// Get the current repeat mode from the saved playlist preference.
				Playlist.RepeatMode repeatMode = getRepeatModePref();

				// Cycle to the next mode.
				switch (repeatMode)
				{
					case OFF:
						String msg = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
						break;

					case ONE_TRACK:
						msg = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
						break;

					case ALL_TRACKS:
						msg = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, msg);
						break;

					default:
						break;
				}

				return;
			}
		}
	}

	/**
	 * Inflates the controls, wires the buttons and the list, restores dialog and title state, and
	 * decides on autoplay. It then builds the playlist or asks the manager for it, and finally
	 * sets the volume stream, the ad and the theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio356474_activity_title);

		// Set up the base layout to obtain the music_controls layout.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

		if (musicControls != null)
		{
			// NO_ID leaves the inflated root with the id from its own layout instead of assigning
			// a new one.
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();

			if (inflated == null)
				musicControls.setVisibility(View.GONE);
		}

		// Now set up the music_controls layout.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);

		if (button != null)
			button.setOnClickListener(this);

		// The layout must contain R.id.recycler; this and later code dereference recyclerView
		// without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackTitleId == -1)
			fallbackTitleId = AppInfo.getAppNameResId(this);

		// Key names are used as they stand and must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			// A refresh that was pending before the restart is replayed once the options menu
			// exists.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();

		if (intent != null)
		{
			// -1 means the starting intent asked for no particular track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			if (intent.getBooleanExtra("fromNotification", false))
				fromNotification = true;
		}

		// Autoplay happens only on a fresh start that did not come from the notification; restored
		// activities never autoplay.
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);

		// While the manager is already loading or expanding, no second request is sent; its
		// broadcast delivers the playlist instead. On a fresh start the expandable flags are
		// recomputed, and after a restore they come from saved state.
		if (!Audio356474_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio356474_track_types,
				    R.array.Audio356474_track_files);

			// A playlist that cannot be expanded is built straight from the resource arrays, with
			// no manager round trip and no refresh item.
			if (!playlistExpandable)
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio356474/playlist_825811_417767_356474";
				builder = builder.addTracks(this, R.array.Audio356474_track_files,
					    R.array.Audio356474_track_titles, R.array.Audio356474_track_descriptions,
					    R.array.Audio356474_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleModePref();
				builder.repeatMode = getRepeatModePref();
				builder.id = getClass().getName();
				playlist = builder.build();

				refreshTrackList();
			}
			else
			{
				// Only expandable playlists show the refresh item. The normal maximum age for the
				// load is one day.
				refreshNeeded = true;

				// Reload the persisted playlist; any age is accepted while track info is being shown
				// or fetched.
				loadPlaylist(((showingTrackInfo || (pendingItem != null)) ? 0 : DateUtils.DAY_IN_MILLIS));
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio356474_track_types,
					    R.array.Audio356474_track_files);

				refreshNeeded = playlistExpandable;
			}

			if (Audio356474_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// The hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			rotation = display.getRotation();

		// Colors start from the toolbar theme; onToolbarSwatchReady may replace them later.
		applyThemeColors(-1);
	}

	/**
	 * When the user returns from the write-settings screen, a granted permission with a pending
	 * request continues into the storage-permission step. A refusal drops the pending request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if ((pendingPermissionRequest != -1) && (pendingPermissionArg != -1))
					setSoundWithPermission(pendingPermissionRequest, pendingPermissionArg);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The track index comes from pendingPermissionArg, because the system result carries only the
	 * request code. An empty grantResults, as happens when the prompt is interrupted, counts as a
	 * denial. Pending state is cleared after every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_REQUEST_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the item and service references; unbinding has
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves the scroll position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Only expandable playlists are refreshed on restart, based on the manager's last status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio356474_PlaylistManager.getStatus(this);

			// EXPANDED re-runs the expansion from the resource arrays. SAVED reloads the file with
			// a maximum age of one day. Any other status does nothing.
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * Binds the playback service with a START action and the cache service, unless a bind is
	 * already connected or pending. Each of the four local receivers is registered once and
	 * unregistered in onStop. The controls are refreshed at the end.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev417767.app825811.audio.action.START", null, this,
				    AudioService.class);
			intent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev417767.app825811.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev417767.app825811.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev417767.app825811.broadcast.POSITION_CHANGED");
			// AudioServiceReceiver has no branch for TRACK_CHANGED, so this action reaches its
			// final else and is ignored.
			filter.addAction("com.mivorio.dev417767.app825811.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev417767.app825811.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev417767.app825811.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev417767.app825811.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				    "com.mivorio.dev417767.app825811.Audio356474.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev417767.app825811.Audio356474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev417767.app825811.Audio356474.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev417767.app825811.Audio356474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev417767.app825811.Audio356474.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds both services and unregisters every receiver. It also drops the cached
	 * title and seek bar views and stops the refresh animation.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio356474_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding when only a bind was requested also drops a connection that has not arrived
		// yet, so both flags are cleared together.
		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll position is read at save time so onPrepareDialog can restore it
	 * after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastFailedStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollViewLayout = trackInfoView.findViewById(R.id.scrollview);

				if (scrollViewLayout != null)
				{
					trackInfoScrollY = scrollViewLayout.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The info dialog keeps its view in trackInfoView for onPrepareDialog and for the scroll save;
	 * OK or cancel clears showingTrackInfo so the dialog is not restored. Cancelling the wait
	 * dialog stops a running fetch and clears the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case(DIALOG_TRACK_INFO):
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int whichItem){showingTrackInfo = false;}
				}
				).setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog){showingTrackInfo = false;}
				}
				).create();
			case(DIALOG_WAIT_FOR_TRACK_INFO):
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
						}
					}
				});
				return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * For the info dialog, each section's heading, line and text are shown together when its field
	 * is non-empty and hidden together when it is empty. For the wait dialog, preparing it starts
	 * the fetch, so a wait dialog recreated after rotation fetches again from the restored
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id,dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Sections are filled only while showingTrackInfo is set and the view exists; both are
			// set in onCreateDialog and showTrackInfo.
			if (showingTrackInfo && (trackInfoView!=null))
			{
				TextView trackInfo;
				View prefixLine;
				View prefixHeading;

				trackInfo = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (trackInfo != null)
					trackInfo.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						    getString(R.string.track_has_no_title)));

				prefixHeading = trackInfoView.findViewById(R.id.artist_heading);
				prefixLine = trackInfoView.findViewById(R.id.artist_line);
				trackInfo = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (prefixHeading != null)
						prefixHeading.setVisibility(View.VISIBLE);

					if (prefixLine != null)
						prefixLine.setVisibility(View.VISIBLE);

					if (trackInfo != null)
					{
						trackInfo.setText(trackInfoArtist);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (prefixHeading != null)
						prefixHeading.setVisibility(View.GONE);

					if (prefixLine != null)
						prefixLine.setVisibility(View.GONE);

					if (trackInfo != null)
						trackInfo.setVisibility(View.GONE);
				}

				prefixHeading = trackInfoView.findViewById(R.id.album_heading);
				prefixLine = trackInfoView.findViewById(R.id.album_line);
				trackInfo = (TextView)trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (prefixHeading != null)
						prefixHeading.setVisibility(View.VISIBLE);

					if (prefixLine != null)
						prefixLine.setVisibility(View.VISIBLE);

					if (trackInfo != null)
					{
						trackInfo.setText(trackInfoAlbum);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (prefixHeading != null)
						prefixHeading.setVisibility(View.GONE);

					if (prefixLine != null)
						prefixLine.setVisibility(View.GONE);

					if (trackInfo != null)
						trackInfo.setVisibility(View.GONE);
				}

				prefixHeading = trackInfoView.findViewById(R.id.year_heading);
				prefixLine = trackInfoView.findViewById(R.id.year_line);
				trackInfo = (TextView)trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (prefixHeading != null)
						prefixHeading.setVisibility(View.VISIBLE);

					if (prefixLine != null)
						prefixLine.setVisibility(View.VISIBLE);

					if (trackInfo != null)
					{
						trackInfo.setText(trackInfoYear);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (prefixHeading != null)
						prefixHeading.setVisibility(View.GONE);

					if (prefixLine != null)
						prefixLine.setVisibility(View.GONE);

					if (trackInfo != null)
						trackInfo.setVisibility(View.GONE);
				}

				prefixHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				prefixLine = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfo = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (prefixHeading != null)
						prefixHeading.setVisibility(View.VISIBLE);

					if (prefixLine != null)
						prefixLine.setVisibility(View.VISIBLE);

					if (trackInfo != null)
					{
						trackInfo.setText(trackInfoShoutcast);
						trackInfo.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (prefixHeading != null)
						prefixHeading.setVisibility(View.GONE);

					if (prefixLine != null)
						prefixLine.setVisibility(View.GONE);

					if (trackInfo != null)
						trackInfo.setVisibility(View.GONE);
				}

				prefixHeading = trackInfoView.findViewById(R.id.description_heading);
				prefixLine = trackInfoView.findViewById(R.id.description_line);
				trackInfo = (TextView)trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (prefixHeading != null)
						prefixHeading.setVisibility(View.VISIBLE);

					if (prefixLine != null)
						prefixLine.setVisibility(View.VISIBLE);

					if (trackInfo != null)
					{
						trackInfo.setText(trackInfoDescription);
						trackInfo.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Posted so the scroll runs after the view has laid out the new
							// description text.
							scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (prefixHeading != null)
						prefixHeading.setVisibility(View.GONE);

					if (prefixLine != null)
						prefixLine.setVisibility(View.GONE);

					if (trackInfo != null)
						trackInfo.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_WAIT_FOR_TRACK_INFO)
		{
			// A null pendingItem means there is nothing to fetch, so the dialog is removed on the
			// next turn of the handler rather than during preparation.
			final AudioItem item = pendingItem;

			if (item == null)
			{
				if (handler != null)
					handler.post(new Runnable(){@Override public void run(){removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);}});

				return;
			}

			// Live streams are asked for stream status info; every other item is read for its file
			// tags.
			if (item.type.isLiveStream())
			{
				String streamUri = item.uri;

				// A stream whose uri matches lastFailedStreamUri already returned no metadata once.
				// It is shown straight away with empty info instead of being fetched again.
				if (!isNewStream(streamUri))
					showTrackInfo(item, ShoutcastInfo.empty());

				else
				{
					pendingItem = item;
					// A stream without a usable status page is recorded, so it is not fetched
					// again; either way the info shows.
					MetadataTask task = new MetadataTask(new Audio356474ShoutcastListener(this, item));
					currentTask = task;
					task.execute(new String[]{streamUri});
				}
			}
			else
			{
				pendingItem = item;
				// The file's tags show with the track; a file that cannot be read is reported.
				TrackInfoListener fetcherListener = new Audio356474TrackInfoListener(this, item);

				// Assets are opened through AssetManager.openFd, which throws an IOException when
				// the file is missing or stored compressed; that failure lands in the catch below.
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(fetcherListener, new Audio356474ErrorTask(this));
					currentTask = assetTask;

					try
					{
						String fileName = item.uri;
						String folderName = (playlist != null) ? playlist.folder : null;

						// Asset files sit under the playlist folder when one is set. Folder
						// "sounds" and uri "a.mp3" open "sounds/a.mp3"; while the playlist is
						// still loading, the uri is opened as it is.
						if (folderName != null && !"".equals(folderName))
							fileName = folderName + "/" + fileName;

						AssetFileDescriptor afd = getAssets().openFd(fileName);

						assetTask.execute(new AssetFileDescriptor[]{afd});
					}
					catch (IOException ioException)
					{
						// Clears currentTask and pendingItem so that the wait-dialog cancel and a
						// later restore see no fetch in progress, then posts
						// Audio356474ItemInfoTask for the item.
						ioException.printStackTrace();
						currentTask = null;
						pendingItem = null;

						if (handler != null)
							handler.post(new Audio356474ItemInfoTask(this, item));
					}
				}
				else
				{
					// Items that are not assets are fetched by their uri.
					FetchTask task = new FetchTask(fetcherListener, new Audio356474ErrorTask(this));
					currentTask = task;
					task.execute(new String[]{item.uri});
				}
			}
		}
	}
}
