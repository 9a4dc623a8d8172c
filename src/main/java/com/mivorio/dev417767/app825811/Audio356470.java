/*
 * Plays one resource-defined playlist. The list comes from Audio356470_PlaylistManager through
 * started-service requests and local broadcasts, or is built in place from resource arrays, and is
 * shown in a RecyclerView. Playback goes through a bound AudioService, downloads through a bound
 * AudioCacheService, and CacheSyncTask reconciles cache entries with files and the service's
 * current track. onCreate requests the playlist and onStart binds and registers receivers; onStop
 * undoes both. Pending auto-play and the cache pass start when the later of playlist and service
 * arrives, and dialogs 2 and 3 with the trackInfo* fields carry the track-info flow.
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
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener, so buttons and rows all route into the methods below.
 */
public class Audio356470 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance shares one helper; in this class it is used only by
     * isParentReachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();


    /**
     * -1 means not set yet; onCreate fills it in.
     */
    int appNameResId = -1;
    /**
     * Last swatch color from onToolbarSwatchReady, painted as the music controls' background. The
     * local variable of the same name in applyThemeColors is a separate value.
     */
    private int toolbarColor;

    /**
     * Set in onCreate. onStart and onStop register and unregister the four receivers through it,
     * so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Mirror of the title text last passed to setTrackTitle. It is restored from StatusText in
     * onCreate and tested against the no_track string by the controls and the broadcast receiver.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. CacheSyncTask reads
     * it from its worker thread, and most UI paths test it for null before use.
     */
    private AudioService audioService;
    /**
     * True from cacheConnection's connect callback until a disconnect or onStop. startCacheSync
     * waits for it, so the cache pass never starts before the cache service is connected.
     */
    private boolean cacheBound;
    /**
     * Like serviceBinding, covers the gap between the cache bind and its connection.
     */
    private boolean cacheBinding;
    /**
     * Reference taken from the cache binder. Context-menu download and delete actions fall back to
     * started-service intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is null while unregistered. onStart registers only when the field is
     * null, and onStop sets it back to null after unregistering, so each receiver is registered at
     * most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Non-null from the moment a pass starts until onStop cancels and clears it, even after the
     * pass has finished, so startCacheSync runs at most one pass between onStart and onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It chooses
     * loadPlaylist over the in-place build in onCreate, and gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch. It is consumed by refreshList or onServiceConnected,
     * whichever first has both a playlist and a service, and is cleared whether or not a track
     * actually started.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;

    /**
     * -1 means no request is pending. Together with permissionItemId, this carries the sound code
     * (1–3) and row across permission dialogs and the settings screen.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;
    /**
     * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll view inside it.
     */
    private View trackInfoDialogView;
    /**
     * Vertical offset of the info dialog's scroll view. Every path that opens dialog 2 with new
     * data resets it to 0, so only a restored dialog scrolls back to an earlier place.
     */
    int trackInfoScrollY;
    /**
     * These strings are what dialog 2 shows. Each result path writes all of them before
     * showDialog(2), and a null or empty value hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It must be set before showDialog(3), is saved as
     * GettingTrackInfo, and is cleared by every result path and by cancel.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, which is a MetadataTask, AssetInfoTask or FetchTask. It is kept so the
     * progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a write on one thread is seen by reads on another.
     */
    volatile String lastFailedStreamUri;
    /**
     * True while dialog 2 should be visible. It is set just before showDialog(2), cleared by the
     * dialog's OK and cancel, and saved so recreation can reopen the dialog.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the menu contains the refresh item; the spinner methods expand or
     * collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is saved across recreation as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Static default for the five menu switches below. They copy it at construction and nothing in
     * this class changes them afterwards, so every sound entry, the share entry and the share
     * action are on.
     */
    private static boolean defaultEnabled = true;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Both tints start with the same value and are replaced in applyThemeColors. The indicator
     * methods use activeTint for an enabled mode and inactiveTint for off.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * The list this screen shows. It can be replaced by a loaded or expanded playlist, or by the
     * service's equal instance in onServiceConnected, so a reference held elsewhere may go stale.
     */
    private Playlist playlist;
    private AudioCacheManager cacheLoader;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding covers the gap between
     * bindService and that callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = defaultEnabled;
    private boolean notificationMenuEnabled = defaultEnabled;
    private boolean alarmMenuEnabled = defaultEnabled;
    private boolean shareMenuItemEnabled = defaultEnabled;
    private boolean shareActionEnabled = defaultEnabled;
    /**
     * Cached between updatePlayerControls and onStop. The Stopped broadcast looks it up again when
     * it is null.
     */
    private SeekBar seekBar;
    /**
     * The time and title views are looked up lazily by their setters and cached. titleView is also
     * dropped in playTrack and onStop so it is refreshed from the service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The visibility the next blink tick applies; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on the thread that constructs the activity, which is the main thread. showTrackInfo
     * and the dialog-3 paths post here so their view work runs there, whatever thread a fetch
     * callback arrives on.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means none. It comes from the AutoPlayTrack intent extra and is consumed at most once.
     */
    private int autoPlayTrack = -1;


    /**
     * Binding to AudioService. On connect it adopts or seeds the service's playlist, then runs any
     * playback that was waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference can yield null, so every use of audioService below is null-checked.
            audioService = (AudioService) binder.serviceReference.get();
            // serviceBinding is not cleared here; it stays true until onStop, which unbinds when
            // either flag is set.
            serviceBound = true;
            // Drawn as soon as the service exists. If the playlist has not arrived yet,
            // isPlayingThisPlaylist is false and the controls show the no-track state.
            updatePlayerControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Restart the blinking
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicelist = audioService.getPlaylist();
                // The service has no tracks yet, so it is handed this activity's playlist with
                // resume cleared; playback then starts from the top of a track instead of a stored
                // position.
                if (audioServicelist == null || audioServicelist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                } else if (playlist.matches(audioServicelist)) {
                    // The service already holds this playlist, so use its copy
                    playlist = audioServicelist;
                    // The service already holds an equivalent playlist, so that instance is
                    // shared. Index and player state then stay in one object that both the
                    // activity and the list adapter read.
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    // Point the list at the service's playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicelist);
                    }
                }
                // Pending auto-play is handled here only when the playlist is already loaded;
                // otherwise refreshList handles it later. An explicit track from the launching
                // intent wins over the default first track. As in refreshList, it only starts when
                // the service is stopped, or paused on a different playlist. Both flags are
                // cleared so neither path plays twice.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Example: the service is paused on another screen's list, so samePlaylist is
                // false and mayStart is true. When it is paused on this list, mayStart is false,
                // so a paused track here is never restarted by auto-play.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
            // The indicators reflect the saved preferences, not whatever mode the service last
            // used.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy, so
            // callers still see a non-null service.
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. On connect it selects the cache files and starts the cache
     * pass if the playlist is already here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is common to the audio screens; the second file belongs to
            // this screen alone.
            audioCacheService.setActive("audio_cache.dat");
            audioCacheService.requestLoad("Audio356470_cache.dat");
            // If the playlist is still loading, this does nothing now, and the PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED handler starts the pass later.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService keeps its last reference after a disconnect; clearing cacheBound
            // makes startCacheSync wait for a new connection.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Toggles the current-time view between visible and invisible on each tick. It runs only while
     * this playlist is paused.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Ticks that arrive before the time view has been looked up do nothing and leave
            // blinkVisible unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second while it plays. It stops when the service stops
     * playing or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPosition = audioService.getCurrentPosition();
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        setCurrentTime(TimeFormatter.format(curPosition));
                    } else {
                        // Position -1 means unknown. The seek bar clamps it up to 0, and the label
                        // is set to 0:00 explicitly.
                        seekBar.setProgress(curPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is scheduled only while playing. After a pause the last
                        // position stays on the bar until a broadcast or updatePlayerControls
                        // changes it.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Builds the share line from an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A remote item then gets a space and its URI. With no title, the URI
     * alone is used. The result is wrapped in the listening_to string; with neither, it is empty,
     * so the callers fall back to the app name.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.title;
            // The bracketed form needs a title; without one the branch below uses only the URI, so
            // the artist, album and year are ignored.
            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The order is always artist, album, year, joined by ", ". Example: no artist,
                // album "B", no year gives "Song (B)"; no artist, no album, year "1999" gives
                // "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // A remote item gets its URI appended even when it has a title and tags, separated
                // by a single space.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                description = "";
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Overrides MivorioActivity; the class names come from the activity_000_classes string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * soundType uses this activity's codes: 1 ringtone, 2 notification, 3 alarm. The same number
     * is the permission request code, so onRequestPermissionsResult can map the result back. The
     * pending code and row are kept in fields across the dialog and cleared on denial, cancel, or
     * once the sound is applied.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        permissionRequestCode = soundType;
        permissionItemId = trackIndex;
        // Storage permission is checked on every call. With it already granted, the sound is set
        // at once in the else branch below.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the
            // explanation dialog comes first; otherwise the system request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used rather than the parameter because this
                                // runs later, from the dialog.
                                ActivityCompat.requestPermissions(Audio356470.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other button both abandon the
                                // request and clear the pending pair.
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                });
            } else {
                // The request code is the 1–3 sound code, which onRequestPermissionsResult turns
                // into the RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Permission already held: the activity codes are mapped to RingtoneManager types
            // here, and the pending pair is cleared at once.
            switch (soundType) {
                case 1:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    /**
     * maxAge is in milliseconds. The manager replies with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which leads to an expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev417767.app825811.Audio356470.PlaylistManager.action.LOAD", null, Audio356470.this, Audio356470_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", "Audio356470_playlist.json");
        intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // Loading is asynchronous; the reply arrives through PlaylistManagerReceiver, which
        // onStart registers.
        startService(intent);
    }

/**
 * Runs on the handler because fetch callbacks may arrive off the main thread. Clearing the task
 * and pending item first means onSaveInstanceState no longer saves a lookup in progress.
 */
void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is closed first, so the info dialog never opens on top of
                // it.
                removeDialog(3);
                // This is a reference comparison: only the exact instance from
                // ShoutcastInfo.empty() counts as "no info". A non-zero status reads as online.
                if (info != null && info != ShoutcastInfo.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    // Example: item title "Radio" and stream song "X" give "Radio", two line
                    // separators, then "X". An empty stream song leaves the plain item title.
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Six parts joined by the system line separator: online or offline status,
                    // current and unique listeners, peak, maximum, and bitrate.
                    trackInfoShoutcast =
                            getString(info.status != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline) +
                                    lineSeparator +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are always cleared here, so those sections stay hidden
                // for every track.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewStream(item.uri);
            }
        });
    }
}

    /**
     * Both buttons share one listener, which tells them apart through its which argument; back or
     * a touch outside goes to the cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Only one of play and pause is visible. Pause shows only while the service plays this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A service playing another playlist still leaves the play button visible on this screen.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null, and for a URI equal to lastFailedStreamUri.
     */
    private boolean isNewStream(String streamUri) {
        return streamUri != null && !streamUri.equals(lastFailedStreamUri);
    }

    /**
     * Opens the system "modify system settings" screen for this package with request code 50.
     * onActivityResult resumes with the stored sound type and row.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        permissionRequestCode = soundType;
        permissionItemId = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app directly
                        // instead of the general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev417767.app825811"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining clears the pending pair, so a later onActivityResult for code
                        // 50 has nothing to resume.
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        });
    }

    /**
     * One Toast instance is reused, so a quick series of messages replaces the text instead of
     * queueing toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text; later calls only change the text and
                // show it again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks up the total-time view once and caches it; a layout without it makes this a no-op.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A themeColor of -1 means the tint is taken from the toolbar theme. Without a toolbar theme,
     * activeTint keeps its previous value. The inactive tint is derived from the active one.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            // Derive the tint from the toolbar theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeTint = toolbarColor;
            }
        } else {
            activeTint = themeColor;
        }
        // Without a toolbar theme the inactive tint stays equal to the active one, so shuffle and
        // repeat look the same on and off.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The secondary text color is taken from the toolbar's themed context, with activeTint
            // passed in as well.
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
        }
        // Play, pause, prev, next, title and both time labels get activeTint; shuffle and repeat
        // start with inactiveTint until their indicator methods set the mode's tint.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeTint);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeTint);
        }
    }


    /**
     * soundType here is a RingtoneManager TYPE_ value, not the 1–3 code above. Checks run in
     * order: storage mounted, playlist present, valid row, not a live stream, phone present for
     * ringtones. The first failure shows a toast and stops.
     */
    private void setSoundFromItem(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            // An invalid row leaves item null, which falls through to the could-not-get-item toast
            // below.
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            // Live streams cannot become a sound; the toast names the requested sound type.
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                return;
            }
            boolean hasPhoneService = hasPhoneService();
            // Only ringtones need a phone; notification and alarm sounds are still allowed on
            // devices without one.
            if (!hasPhoneService && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // The copy and registration are done by SetRingtoneService; its result comes back
            // through SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev417767.app825811.SetRingtoneService.AUDIO_ITEM", item);
            // playlist is non-null here because the null case returned above.
            intent.putExtra("com.mivorio.dev417767.app825811.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev417767.app825811.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same lazy lookup and caching as setTotalTime; the blinker later toggles this same view's
     * visibility.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Selects a track and asks the service to play it. The playlist index moves even when nothing
     * plays, which happens if the service is unbound or the adapter has no item at that position.
     * recyclerView must be non-null here.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Rows are read through the adapter, which holds this same playlist after refreshList or
        // the adapter update in onServiceConnected.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            // Each explicit play hands the service this playlist and clears resume, so the chosen
            // track starts at its beginning.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);

            // The action and the target class come from the bound service instance, so the intent
            // reaches the same service class that is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev417767.app825811.extra.TRACK_INDEX", trackIndex);
            // startService keeps the service alive after this activity unbinds; binding alone
            // would let it stop with the activity.
            startService(intent);

            // Dropping the cached title view makes updatePlayerControls look it up again and
            // refill it from the service's now-playing text.
            titleView = null;
            if (!serviceBound) {
                // serviceBinding stops onStart from issuing a second bind before the connection
                // callback arrives.
                serviceBinding = true;
                // Binding with the play intent connects to that same service; onServiceConnected
                // then redraws the controls.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Installs a freshly loaded or expanded playlist in the service while keeping its place. If
     * the service's list is a different object that still matches, the service's current track is
     * carried over to the new list. If it does not match, the service is left untouched and
     * nothing is installed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // When the service's list is identical to this activity's playlist, the index
                // search is skipped and only the player state is copied.
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's own index is distrusted when it is -1 or points at a different
                    // item than the one actually playing. The current item is then looked up in
                    // the new list, first by identity and then by URI.
                    if (currentIndex == -1 || !AudioItem.same(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 (item not found) leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Player state is copied so the new list shows the service's Playing, Paused or
                // Stopped state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // With no service playlist at all, the new list is installed without copying an index
            // or player state.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        // Example: "Audio" lowercased gives "audio", and the suffix makes "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only RingtoneManager's ringtone, notification and alarm types; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * statusText is kept even when the view is missing; it is saved in instance state and compared
     * against "no track".
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The playlist builder is registered with the manager before the service starts, because the
     * service reads it from there. The resource ids tell it which track arrays to expand, and the
     * result is saved afterwards. The spinner stays until PLAYLIST_EXPANDED or an expand error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev417767.app825811.Audio356470.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio356470_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Unlike the in-place build in onCreate, no tracks are added to this builder; the track
        // arrays travel as resource ids in the extras below.
        builder.name = "Audio356470/playlist_825811_417767_356470";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        // The id is this class's name, so playlists built here can be matched to this screen.
        Audio356470_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILES_RES_ID", R.array.Audio356470_track_files);
        intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio356470_track_titles);
        intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio356470_track_descriptions);
        intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio356470_track_types);
        intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", "Audio356470_playlist.json");
        intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Builds the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll row. It also starts pending playback if the service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity three times, as context, row-click listener and
            // context-menu listener, plus the row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio356470));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the right place in the list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row 0 is used when no scroll row was saved yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playback if we need to
        if (playlist != null && audioService != null) {
            // Auto-play never interrupts other audio. It only starts when the service is stopped,
            // or paused on a different playlist. autoPlayTrack is cleared even when it does not
            // play.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method returns here; startPlaybackPending is already
                // false.
                return;
            }
            // Reached after either branch, so a pending start is consumed even when the service
            // was busy and nothing played.
            startPlaybackPending = false;
        }
    }

    /**
     * A preferences file shared by the audio screens holds shuffle and repeat. The scroll row and
     * player state go to this activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev417767.app825811.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf never returns null but throws on an unknown stored name. The fallback chain below
     * therefore runs only when prefs is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing REPEAT_MODE key reads as OFF.
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatName);
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same shape as getSavedRepeatMode: a missing PLAYLIST_MODE reads as SEQUENTIAL, and an
     * unknown stored name throws from valueOf.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, which is -1 for an empty list and saved as 0. commit()
     * writes synchronously before the activity goes away.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playerState and currentTrack are written only when a playlist is
                        // present; the scroll row is always written.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Most UI updates are gated on this: the service exists, this playlist is loaded, and the
     * service's list matches it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 the write-settings grant is per app and can be revoked; earlier versions grant
     * it at install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Assumed true when TelephonyManager is unavailable. PHONE_TYPE_NONE marks a device without
     * voice service.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            hasPhoneService = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * Without a menu item yet, the wish is kept in refreshSpinning and replayed by
     * onCreateOptionsMenu. It is also saved as StartProgressWhenActionReady.
     */
    private void showRefreshSpinner() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Once the action view is expanded the pending wish is cleared, so onCreateOptionsMenu
            // does not expand it a second time.
            refreshSpinning = false;
        }
    }

    /**
     * Clears the pending wish even without a menu item, so a spinner requested before the menu
     * existed is dropped too.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Re-finds the seek bar on every call, because onStop drops the cached reference. When the
     * service is not playing this playlist, the controls are reset to the "no track" state.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    // The bar's range is the duration in the same units that getCurrentPosition
                    // returns and seekTo accepts, since those numbers flow both ways through the
                    // bar.
                    seekBar.setMax(duration);
                    // Broadcasts normally keep the title current. This seeds it when the view was
                    // just looked up or still shows the "no track" text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title should be updated by broadcasts but make sure it's initialized
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Set to current position right away. The progressUpdater will take care of updates after that
                    String currentTime = "0:00";
                    int curPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet; the bar goes to 0 and the
                    // time reads 0:00.
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        currentTime = TimeFormatter.format(curPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);
                    String totalTime = "0:00";
                    // A duration of -1 likewise shows a total of 0:00. The bar's maximum is still
                    // set to it.
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);
                    // progressUpdater reschedules itself every 1000 ms only while playing, so it
                    // stops on its own after a pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Not prepared yet: only the bar resets, and the time labels keep their
                    // previous text.
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Drags are forwarded to the service only
                // if it still plays this playlist when the user seeks; the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekProgress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(seekProgress);
                            }
                            setCurrentTime(TimeFormatter.format(seekProgress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause visibility follows the service's playing state, checked again
                // against this playlist inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // The current time is left visible and not blinking while there is no track.
                stopBlinking();
                // onCreate sets recyclerView before onStart first calls this.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // The rows are redrawn so they reflect that this playlist is not playing.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is passed through the manager's static holder, not the intent; it must be set
     * before the service runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev417767.app825811.Audio356470.PlaylistManager.action.SAVE", null, this, Audio356470_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.FILENAME", "Audio356470_playlist.json");
        Audio356470_PlaylistManager.setSharedPlaylist(playlist);
        // The save is asynchronous; its reply is PLAYLIST_SAVED, which PlaylistManagerReceiver
        // ignores.
        startService(intent);
    }

    /**
     * Stops the blinker and forces the current time visible. Places that want blinking while
     * paused call blinker.start() directly.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the cache pass once the cache service is connected and the playlist is here, whichever
     * comes second.
     */
    private void startCacheSync() {
        if (cacheBound && playlist != null && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            // Started without arguments; the pass reads everything it needs through activity.
            cacheTask.execute();
        }
    }

    /**
     * Background pass that reconciles each track's cache entry with the file on disk and with what
     * the audio service is playing. It reads the activity's fields from the worker thread.
     * `activity` must be assigned before execute, because doInBackground dereferences it without a
     * check. Both loops test isCancelled(), so cancel(true) in onStop ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio356470 activity;

        /**
         * Empty: a cancelled pass keeps the entries it already changed and does not redraw the
         * list.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a cache service there is nothing to reconcile, and the result
            // is false.
            if (playlist != null && activity.audioCacheService != null){
                // With caching off, every entry marked downloaded loses that flag below, whether or
                // not its file exists.
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean queueAll = CachePreferences.isAutoDownloadEnabled();
                // With the audio service bound, the first loop also fixes playback states; the
                // second loop below only checks download flags.
                if (activity.audioService != null) {
                    boolean playlistsMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When this playlist is not the one the service holds, AudioItem.empty()
                    // stands in as the current item, so no row counts as current and any PLAYING
                    // or STREAMING row is reset.
                    AudioItem currentItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop stops early when cancelled; entries already updated stay updated.
                    for (int i = 0, trackCount = activity.playlist.size(); i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            // Only URLs the cache service reports as downloaded are reconciled
                            // here; the current-item block further down still runs for every row.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Sync up the state between the caches
                                if (cacheItem.downloaded) {
                                    // A downloaded entry keeps its flag only if caching is
                                    // enabled, it has a non-empty file path, and that file exists;
                                    // otherwise the flag is cleared.
                                    boolean needToDelete = !(cachingEnabled && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(cacheItem.path).exists());
                                    if (needToDelete) {
                                        // setPinned(false) is how the downloaded flag is dropped
                                        // for an entry whose file is gone or whose caching is off.
                                        activity.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in DOWNLOADED state without the flag gets the flag
                                    // back when its file is present; otherwise it is reset to
                                    // NONE. Either way the list is marked changed.
                                    boolean needToReDownload = cachingEnabled && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(cacheItem.path).exists();
                                    if (needToReDownload) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, entries still QUEUED are queued again,
                                // but only downloadable items that are not live streams.
                                if (queueAll && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadNow(url);
                                    }
                                } else {
                                    // A row left in PLAYING or STREAMING that is not the service's
                                    // current item is set to STOPPED, so the list no longer shows
                                    // it as active.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // Example: row 3 is stored as PLAYING but the service now
                                        // plays row 5 of this list. Row 3 is not current, so it
                                        // becomes STOPPED, and the block below marks row 5.
                                        if (!playlistsMatch || !itemIsCurrent) {
                                            // Fix it up so we don't show the item still playing
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item's state is taken from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left unchanged when
                            // stopped.
                            if (playlistsMatch && itemIsCurrent) {
                                // Streaming wins over plain playing when the service reports both
                                // playing and streaming.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the download flags are reconciled;
                    // playback states are left as stored.
                    for (int i = 0, trackCount = activity.playlist.size(); i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Same download-flag rules as in the first loop.
                                if (cacheItem.downloaded) {
                                    boolean needToDelete = !(cachingEnabled && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(cacheItem.path).exists());
                                    if (needToDelete) {
                                        activity.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean needToReDownload = cachingEnabled && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(cacheItem.path).exists();
                                    if (needToReDownload) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean tells onPostExecute whether any entry changed, so the list is only
            // redrawn when needed.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Never null, because doInBackground always returns a boxed boolean.
            Boolean changed = (Boolean)result;
            // Skipped after cancellation, so a task cancelled in onStop never touches the adapter.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Supplies audio_main as this screen's layout; it must contain the recycler and the
     * music_controls stub that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The analytics type is fixed; the title is the same string resource used for the toolbar
     * title.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio356470_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether the parent screen is reachable is decided by the shared helper with the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio356470.activityHelper.isReachable(this, "material");
    }

    // COMPLETELY OVERRIDDEN - DO NOT CALL SUPER
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // A swatch of -1 leaves the controls' background unchanged.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // primaryColor goes through applyThemeColors, where -1 means derive the tint from the
        // toolbar theme.
        applyThemeColors(primaryColor);
    }

    /**
     * The transport controls. Prev and next go through the service only when it plays this
     * playlist. Otherwise they just move the local index and redraw the list without starting
     * playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the service this playlist and clears its resume position,
                    // even when the service held another list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track starts at the playlist's current index, or 0 when there is no
                    // playlist or no current track.
                    intent.putExtra("com.mivorio.dev417767.app825811.extra.TRACK_INDEX", playlist != null && playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 matches what onStart sends when binding.
                    intent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // also handles resume
                if (audioService != null) {
                    // A single action pauses a playing track and resumes a paused one.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // Stop action in action bar menu
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference, not the playlist, so it works before the
                // playlist has arrived.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, one step per tap.
                switch (getSavedRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to both the local list and the service's copy, then persists it under
     * PLAYLIST_MODE. Switching back to SEQUENTIAL does not restore the previous order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            // The local mode is set even when the service has its own list, so both stay in the
            // same mode.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // Reshuffle the service's copy unless it already shares this playlist's order
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service shares this list, it was shuffled above and is not shuffled a
                // second time. A separate copy, even with the same tracks, is shuffled here.
                boolean playlistsMatch = playlist != null ? audioPlaylist.isSameInstance(playlist) : false;
                if (!playlistsMatch) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so the next getSavedShuffleMode sees the new mode
                // at once.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and only changes its tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                // Any other mode is drawn like SEQUENTIAL.
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service as well as the local list, so the next track change uses it. It
     * is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            // Repeat reaches the service through its setter, while shuffle in setShuffleMode is
            // written into the service's playlist object directly.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit() makes the new mode visible to getSavedRepeatMode immediately, which the
                // indicator taps rely on for the next step of the cycle.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK has its own icon; OFF and ALL_TRACKS share an icon and differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        // The row goes through playTrack, which also hands the service this playlist and starts
        // the track from its beginning.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, and
     * 11–19 for playback and the cache) and the item id carries the row.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; the sound and share entries
                // are added either way.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // Devices without a phone never see the ringtone entry.
                boolean hasPhoneService = hasPhoneService();
                if (hasPhoneService) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuItemEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // The flag is true only when this row is the current track of the service's
                // playlist and the service is not stopped.
                addTrackActions(menu, position, item, isPlayingThisPlaylist() && playlist.isCurrentIndex(position)
                        && !audioService.isStopped(), audioCacheService);
            }
        }
    }

    /**
     * Context menu items carry the action in the group id and the row position in the item id;
     * this method decodes both.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 is not a row, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        switch (id) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Write-settings access is checked before storage permission. Both must be
                    // held before setSoundFromItem runs.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareMenuItemEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                // Example: an item with no title and no URI gives an empty
                                // description, so the text becomes listening_to with the app name.
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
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
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        // pendingTrackInfoItem must be set before showDialog(3), because
                        // onPrepareDialog reads it to start the fetch.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Every PendingIntent gets its own request code. PendingIntents that match
                        // on request code and intent are treated as one, and the extras of the
                        // first would then be reused.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev417767.app825811.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev417767.app825811.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            // The playlist id is sent only when a playlist exists; pl is a local
                            // copy of the field taken above.
                            playIntent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYLIST_MANAGER_PREFIX", Audio356470_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev417767.app825811.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio356470_PlaylistManager.createLoadIntent(this, "Audio356470_playlist.json");
                        // A second PendingIntent, for loading this screen's saved playlist, is
                        // nested inside the play intent with its own fresh request code.
                        playIntent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Returns true: the menu choice counts as handled even though nothing
                            // was started.
                            return true;
                        } else if (audioCacheService != null) {
                            // With the cache service bound it gets the play PendingIntent
                            // directly; otherwise a DOWNLOAD intent carries it as AUTOPLAY_INTENT
                            // with AUTOPLAY true.
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev417767.app825811.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev417767.app825811.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev417767.app825811.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev417767.app825811.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Case 12 is case 11 without autoplay: downloadNow when bound,
                            // otherwise a DOWNLOAD intent with AUTOPLAY false.
                            audioCacheService.downloadNow(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev417767.app825811.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev417767.app825811.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev417767.app825811.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it the choice still counts as
                // handled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // Play track
            case 15: // Play track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause (resume)
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    // Resume is cleared before the pause action, the same as for stop and restart
                    // below.
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            // Restarting the playing row seeks the service to 0. For any row, the stored cache
            // position, keyed by getItemUri, is reset to 0 when the cache service is bound.
            case 18: // restart
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deleting uses the bound service when present, otherwise a DELETE
                            // intent with the item's URI.
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev417767.app825811.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev417767.app825811.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Share is pinned as an action when enabled. Refresh exists only for expandable playlists, and
     * a pending spinner is started once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            // The item stays in the menu but its spinner is shown only if one was requested before
            // the menu existed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            // Without a refresh action, refreshMenuItem is null, so the spinner methods only track
            // the pending wish.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The checked shuffle and repeat options are set from the saved preferences each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
        if (shuffleOption != null) {
            SubMenu shuffleMenu = shuffleOption.getSubMenu();
            if (shuffleMenu != null) {
                // Only one item is checked; the submenu's group is expected to clear the other.
                int itemId = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem option = shuffleMenu.findItem(itemId);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }
        MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
        if (repeatOption != null) {
            SubMenu repeatMenu = repeatOption.getSubMenu();
            if (repeatMenu != null) {
                int itemId;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    // Any other mode checks the off entry.
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem option = repeatMenu.findItem(itemId);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true when handled here. Otherwise the item goes to super, which includes shuffle
     * changes and repeat changes without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll row is saved before expanding, so refreshList can restore it when the
                // new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // layoutManager is created in onCreate, so it exists whenever the menu can be
                    // used.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (item.getItemId() == R.id.shuffle_mode_on) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_all:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        case R.id.repeat_mode_single:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        default:
                            break;
                    }
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String shareText = "";
                // The share text prefers the service's now-playing text plus the stream URI for
                // remote items, then the local current row. If both are empty it falls back to the
                // app name.
                if (audioService != null && audioService.isPrepared()) {
                    // The service's text is used only when it is non-empty and is not the no_track
                    // string.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeItem(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items go to super; its true result returns true, otherwise false.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * The music-controls stub is inflated before the buttons are looked up, since they live inside
     * it. The playlist is then either requested from the manager service or built in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any receiver or binding work, which starts in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The toolbar title uses the same string as getActivityTitleForAnalytics.
        setToolbarTitle(R.string.Audio356470_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are found only after the stub is inflated, since they live inside it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevTrack = (ImageButton)findViewById(R.id.prev);
        if (prevTrack != null) {
            prevTrack.setOnClickListener(this);
        }
        ImageButton nextTrack = (ImageButton)findViewById(R.id.next);
        if (nextTrack != null) {
            nextTrack.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView must exist in the layout. Later code calls getAdapter on it without a null
        // check.
        recyclerView.setHasFixedSize(true);
        // Kept in a field so refreshList can restore, and savePlaybackState can read, the scroll
        // row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app-name resource is looked up once; the share paths pass it to AppInfo.getAppName.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Decides the playlist load age below.
        boolean showingTrackInfoOnStart = false;
        if (savedInstanceState != null) {
            // A restore counts the dialog as showing when it was open, or when a lookup was still
            // pending.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoOnStart = showingTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfoOnStart = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        // autoPlayTrack still applies when fromNotification is true; only the default start of row
        // 0 is suppressed.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Playback starts by itself only on a fresh launch that did not come from the
        // notification. Example: no saved state and fromNotification false give true.
        startPlaybackPending = savedInstanceState == null && !fromNotification;
        // While the manager is already loading, no second load starts; the result arrives as a
        // broadcast. The spinner is shown if an expand is in progress.
        if (!Audio356470_PlaylistManager.isLoading(this)) {
            // Expandability is computed from the track types and files arrays each time no load is
            // already running.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio356470_track_types, R.array.Audio356470_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A one-day maximum age; 0 is used while the track-info dialog is involved, so the
                // stored playlist is always reloaded then.
                loadPlaylist(showingTrackInfo || showingTrackInfoOnStart ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A playlist that cannot be expanded is built from the resource arrays and shown
                // at once, with no service round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio356470/playlist_825811_417767_356470";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio356470_track_files, R.array.Audio356470_track_titles, R.array.Audio356470_track_descriptions, R.array.Audio356470_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                // audioService is still null during onCreate, so refreshList only builds the
                // adapter and leaves pending playback to onServiceConnected.
                refreshList();
            }
        } else {
            // A fresh launch while the manager is loading still needs the expandable flag; after a
            // restore it came from the saved state above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio356470_track_types, R.array.Audio356470_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio356470_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // The ad goes into contentAdLayout, which the layout must provide for it to show.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Tracking display changes
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The first tint comes from the toolbar theme; onToolbarSwatchReady may apply another one
        // later.
        applyThemeColors(-1);
    }

    /**
     * Code 50 comes back from the write-settings screen. If the grant was given, the flow
     * re-enters setSoundWithPermission, which may still need to ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean hasWriteSettingsPermission = canWriteSettings();
            if (hasWriteSettingsPermission) {
                // Both parts of the pending pair must be set, so a request abandoned earlier is
                // not resumed.
                if (permissionRequestCode != -1 && permissionItemId != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionItemId);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }

        }
        // Every request code, including 50, also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * requestCode is the 1–3 sound code from setSoundWithPermission. An empty grantResults array,
     * as after an interrupted request, counts as a denial. The pending pair is cleared after every
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than 1–3 go to the base class, but the pending pair below is still
                // cleared.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    /**
     * Empty override: the base implementation is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * When returning to an expandable playlist, an EXPANDED status is expanded again and a SAVED
     * one is reloaded if older than 24 hours. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // The ad is refreshed only for expandable playlists.
            AdHelper.refresh();
            PlaylistStatus status = Audio356470_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * True from a configuration-change retain until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is only written when set; on restore its presence reopens the lookup. The
     * scroll offset is read from the live dialog view and written only while the dialog shows;
     * otherwise the restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Written even when null, so a restore always reads the current value.
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoDialogView != null) {
            View scrollView = trackInfoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The spinner wish and refresh flag survive recreation, so onCreateOptionsMenu can restore
        // the spinner.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the three local receivers. Each is registered once
     * per start and removed in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with PLAYER_TYPE 0 is used only for binding; bindService does not
            // deliver it as a start command.
            Intent audioIntent = new Intent("com.mivorio.dev417767.app825811.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev417767.app825811.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // The cache service is bound with a plain intent; its connection selects the cache
            // files.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            // Registered with the local broadcast manager, so only broadcasts sent inside this app
            // arrive.
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev417767.app825811.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev417767.app825811.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev417767.app825811.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev417767.app825811.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev417767.app825811.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev417767.app825811.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev417767.app825811.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev417767.app825811.Audio356470.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev417767.app825811.Audio356470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev417767.app825811.Audio356470.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev417767.app825811.Audio356470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev417767.app825811.Audio356470.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // This may run before the connection is made, in which case the controls show the "no
        // track" state until onServiceConnected updates them.
        updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache pass, unbinds, and unregisters receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio356470_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // cancel(true) may interrupt the worker, and a cancelled AsyncTask skips
            // onPostExecute, so the adapter is not touched after stop.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind whose connection has not arrived yet.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so onStart and updatePlayerControls look them up again.
        titleView = null;
        seekBar = null;
        // The spinner collapses and its pending wish is cleared; a running expand shows it again
        // on the next onCreate through isExpanding.
        hideRefreshSpinner();
    }


    /**
     * The scroll row is saved on every pause so refreshList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // Clearing here ends the retain window opened by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * A fetch still running is cancelled so its callback does not act after this activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // audioService is cleared last; no connection callback follows, because onStop already
        // unbound.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Id 2 is the track-info dialog and id 3 is the "getting track info" progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Inflated with no parent; the alert dialog supplies the container.
                trackInfoDialogView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing or cancelling clears showingTrackInfo, so a rotation
                                // does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Indeterminate, because the fetch reports no progress.
                ProgressDialog statusDialog = new ProgressDialog(this);
                statusDialog.setMessage(getString(R.string.getting_track_info));
                statusDialog.setIndeterminate(true);
                statusDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch, so its result
                        // never opens the info dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = statusDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Dialog 2 fills the track-info view from the trackInfo* fields. Dialog 3 starts the metadata
     * fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Skipped when the dialog is re-prepared after it was dismissed, or before its
                // view exists.
                if (!showingTrackInfo || trackInfoDialogView == null) {
                    return;
                }
                TextView title = (TextView)trackInfoDialogView.findViewById(R.id.title_text);
                if (title != null) {
                    // A null or empty title shows track_has_no_title.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadText = trackInfoDialogView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoDialogView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown only when its text is
                // non-empty; otherwise all three are GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadText != null) {
                        artistHeadText.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadText != null) {
                        artistHeadText.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadText = trackInfoDialogView.findViewById(R.id.album_heading);
                View albumLine = trackInfoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadText != null) {
                        albumHeadText.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadText != null) {
                        albumHeadText.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadText = trackInfoDialogView.findViewById(R.id.year_heading);
                View yearLine = trackInfoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadText != null) {
                        yearHeadText.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadText != null) {
                        yearHeadText.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutHeadText = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutLine = trackInfoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutText = (TextView)trackInfoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutHeadText != null) {
                        shoutHeadText.setVisibility(View.VISIBLE);
                    }
                    if (shoutLine != null) {
                        shoutLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutText != null) {
                        shoutText.setText(trackInfoShoutcast);
                        shoutText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutHeadText != null) {
                        shoutHeadText.setVisibility(View.GONE);
                    }
                    if (shoutLine != null) {
                        shoutLine.setVisibility(View.GONE);
                    }
                    if (shoutText != null) {
                        shoutText.setVisibility(View.GONE);
                    }
                }
                View descHeadText = trackInfoDialogView.findViewById(R.id.description_heading);
                View descLine = trackInfoDialogView.findViewById(R.id.description_line);
                TextView descText = (TextView)trackInfoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeadText != null) {
                        descHeadText.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout. Scrolling before the text is
                            // measured would be clamped. The saved offset is restored only when a
                            // description is present.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeadText != null) {
                        descHeadText.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // A local final copy, because the pending field may be cleared before the tasks
                // below finish.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams fetch stream metadata unless the URI equals
                    // lastFailedStreamUri. In that case the dialog opens at once with no stream
                    // section.
                    if (item.type.isLiveStream()) {
                        if (isNewStream(item.uri)) {
                            // Written again so the field stays set while the fetch runs, and a
                            // rotation reopens the lookup.
                            pendingTrackInfoItem = item;
                            // On a fetch error the basic track info is still shown, with no
                            // stream section, and a stream without a status page is recorded.
                            MetadataTask metadataTask = new MetadataTask(new Audio356470ShoutcastListener(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            // showTrackInfo posts to the handler, so dialog 2 opens after this
                            // prepare returns.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // The file's tags show with the track; a file that cannot be read is
                        // reported.
                        TrackInfoListener callback = new Audio356470TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback, new Audio356470ErrorTask(this));
                            trackInfoTask = assetTask;
                            try {
                                String fromUri = item.uri;
                                String path = fromUri;
                                // Asset paths are prefixed with the playlist folder when it is
                                // set. For example, folder "music" and URI "a.mp3" open
                                // "music/a.mp3"; a null or empty folder, or a playlist still
                                // loading, opens "a.mp3".
                                if (!(playlist == null || playlist.folder == null || "".equals(playlist.folder))) {
                                    path = playlist.folder + "/" + fromUri;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, and the catch below falls back to the basic
                                // info.
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException ioex) {
                                ioex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    // The basic-info Runnable is posted rather than run here, so
                                    // dialog 2 opens after this prepare returns.
                                    handler.post(new Audio356470ItemInfoTask(this, item));
                                }
                            }
                        } else {
                            FetchTask fetchTask = new FetchTask(callback, new Audio356470ErrorTask(this));
                            trackInfoTask = fetchTask;
                            // Non-asset items are fetched by URI with the same callbacks as
                            // assets.
                            fetchTask.execute(item.uri);
                        }
                    }
                } else {
                    // No item to look up, for example after a restore without a pending item, so
                    // the progress dialog is closed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so another list's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev417767.app825811.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev417767.app825811.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev417767.app825811.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or names an unknown state.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Playing:
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Blinking runs only while paused; the Playing, Stopped and Preparing
                        // cases stop it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar may have been dropped by onStop, so it is looked up
                            // again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stopped player shows a blank title, unless it already reads "no
                            // track".
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // After any state change the rows are redrawn so they reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev417767.app825811.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int position = intent.getIntExtra("com.mivorio.dev417767.app825811.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev417767.app825811.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev417767.app825811.extra.NOW_PLAYING_TEXT");
                    // Empty text falls back to "no track". While the service is stopped, other
                    // text is blanked instead, unless the title already reads "no track".
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev417767.app825811.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do on a track change
                } else if ("com.mivorio.dev417767.app825811.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev417767.app825811.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Registered for status-change, downloaded and deleted broadcasts; it redraws every row
     * whether or not this playlist is affected.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download, deletion or state change shows in the rows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives manager results. Loaded and expanded playlists replace the current one but keep the
     * saved shuffle and repeat modes. A missing saved playlist triggers an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev417767.app825811.Audio356470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old list. It is also true when the service has no playlist.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeat = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffle = getSavedShuffleMode();
                // The playlist is read from the manager's static holder, not from the broadcast's
                // extras.
                Playlist pl = Audio356470_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    // The saved modes are applied before syncing, so the service receives a list
                    // that already carries them.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A loaded playlist is written back at once, after the saved modes have been
                    // applied to it.
                    savePlaylist();
                    if (samePlaylist) {
                        // When the service held the old list, or none, it is switched to the new
                        // instance with resume position 0.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // The cache pass starts here if the cache service connected first.
                    startCacheSync();
                    updatePlayerControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Restart the blinking
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev417767.app825811.Audio356470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev417767.app825811.Audio356470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check and replacement as PLAYLIST_LOADED, except that the list is not saved
                // here, since the expand request asked the manager to save, and the controls are
                // not redrawn.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeat = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffle = getSavedShuffleMode();
                Playlist pl = Audio356470_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    startCacheSync();
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev417767.app825811.Audio356470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.mivorio.dev417767.app825811.Audio356470.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev417767.app825811.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws on an unknown status. Only an expand error needs handling, to
                    // stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev417767.app825811.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev417767.app825811.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
