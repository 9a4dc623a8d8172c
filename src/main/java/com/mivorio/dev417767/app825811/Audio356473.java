/*
 * Shows one fixed playlist as a list with player controls, and drives playback through a bound
 * audio service while a bound cache service tracks downloads of its tracks. When the track arrays
 * need expanding, the playlist comes from a playlist manager service, which answers load, expand
 * and save requests with local broadcasts; otherwise it is built directly from resource arrays.
 * Receivers registered in onStart turn service broadcasts into seek bar, title, button and row
 * updates, and onStop unbinds the services and unregisters the receivers. A background pass
 * reconciles each track's cache record with the files on disk and with the service's playback
 * state. Setting a track as ringtone, notification or alarm sound first passes the write-settings
 * and storage permission steps, then hands the item to a ringtone service.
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
 * The activity is its own click listener for the control buttons, and it receives row taps and
 * context-menu requests from PlaylistAdapter. Main-thread callbacks use its fields, and
 * CacheSyncTask also reads them from the AsyncTask worker thread.
 */
public class Audio356473 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Makes one pass over the playlist that brings cache records in line with the caching
	 * preference, the files on disk and, when the player service is bound, what that service is
	 * playing. It returns whether it changed anything, so onPostExecute redraws the rows only in
	 * that case. startCacheSync creates and starts it.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; doInBackground dereferences it at once.
		 */
		Audio356473 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Set by every setPinned or setStatus call below, and returned boxed as the task
			// result.
			boolean changed = false;
			// Without a playlist or a cache service there is nothing to reconcile, and the pass
			// returns false.
			if (this.activity.playlist == null || this.activity.audioCacheService == null) {
			} else {
				// Both preferences are read once per pass. autoCache decides whether downloaded
				// files stay pinned, and queueEnabled lets queued items start downloading.
				boolean autoCache = CachePreferences.isCachingEnabled();
				boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
				// With the player service bound, the loop also mirrors playback into the cache
				// states; the else branch does only the pinning part.
				if (this.activity.audioService != null) {
					boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item. isSameAs then gets a non-null argument, and no item of this
					// list is treated as current.
					AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					// isCancelled is checked for each item, so cancel(true) from onStop ends the
					// pass between items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							// Only uris that isDownloaded reports get their record read and
							// reconciled. The playback mirroring at the end of the loop body runs
							// for every non-null item.
							if (this.activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A record flagged downloaded is unpinned when caching is off
									// or its file is gone. Example: with autoCache true and
									// nothing on disk at cacheItem.path, this calls setPinned(uri,
									// false).
									if (!(autoCache && this.activity.cacheFileExists(cacheItem.path))) {
										this.activity.audioCacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoCache && this.activity.cacheFileExists(cacheItem.path)) {
										this.activity.audioCacheService.setPinned(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when auto download is on,
								// and only when the item is cacheable and is not a live stream.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.downloadNow(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused. Any other service state
							// leaves the record as it is.
							if (playingThisPlaylist && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Applies the same pinning rules as the bound branch and leaves playback
					// states alone.
					int size = this.activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(autoCache && this.activity.cacheFileExists(cacheItem.path))) {
										this.activity.audioCacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoCache && this.activity.cacheFileExists(cacheItem.path)) {
										this.activity.audioCacheService.setPinned(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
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
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a boolean on every path, so the result always unboxes to a
			// Boolean.
			boolean changed = (Boolean) result;
			// A cancelled pass, or one without changes, leaves the rows as they are.
			if (!isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Registered in onStart for the cache service's status-change, downloaded and deleted
	 * broadcasts. Any of them redraws every row.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A download, deletion or state change shows in the rows.
			RecyclerView.Adapter adapter = Audio356473.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles the player service's local broadcasts, but only while the service plays this
	 * activity's playlist. Events for another playlist are dropped before the action is read.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio356473.this.isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev417767.app825811.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev417767.app825811.extra.STATE");
				intent.getIntExtra("com.mivorio.dev417767.app825811.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant; valueOf throws on
				// any other string and on null.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is being prepared: its text is shown, the pause button appears
					// and the position starts over at zero.
					case Preparing:
						if (Audio356473.this.audioService != null) {
							Audio356473.this.setTrackTitle(Audio356473.this.audioService.getNowPlayingText());
						}
						Audio356473.this.updatePlayPauseButtons(true);
						Audio356473.this.stopBlinking();
						if (Audio356473.this.seekBar != null) {
							Audio356473.this.seekBar.setProgress(0);
						}
						Audio356473.this.setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop drops the seek bar reference, so a stop that arrives afterwards
						// looks the seek bar up again.
						if (Audio356473.this.seekBar == null) {
							Audio356473.this.seekBar = (SeekBar) Audio356473.this.findViewById(R.id.seekbar);
						}
						if (Audio356473.this.seekBar != null) {
							Audio356473.this.seekBar.setProgress(0);
						}
						Audio356473.this.setCurrentTime("0:00");
						Audio356473.this.updatePlayPauseButtons(false);
						Audio356473.this.stopBlinking();
						// The no-track text is kept; any other title, such as the last track's
						// name, is blanked.
						if (Audio356473.this.statusText != null && !Audio356473.this.statusText.equals(Audio356473.this.getString(R.string.no_track))) {
							Audio356473.this.setTrackTitle("");
						}
						break;
					case Playing:
						// updateControls re-reads duration and position from the service and
						// starts the once-a-second progress polling.
						Audio356473.this.updateControls();
						Audio356473.this.updatePlayPauseButtons(true);
						Audio356473.this.stopBlinking();
						break;
					case Paused:
						Audio356473.this.updatePlayPauseButtons(false);
						// Paused is shown by blinking the current time. stopBlinking stops the
						// blink on Preparing, Stopped and Playing.
						if (Audio356473.this.blinkHelper != null) {
							Audio356473.this.blinkHelper.start();
						}
						break;
					default:
						break;
				}
				// Every state change also redraws the rows, since each row shows its track's
				// state.
				RecyclerView.Adapter adapter = Audio356473.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev417767.app825811.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio356473.this.seekBar != null) {
					// The position goes to the seek bar and, through TimeFormatter, to the
					// current-time label.
					int position = intent.getIntExtra("com.mivorio.dev417767.app825811.extra.SEEK_POSITION", 0);
					Audio356473.this.seekBar.setProgress(position);
					Audio356473.this.setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev417767.app825811.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev417767.app825811.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string. When the service is stopped
				// and a title other than the no-track string is shown, the new text is blanked.
				// Example: with the service stopped and "Song A" shown, a broadcast of "Song B"
				// leaves the title empty.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = Audio356473.this.getString(R.string.no_track);
				} else if (Audio356473.this.audioService != null && Audio356473.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio356473.this.statusText != null && !Audio356473.this.statusText.equals(Audio356473.this.getString(R.string.no_track))) {
					nowPlaying = "";
				}
				Audio356473.this.setTrackTitle(nowPlaying);
				return;
			}
			// TRACK_CHANGED passes the filter but changes nothing here. ERROR puts its message
			// into the title area when one is sent.
			if (!"com.mivorio.dev417767.app825811.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev417767.app825811.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev417767.app825811.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio356473.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the results of the requests made by loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is worked out before this.playlist is replaced. The new list goes to the
				// service only when the service is bound and holds either no playlist or one that
				// matches the old list, so a service playing another playlist is not switched.
				boolean applyToService = true;
				if (Audio356473.this.audioService == null || (Audio356473.this.audioService.getPlaylist() != null && !Audio356473.this.audioService.getPlaylist().matches(Audio356473.this.playlist))) {
					applyToService = false;
				}
				// The saved repeat and shuffle modes are read first and written onto the loaded
				// list, so the user's choice wins over whatever the file held.
				Playlist.RepeatMode repeatMode = Audio356473.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio356473.this.getShuffleMode();
				Playlist currentPlaylist = Audio356473_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio356473.this.playlist = currentPlaylist;
					Audio356473.this.playlist.repeatMode = repeatMode;
					Audio356473.this.playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track over into the new
					// list before the adapter shows it.
					Audio356473.this.syncServicePlaylist(Audio356473.this.playlist);
					Audio356473.this.refreshAdapter();
					Audio356473.this.updateShuffleIndicator(Audio356473.this.getShuffleMode());
					Audio356473.this.updateRepeatIndicator(Audio356473.this.getRepeatMode());
					// Only the loaded branch saves here; expandPlaylist asks the manager to save
					// after expanding instead.
					Audio356473.this.savePlaylist();
					if (applyToService) {
						Audio356473.this.audioService.setPlaylist(Audio356473.this.playlist);
						Audio356473.this.audioService.resumePosition = 0;
					}
					// The playlist now exists, so the cache pass can run if the cache service is
					// already connected.
					Audio356473.this.startCacheSync();
					Audio356473.this.updateControls();
					// When the service is paused on this list, the blinking of the current time
					// that marks a pause starts again.
					if (Audio356473.this.audioService != null && Audio356473.this.isPlayingPlaylist() && Audio356473.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio356473.this.blinkHelper != null) {
							Audio356473.this.blinkHelper.start();
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is rebuilt from the resource arrays.
				Audio356473.this.expandPlaylist();
				return;
			}
			// Takes the same steps as the loaded branch, without saving, refreshing the controls
			// or blinking. The refresh progress is hidden even when no playlist came back.
			if ("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean applyToService = true;
				if (Audio356473.this.audioService == null || (Audio356473.this.audioService.getPlaylist() != null && !Audio356473.this.audioService.getPlaylist().matches(Audio356473.this.playlist))) {
					applyToService = false;
				}
				Playlist.RepeatMode repeatMode = Audio356473.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio356473.this.getShuffleMode();
				Playlist currentPlaylist = Audio356473_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio356473.this.playlist = currentPlaylist;
					Audio356473.this.playlist.repeatMode = repeatMode;
					Audio356473.this.playlist.shuffleMode = shuffleMode;
					Audio356473.this.syncServicePlaylist(Audio356473.this.playlist);
					Audio356473.this.refreshAdapter();
					Audio356473.this.updateShuffleIndicator(Audio356473.this.getShuffleMode());
					Audio356473.this.updateRepeatIndicator(Audio356473.this.getRepeatMode());
					if (applyToService) {
						Audio356473.this.audioService.setPlaylist(Audio356473.this.playlist);
						Audio356473.this.audioService.resumePosition = 0;
					}
					Audio356473.this.startCacheSync();
				}
				Audio356473.this.hideRefreshProgress();
				return;
			}
			// PLAYLIST_SAVED needs no action. For ERROR, only ERROR_EXPANDING hides the refresh
			// progress. The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
			if (!"com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							Audio356473.this.hideRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev417767.app825811.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev417767.app825811.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private static boolean initialized = true;
	/**
	 * Static, so every instance of the activity shares it; isParentReachable uses it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * The last toolbar swatch colour, applied as the music controls' background.
	 */
	private int themeColor;
	/**
	 * The text last passed to setTrackTitle. Several checks compare it with the no-track string,
	 * and it is saved and restored across recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Together with cacheBinding, keeps onStart from binding the cache service twice; onStop
	 * clears both.
	 */
	private boolean cacheBound;
	/**
	 * Like serviceBinding, covers the time between the cache bind and onServiceConnected.
	 */
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Non-null once a pass has been created. Only onStop clears it, so startCacheSync starts at
	 * most one pass between an onStart and the next onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text. onSaveInstanceState captures it, and
	 * onPrepareDialog restores it with a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * Together with the album, artist, year, shoutcast and description fields below, holds the
	 * text of the track info dialog. showTrackInfo fills them, they are saved across recreation,
	 * and null or empty sections are hidden.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info the progress dialog is fetching. It is saved as a parcelable, and when
	 * it is restored in onCreate, the playlist load uses a maximum age of zero.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask infoTask;
	/**
	 * The uri that isDifferentFrom compares against when info for a live stream is requested; it
	 * is saved under the "LastBad7Html" key. volatile makes writes from other threads visible to
	 * the main thread.
	 */
	volatile String lastFailedStreamUri;
	/**
	 * True when the track arrays need expanding. The playlist then comes from the manager service,
	 * is saved in onStop and is reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Refresh progress is wanted. While the refresh menu item does not exist yet, this stays true
	 * so that onCreateOptionsMenu can start the progress later.
	 */
	private boolean progressActive;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item otherwise.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheManager cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate looks it up; it supplies the app name for share text.
	 */
	int appNameResId = -1;
	/**
	 * -1 when no request is pending. The type holds the context-menu group 1 to 3, not a
	 * RingtoneManager constant, and it also serves as the permission request code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType podcastPlayMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Colours for the controls' icons and text. applyThemeColors replaces both from the theme or
	 * the toolbar swatch, and accentIconColor marks shuffle and repeat when they are off.
	 */
	private int defaultIconColor = 0xdfffffff;
	private int accentIconColor = 0xdfffffff;
	/**
	 * serviceBinding is set when bindService is called, and serviceBound is set in
	 * onServiceConnected. Either one keeps onStart from binding again, and onStop unbinds when
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * The visibility phase of the blinking current-time label, flipped on every blink tick.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created during construction on the main thread, so runnables posted from background
	 * callbacks run on the main thread.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * The track index from the launching intent's AutoPlayTrack extra, or -1 for none.
	 * refreshAdapter or onServiceConnected consumes it, whichever first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The binding to the player service. onServiceConnected reconciles the two playlists and runs
	 * any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service comes from a reference held by the binder; the steps below check it for
			// null before using it.
			Audio356473.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio356473.this.serviceBound = true;
			// Refreshes the seek bar, times and buttons from the service state that is now known.
			Audio356473.this.updateControls();
			if (Audio356473.this.audioService != null && Audio356473.this.isPlayingPlaylist() && Audio356473.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio356473.this.blinkHelper != null) {
					Audio356473.this.blinkHelper.start();
				}
			}
			if (!(Audio356473.this.playlist == null || Audio356473.this.audioService == null)) {
				Playlist playlist = Audio356473.this.audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this one with resume
				// turned off.
				if (playlist == null || playlist.size() == 0) {
					Audio356473.this.audioService.setPlaylist(Audio356473.this.playlist);
					Audio356473.this.audioService.resumePosition = 0;
					Audio356473.this.audioService.setResumeEnabled(false);
				} else if (Audio356473.this.playlist.matches(playlist)) {
					Audio356473.this.playlist = playlist;
					Audio356473.this.audioService.resumePosition = 0;
					Audio356473.this.audioService.setResumeEnabled(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio356473.this.recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(playlist);
					}
				}
				// A track index from the launching intent wins over a pending auto-play of the
				// first track. As in refreshAdapter, playback starts only when the service is
				// stopped, or paused on a different playlist. Both are consumed here, so a later
				// reconnect does not replay them.
				boolean samePlaylist = Audio356473.this.playlist.matches(Audio356473.this.audioService.getPlaylist());
				boolean mayStart = Audio356473.this.audioService.isStopped()
						|| (Audio356473.this.audioService.isPaused() && !samePlaylist);
				if (Audio356473.this.autoPlayTrack >= 0) {
					if (mayStart) {
						Audio356473.this.playTrack(Audio356473.this.autoPlayTrack);
					}
					Audio356473.this.autoPlayTrack = -1;
					Audio356473.this.autoPlayPending = false;
				} else if (Audio356473.this.autoPlayPending) {
					if (mayStart) {
						Audio356473.this.playTrack(0);
					}
					Audio356473.this.autoPlayPending = false;
				}
			}
			Audio356473.this.updateShuffleIndicator(Audio356473.this.getShuffleMode());
			Audio356473.this.updateRepeatIndicator(Audio356473.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			Audio356473.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Uses the same binder pattern as the player service. The cache service is pointed at
			// its data file and asked to load this activity's cache file, and then the cache pass
			// is started.
			Audio356473.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Audio356473.this.cacheBound = true;
			Audio356473.this.audioCacheService.setActive("audio_cache.dat");
			Audio356473.this.audioCacheService.requestLoad("Audio356473_cache.dat");
			Audio356473.this.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio356473.this.cacheBound = false;
			Audio356473.this.cacheHelper = null;
		}
	};
	/**
	 * Each run of this Runnable flips the current-time label. blinkHelper.start is called while
	 * playback is paused, and stopBlinking stops it.
	 */
	private BlinkHandler blinkHelper = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			// INVISIBLE rather than GONE keeps the layout from shifting while the time blinks.
			if (Audio356473.this.currentTimeView != null) {
				if (Audio356473.this.timeBlinkOn) {
					Audio356473.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio356473.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio356473.this.timeBlinkOn = !Audio356473.this.timeBlinkOn;
			}
		}
	});
	/**
	 * Polls the service once a second while it plays, moving the seek bar and the current-time
	 * label. It reposts itself through the seek bar only while isPlaying is true, so the chain
	 * ends when playback stops or when the service or seek bar is gone.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (Audio356473.this.audioService != null && Audio356473.this.seekBar != null) {
				int position = Audio356473.this.audioService.getCurrentPosition();
				if (position != -1) {
					Audio356473.this.seekBar.setProgress(position);
					Audio356473.this.setCurrentTime(TimeFormatter.format(position));
				} else {
					Audio356473.this.seekBar.setProgress(position);
					Audio356473.this.setCurrentTime("0:00");
				}
				if (Audio356473.this.audioService.isPlaying()) {
					Audio356473.this.seekBar.postDelayed(Audio356473.this.progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Example: title "Song", artist "Ann" and year "1999" give "Song (Ann, 1999)". Album "Hits"
	 * and year "2000" without an artist give "Song (Hits, 2000)". When the item displays its uri,
	 * the uri is appended after a space. Without a title only the uri is used. With neither, or
	 * for a null item, the text is empty, so the callers fall back to the app name.
	 */
	private String buildShareText(AudioItem audioItem) {
		String text;
		String empty = "";
		if (audioItem == null) {
			return empty;
		}
		String title = audioItem.title;
		if (title == null || title.length() <= 0) {
			String uri = audioItem.uri;
			text = (uri == null || uri.length() <= 0) ? empty : audioItem.uri;
		} else {
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// A year alone gives "Song (1999)".
			if (hasArtist || hasAlbum || hasYear) {
				title = title + " (";
				if (hasArtist) {
					String withArtist = title + artist;
					if (hasAlbum) {
						withArtist = withArtist + ", " + album;
					}
					if (hasYear) {
						withArtist = withArtist + ", " + year;
					}
					title = withArtist;
				} else if (hasAlbum) {
					title = title + album;
					if (hasYear) {
						title = title + ", " + year;
					}
				} else if (hasYear) {
					title = title + year;
				}
				title = title + ")";
			}
			if (audioItem.isRemote()) {
				if (title.length() > 0) {
					title = title + " ";
				}
				title = title + audioItem.uri;
			}
			text = title;
		}
		// A non-empty text is wrapped in the listening_to string resource.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	private static String getEventKey() {
		// Lower-cases a constant, so the result is always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Runs the cache pass once the cache service is connected and the playlist is here, whichever
	 * comes second.
	 */
	private void startCacheSync() {
		if (this.cacheBound && this.playlist != null && this.cacheSyncTask == null) {
			this.cacheSyncTask = new CacheSyncTask();
			this.cacheSyncTask.activity = this;
			this.cacheSyncTask.execute();
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.action.SAVE", null, this, Audio356473_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", "Audio356473_playlist.json");
		// The SAVE intent carries only the file name. The list itself reaches the manager through
		// its static current playlist, so it must be set before startService.
		Audio356473_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAgeMillis is passed
	 * through as its maximum age for the saved file.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.action.LOAD", null, this, Audio356473_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", "Audio356473_playlist.json");
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio356473_PlaylistManager.class);
		// Builds an empty named playlist with the current modes and the class name as id, and
		// publishes it to the manager. The intent carries the ids of the four track arrays to fill
		// it from. The manager reports PLAYLIST_EXPANDED or ERROR, and it saves after expanding.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio356473/playlist_825811_417767_356473";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		Audio356473_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILES_RES_ID", R.array.Audio356473_track_files);
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio356473_track_titles);
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio356473_track_descriptions);
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio356473_track_types);
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", "Audio356473_playlist.json");
		intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The progress shows until the expanded broadcast, or an ERROR_EXPANDING error, hides it.
		showRefreshProgress();
	}

	/**
	 * The first call creates the adapter, and later calls point it at the current playlist. The
	 * list then scrolls to the row that savePlaylistState stored under listIndex.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio356473);
			this.recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play needs both a playlist and a service; otherwise the pending values wait for
		// onServiceConnected.
		if (!(this.playlist == null || this.audioService == null)) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or when it is paused on a
				// different playlist; a pause on this same playlist is not overridden.
				// autoPlayTrack is consumed either way.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else if (this.autoPlayPending) {
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, the method returns without touching autoPlayPending.
				return;
			}
			this.autoPlayPending = false;
		}
	}

	// Hands the given playlist to the audio service, keeping the track the service is on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When isIdentical holds between the service's list and this.playlist, the index
				// step is skipped and only the player state is copied. Otherwise the service's
				// list must match the new one, or the service is left untouched.
				if (!servicePlaylist.isIdentical(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is used while it still points at the service's
					// current item. Otherwise the item is searched for in the new list, first as
					// an item and then by uri. Example: index 4 of the service's list holds some
					// other item, and the current item sits at index 2 of newPlaylist, so the new
					// list's index becomes 2.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.same(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1, or one out of range, leaves newPlaylist's own current index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = this.audioService.getPlaybackState();
			}
			// Also reached when the service holds no playlist; the list is then handed over
			// without any change of index.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.resumePosition = 0;
		}
	}

	private boolean cacheFileExists(String path) {
		// Checks the file system. It returns false without a cache service or with a null or empty
		// path, and the cache pass calls it on the worker thread.
		return this.audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}

	private SharedPreferences getPrefs() {
		// Named preferences that hold the repeat and shuffle modes. The row position and player
		// state go to getPreferences instead.
		return getSharedPreferences("com.mivorio.dev417767.app825811.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// Because OFF is the default, a mode comes back whenever getSharedPreferences returns
		// non-null, so the fallbacks apply only without preferences. A stored string that is not a
		// RepeatMode name makes valueOf throw.
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// Follows the same rules as getRepeatMode, with SEQUENTIAL as the default under the
		// PLAYLIST_MODE key.
		Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaylistState() {
		if (this.layoutManager != null) {
			// Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition
			// returns -1; refreshAdapter scrolls back to it. commit writes synchronously.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when the service is bound and its playlist matches this activity's. Most
		// controls act on the service only in that case.
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// From API 23, writing system settings is a special permission that the user grants on a
		// settings screen; on earlier versions it is granted at install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A null TelephonyManager counts as having a phone. PHONE_TYPE_NONE marks a device without
	 * one, such as a Wi-Fi-only device.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshProgress() {
		boolean pending = true;
		// Without the refresh item the progress cannot show yet, so progressActive stays true and
		// onCreateOptionsMenu starts it once the item exists.
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			pending = false;
		}
		this.progressActive = pending;
	}

	private void hideRefreshProgress() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.progressActive = false;
	}

	private void updateControls() {
		// The seek bar is looked up on every call, because onStop drops the reference.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// When the service is not bound or is playing another playlist, the controls are reset
			// to a disabled, no-track state and the rows are redrawn.
			if (this.audioService == null || !isPlayingPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			this.seekBar.setEnabled(true);
			if (this.audioService.isPrepared()) {
				// Duration and position are read only from a prepared service; an unprepared one
				// leaves the bar enabled at zero.
				this.seekBar.setMax(this.audioService.getDuration());
				// The title is replaced only when none is shown or the no-track text is shown, so
				// an error message or a newer now-playing text stays.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getCurrentPosition();
				if (position != -1) {
					this.seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = this.audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				} else {
					setTotalTime("0:00");
				}
				// Starts the once-a-second polling while the service plays.
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressRunnable, 1000);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// fromUser limits seeking to drags by the user, so the poller's own
					// setProgress calls do not seek. On another playlist, only the label follows
					// the drag.
					if (fromUser && Audio356473.this.audioService != null) {
						if (Audio356473.this.isPlayingPlaylist()) {
							Audio356473.this.audioService.seekTo(progress);
						}
						Audio356473.this.setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	private void setCurrentTime(String text) {
		// Looked up on first use and kept. setTrackTitle's view is dropped in onStop and
		// playTrack, so that one is looked up again.
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is set even when the view is missing, so the saved state still carries the
		// title.
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	private void stopBlinking() {
		// Also makes the label visible, because a blink may have left it INVISIBLE.
		if (!(this.blinkHelper == null || this.currentTimeView == null)) {
			this.blinkHelper.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any
	 * other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Checks, in order, for mounted external storage, a loaded playlist, a valid index, a track
	 * that is not a live stream and, for ringtones, a phone. Each failure shows a toast. On
	 * success, the ringtone service gets the item, the playlist folder and the ringtone type.
	 */
	private void setRingtoneOrSound(int index, int ringtoneType) {
		AudioItem item;
		String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			if (this.playlist.isValidIndex(index)) {
				item = this.playlist.getItem(index);
			} else {
				item = null;
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev417767.app825811.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev417767.app825811.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("com.mivorio.dev417767.app825811.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
		}
	}

	/**
	 * The playlist index is set first, so the service receives the list already pointing at the
	 * chosen track. Nothing is sent when the adapter has no item at the index or the service is
	 * not bound. The resume position is zeroed and resume turned off before the play intent with
	 * TRACK_INDEX is started.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.resumePosition = 0;
			this.audioService.setResumeEnabled(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev417767.app825811.extra.TRACK_INDEX", index);
			startService(intent);
			// Makes setTrackTitle look up the title view again.
			this.trackTitleView = null;
			// When not yet bound, the play intent is also used to bind, and updateControls then
			// runs from onServiceConnected instead of here.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing and the playlist is this activity's.
		boolean showPause = playing && isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isDifferentFrom(String text) {
		// A null text never counts as different; while lastFailedStreamUri is null, any non-null
		// text does.
		return text != null && !text.equals(this.lastFailedStreamUri);
	}

	/**
	 * The info listeners may call this off the main thread, so the dialog work is posted to
	 * uiHandler. Clearing infoTask and pendingItem first means that a later cancel of the progress
	 * dialog, or the saved state, no longer refers to this fetch.
	 */
	void showTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
		this.infoTask = null;
		this.pendingItem = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// Replaces the progress dialog (id 3) with the info dialog (id 2);
					// onPrepareDialog fills the view from the fields set here.
					Audio356473.this.removeDialog(3);
					String shoutcastText = "";
					// ShoutcastInfo.empty() is handled like null: only the item title is shown.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
						Audio356473.this.trackInfoTitle = audioItem.title;
					} else {
						String property = System.getProperty("line.separator");
						// Example: item title "Radio" and stream song title "Song" give "Radio",
						// two line separators, then "Song".
						if (shoutcastInfo.getSongTitle().length() > 0) {
							Audio356473.this.trackInfoTitle = audioItem.title + property + property + shoutcastInfo.getSongTitle();
						} else {
							Audio356473.this.trackInfoTitle = audioItem.title;
						}
						// A non-zero status reads as online, and the listener counts and the
						// bitrate follow on separate lines.
						shoutcastText = Audio356473.this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio356473.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + property + Audio356473.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + property + Audio356473.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + property + Audio356473.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					Audio356473.this.trackInfoShoutcast = shoutcastText;
					// This path fills no artist, album or year, so those sections of the dialog
					// are hidden.
					Audio356473.this.trackInfoArtist = "";
					Audio356473.this.trackInfoAlbum = "";
					Audio356473.this.trackInfoYear = "";
					Audio356473.this.trackInfoDescription = audioItem.description;
					Audio356473.this.trackInfoScrollY = 0;
					Audio356473.this.showingTrackInfo = true;
					Audio356473.this.showDialog(2);
					Audio356473.this.isDifferentFrom(audioItem.uri);
				}
			});
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		Playlist servicePlaylist;
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			// The activity's list is shuffled when shuffle is turned on.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled separately only when it is a different object, so a
			// list shared by both is not shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isSameInstance(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Persisted under PLAYLIST_MODE, which getShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// SHUFFLE shows the icon in the full default colour, while SEQUENTIAL and any other
			// mode use the accent colour.
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					imageButton.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			// Repeat mode reaches the service through setRepeatMode, whereas setShuffleMode writes
			// shuffle straight onto the service's list.
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Persisted under REPEAT_MODE, which getRepeatMode reads back.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// OFF uses the accent colour. ONE_TRACK switches to the repeat-one icon, and both
			// ONE_TRACK and ALL_TRACKS end in the default colour.
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// One Toast is reused, so quick repeated taps replace its text instead of queueing
			// several toasts.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio356473_activity_title);
		// The music controls are inflated from a stub into the content view; if inflation returns
		// no view, the stub is hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id it declares.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Wires the buttons to onClick, skipping any button missing from the layout.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameResId == -1) {
			this.appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean restoringTrackInfo = false;
		// Restores the fields saved in onSaveInstanceState; a restored pendingItem marks an info
		// fetch that was in progress.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play was requested.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// While the manager is already loading, no new request is made. The flags are recomputed
		// only on a fresh start, and the progress shows again if the manager is expanding.
		if (!Audio356473_PlaylistManager.isLoading(this)) {
			// Expandable arrays go through the manager and its saved JSON file; otherwise the list
			// is built from the four resource arrays and shown at once.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio356473_track_types, R.array.Audio356473_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// A one-day maximum age for the saved playlist. When track info is showing or being
				// fetched again, 0 is passed instead.
				long maxAgeMillis = (!this.showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio356473/playlist_825811_417767_356473";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio356473_track_files, R.array.Audio356473_track_titles, R.array.Audio356473_track_descriptions, R.array.Audio356473_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.refreshNeeded = Playlist.isExpandable(this, R.array.Audio356473_track_types, R.array.Audio356473_track_files);
				this.playlistExpandable = this.refreshNeeded;
			}
			if (Audio356473_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// The volume keys control playback volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 applies the theme's default colours until onToolbarSwatchReady supplies swatch
		// colours.
		applyThemeColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.podcastPlayMode = PodcastPreferences.getPlayerType(this);
		// The player is bound with its START action and player type 0. The binding flag is set
		// first, so another onStart before onServiceConnected does not bind twice.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev417767.app825811.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
		}
		if (!this.cacheBound && !this.cacheBinding) {
			this.cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so each start registers each receiver once.
		if (this.audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev417767.app825811.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev417767.app825811.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev417767.app825811.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev417767.app825811.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev417767.app825811.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev417767.app825811.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev417767.app825811.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev417767.app825811.Audio356473.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		// Runs before onServiceConnected, so the controls show the disabled, no-track state until
		// the service connects.
		updateControls();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio356473_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// Play hands this list to the service each time, so pressing play switches the
					// service to this playlist at its current index.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.resumePosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// Plays the list's current index, or 0 with no playlist or no current track.
					intent.putExtra("com.mivorio.dev417767.app825811.extra.TRACK_INDEX", this.playlist != null && this.playlist.getCurrentIndex() != -1 ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// With the service on this list, previous and next go to the service. Otherwise
				// only this list's current index moves and the rows are redrawn, without any
				// playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					default:
						return;
				}
			}
		}
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative indices from the adapter are ignored.
		if (index >= 0) {
			playTrack(index);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		// Each entry's group id names the action, and its item id carries the track index;
		// onContextItemSelected reads both back. Nothing is added for an invalid index.
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone.
			if (this.ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			if (item != null) {
				// The flag passed is true when this row is the service's current track of this
				// playlist and playback is not stopped.
				addTrackActions(menu, index, item, isPlayingPlaylist() && this.playlist.isCurrentIndex(index)
						&& !this.audioService.isStopped(), this.audioCacheService);
			}
		}
	}

	private void requestStoragePermission(int ringtoneType, int trackIndex) {
		// The pending values are stored before anything is asked, so the permission result or the
		// return from settings can finish the request.
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the dialog comes first and the system request follows only
			// on OK. The menu group serves as the request code, which onRequestPermissionsResult
			// maps back to a ringtone type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Anything other than positive drops the pending request.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio356473.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio356473.this.pendingRingtoneType);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								Audio356473.this.pendingRingtoneType = -1;
								Audio356473.this.pendingTrackIndex = -1;
								return;
							default:
								Audio356473.this.pendingRingtoneType = -1;
								Audio356473.this.pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio356473.this.pendingRingtoneType = -1;
						Audio356473.this.pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// With the permission already held, the action runs at once and the pending values are
			// cleared.
			switch (ringtoneType) {
				case 1:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				// Menu group 3 means alarm, whose ringtone type is TYPE_ALARM.
				case 3:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen where the user lets this package modify system
						// settings; the result returns to onActivityResult with request code 50.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev417767.app825811"));
						Audio356473.this.startActivityForResult(intent, 50);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
						Audio356473.this.pendingRingtoneType = -1;
						Audio356473.this.pendingTrackIndex = -1;
						return;
					default:
						Audio356473.this.pendingRingtoneType = -1;
						Audio356473.this.pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio356473.this.pendingRingtoneType = -1;
				Audio356473.this.pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// The result code is not consulted. canWriteSettings is queried again, and when it
			// holds, the request moves on to the storage permission step.
			if (canWriteSettings()) {
				if (!(this.pendingRingtoneType == -1 || this.pendingTrackIndex == -1)) {
					requestStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
				}
			} else {
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the menu groups passed by requestStoragePermission; the track
		// index comes from pendingTrackIndex.
		switch (requestCode) {
			case 1:
				// An empty grantResults array means the request was interrupted. The pending
				// values are cleared afterwards in every case.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item with id -1 is not a track entry, so it goes to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		// Group ids match those added in populateContextMenu, and groups 11 to 19 are the track
		// actions. Groups 1 to 3 pass through the write-settings step when that permission is
		// missing, and then through the storage step.
		switch (item.getGroupId()) {
			case 1:
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
						return true;
					}
					requestWriteSettingsPermission(1, itemId);
					return true;
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
						return true;
					}
					requestWriteSettingsPermission(2, itemId);
					return true;
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
						return true;
					}
					requestWriteSettingsPermission(3, itemId);
					return true;
				}
				break;
			case 4:
				if (this.shareEnabled) {
					// Share uses buildShareText and falls back to the app name when the item
					// yields no text.
					if (this.playlist != null) {
						AudioItem shareItem = this.playlist.getItem(itemId);
						if (shareItem != null) {
							String text = buildShareText(shareItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 6:
				// Info sets pendingItem and shows dialog 3; onPrepareDialog starts the fetch for
				// it.
				if (this.playlist != null) {
					AudioItem infoItem = this.playlist.getItem(itemId);
					if (infoItem != null) {
						infoItem.type.isLiveStream();
						this.pendingItem = infoItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download then play: a PLAY PendingIntent for the track is built, carrying the
				// playlist id, the manager prefix, the title and a PendingIntent that reloads the
				// saved playlist, and it is handed to the download request as its auto-play
				// intent. IdGenerator gives each PendingIntent its own request code, so it is not
				// matched with an earlier one that carries other extras.
				if (this.playlist != null) {
					AudioItem playItem = this.playlist.getItem(itemId);
					if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = playItem.title;
						Intent playIntent = new Intent("com.mivorio.dev417767.app825811.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev417767.app825811.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYLIST_MANAGER_PREFIX", Audio356473_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev417767.app825811.extra.TITLE", title);
						}
						Intent loadIntent = Audio356473_PlaylistManager.createLoadIntent(this, "Audio356473_playlist.json");
						playIntent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (service != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(playItem.uri, false, true, service);
							} else {
								// Without a bound cache service, the same request goes to the
								// service as a DOWNLOAD intent.
								Intent downloadIntent = new Intent("com.mivorio.dev417767.app825811.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev417767.app825811.extra.FROM_URI", playItem.uri);
								downloadIntent.putExtra("com.mivorio.dev417767.app825811.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev417767.app825811.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					// Download only, under the same cacheable and not-live rule as the cache pass.
					AudioItem downloadItem = this.playlist.getItem(itemId);
					if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadNow(downloadItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.mivorio.dev417767.app825811.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev417767.app825811.extra.FROM_URI", downloadItem.uri);
						downloadIntent.putExtra("com.mivorio.dev417767.app825811.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem cancelItem = this.playlist.getItem(itemId);
					if (cancelItem != null) {
						this.audioCacheService.cancelDownload(cancelItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getEventKey();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop act only when the row is the service's current track of this
				// playlist. Otherwise they fall through and still report the item as handled.
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.resumePosition = 0;
					this.audioService.setResumeEnabled(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.resumePosition = 0;
					this.audioService.setResumeEnabled(false);
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					return true;
				}
				break;
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					// Start over: on the current track the service seeks to 0 and the saved
					// progress is reset; on any other track only the saved progress is reset.
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.resumePosition = 0;
						this.audioService.setResumeEnabled(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
						}
						changed = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					AudioItem deleteItem = this.playlist.getItem(itemId);
					if (deleteItem != null) {
						if (this.audioCacheService != null) {
							// Delete removes the cached file through the service, or through a
							// DELETE intent when the service is not bound.
							this.audioCacheService.deleteCache(deleteItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.mivorio.dev417767.app825811.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev417767.app825811.extra.FROM_URI", deleteItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Groups that fall through to break still report the selection as handled.
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved on every stop unless a save is already running.
		if (this.playlistExpandable && !Audio356473_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinds whether the connection has completed or is still pending, since the two flags
		// cover both cases; audioService keeps its reference.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound || this.cacheBinding) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBinding = false;
		}
		if (this.audioCacheServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// View references are dropped so the next start looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The info view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children. Closing the dialog with OK or cancel
				// clears showingTrackInfo.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Audio356473.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio356473.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio356473.this.infoTask != null) {
							Audio356473.this.infoTask.cancel(true);
							Audio356473.this.infoTask = null;
							Audio356473.this.pendingItem = null;
							Audio356473.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section is shown with its heading and divider only when its text is non-empty;
			// otherwise all three are hidden. A missing title shows the track_has_no_title string.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the new text has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio356473.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Live items get stream info only when the uri differs from
					// lastFailedStreamUri; otherwise the dialog opens without it.
					if (isDifferentFrom(item.uri)) {
						this.pendingItem = item;
						// A stream without a usable status page is recorded; either way the info
						// shows.
						MetadataTask shoutcastTask = new MetadataTask(new Audio356473ShoutcastListener(this, item));
						this.infoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				this.pendingItem = item;
				// The file's tags show with the track; a file that cannot be read is reported.
				TrackInfoListener metadataListener = new Audio356473TrackInfoListener(this, item);
				// Asset tracks are read through an asset file descriptor; other tracks are fetched
				// by uri.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener, new Audio356473ErrorTask(this));
					this.infoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null or
						// empty folder, or a playlist still loading, leaves the uri unchanged.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// An asset that cannot be opened clears the fetch state and posts
						// Audio356473ItemInfoTask.
						e.printStackTrace();
						this.infoTask = null;
						this.pendingItem = null;
						if (this.uiHandler != null) {
							this.uiHandler.post(new Audio356473ItemInfoTask(this, item));
						}
						return;
					}
				}
				FetchTask remoteTask = new FetchTask(metadataListener, new Audio356473ErrorTask(this));
				this.infoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed.
			if (this.uiHandler != null) {
				this.uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						Audio356473.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is shown as an action with its icon, or removed when the share action is
		// turned off.
		if (this.shareActionVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; the stored reference lets the
		// progress helpers expand and collapse it.
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressActive) {
				showRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Scrolls to the current track, or tells the user there is none.
				if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.refresh:
				// Saves the row position first, then rebuilds the list from the resource arrays.
				savePlaylistState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat options are handled only when there is a playlist; without one, the
				// selection passes to the superclass.
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				String text = "";
				// With a prepared service, the text comes from its now-playing text plus the uri
				// of a remote item; otherwise it comes from the list's current item. Example:
				// "Song" playing from a remote uri gives the listening_to text, a space, then the
				// uri. An empty text falls back to the app name.
				if (this.audioService != null && this.audioService.isPrepared()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = buildShareText(this.playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle options report unhandled, so the superclass also sees them after the
				// mode is set.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved shuffle and repeat modes.
		MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
		if (shuffleOption != null) {
			SubMenu subMenu = shuffleOption.getSubMenu();
			if (subMenu != null) {
				MenuItem option = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (option != null) {
					option.setChecked(true);
				}
			}
		}
		MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
		if (repeatOption != null) {
			SubMenu repeatMenu = repeatOption.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem option = repeatMenu.findItem(checkedId);
				if (option != null) {
					option.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is saved only while a fetch is pending; the other values are saved every
		// time and read back in onCreate.
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastFailedStreamUri);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is taken from the live dialog view, and only while the dialog shows.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the row position current for the next refreshAdapter.
		savePlaylistState();
		this.retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After a stop, an expandable list is restored according to the manager's stored status:
		// EXPANDED expands again, SAVED loads the file with a one-day maximum age, and other
		// statuses do nothing.
		if (this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio356473_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled, and audioService is dropped here rather than in
		// onStop.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 means there is no toolbar colour.
		if (swatchColor != -1) {
			// The swatch colour becomes the controls' background, and the swatch text colour
			// becomes the icon colour.
			this.themeColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.themeColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	private void applyThemeColors(int color) {
		int toolbarTheme;
		// -1 takes the primary text colour of the toolbar theme; without a toolbar theme, the
		// current default is kept.
		if (color == -1) {
			toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.defaultIconColor = color;
			}
		} else {
			this.defaultIconColor = color;
		}
		this.accentIconColor = this.defaultIconColor;
		// The accent colour is the theme's secondary text colour, falling back to
		// defaultIconColor.
		toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.accentIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.defaultIconColor);
		}
		// Playback buttons, title and times take the default colour. Shuffle and repeat take the
		// accent colour, which the two indicator updates later adjust per mode.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.defaultIconColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.defaultIconColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.defaultIconColor);
		}
	}
}
