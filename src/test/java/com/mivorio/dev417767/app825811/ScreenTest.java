/*
 * Drives each screen activity end to end under Robolectric. The local media server is started once
 * per class, and the audio service is started afresh for each test. launch() builds the activity
 * named by the parameter and runs the services it started; for screens that don't auto-play it
 * taps the first row, so every test begins with track 0 playing. Helpers lay the RecyclerView out
 * so its rows exist and find context menu items by their title. Each user action is followed by
 * TestSupport.runStartedServices, so requests reach the player before the asserts, and finish()
 * tears the activity and services down.
 */
package com.mivorio.dev417767.app825811;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each screen driven as a user would: launched, tapped, long-pressed, its menus and buttons
 * used, rotated and restarted, with the stubs/ media server behind it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Its row is looked up by URI with row() rather than by a fixed position.
     */
    private static final String REMOTE = "http://localhost:8765/remote.mp3";

    /**
     * Each screen, and whether a fresh launch plays its first track.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The boolean decides in launch() whether the test must tap row 0 to start playback.
        return Arrays.asList(new Object[][]{{"Audio356468", false}, {"Audio356469", true}, {"Audio356470", true}, {"Audio356473", false},
                {"Audio356474", true}});
    }

    private final String screen;
    private final boolean autoPlays;
    private Application app;
    private AudioService audio;
    /**
     * Kept so finish() can tear the activity down and tests can recreate it; after recreate() the
     * activity field has to be read again.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(String screen, boolean autoPlays) {
        this.screen = screen;
        this.autoPlays = autoPlays;
    }

    @BeforeClass
    public static void startMediaServer() {
        TestSupport.startServer();
    }

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask work runs inline when it is executed, so background loads such as track info
        // finish before the next assert; one test swaps in an executor that drops tasks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Tags are registered for an asset by where it starts in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Started before the activity, and the returned AudioService is the instance every assert
        // reads.
        audio = TestSupport.startServices();
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class)).setup();
        activity = controller.get();
        // Processes the intents the screen sent during setup before playback is checked against
        // autoPlays.
        TestSupport.runStartedServices();
        assertEquals(autoPlays, audio.isPlaying());
        if (!autoPlays) {
            // rowView lays the list out first; without a layout findViewHolderForAdapterPosition
            // returns null.
            rowView(0).performClick();
            TestSupport.runStartedServices();
        }
    }

    @After
    public void finish() {
        // Torn down in the reverse order of launch(): first the activity, then the services.
        controller.pause().stop().destroy();
        TestSupport.stopServices();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int row(String uri) {
        Playlist playlist = audio.getPlaylist();
        // Looks up the player's current playlist; asset rows are found by their plain file name,
        // as in row("bell.ogg").
        return playlist.indexOfUri(uri);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Runs the started services so the button's request to the player is carried out before
        // the caller asserts.
        TestSupport.runStartedServices();
    }

    private RecyclerView layOutList(int height) {
        RecyclerView list = list();
        // Exactly 480 pixels wide by the given height; 2000 pixels gives all six rows views, while
        // a height of 1 leaves only a few rows laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    private View rowView(int index) {
        // Throws NullPointerException if the index has no laid-out row.
        return layOutList(2000).findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Long-presses a row and picks the context menu item with this title, or returns null when
     * the menu does not offer it.
     */
    private MenuItem contextItem(int index, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu has the row's registered creator fill the menu the way a long press
        // would.
        rowView(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matched against the resolved string, so two items with the same title return the
            // first.
            if (menu.getItem(i).getTitle().equals(app.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int index, int title) throws Exception {
        MenuItem item = contextItem(index, title);
        // The title string becomes the failure message when the menu lacks the item.
        assertNotNull(app.getString(title), item);
        // Goes straight to the activity's handler, then the services carry out what it sent.
        activity.onContextItemSelected(item);
        TestSupport.runStartedServices();
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirst() {
        // Each screen's title resource is named <screen>_activity_title.
        assertEquals(app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName())),
                activity.getTitle().toString());
        // The feed entry was expanded into its two episodes through the PlaylistManager.
        assertEquals(6, list().getAdapter().getItemCount());
        // The expansion saved the playlist to <screen>_playlist.json in private file storage.
        assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertEquals(audio.getCurrentItem().title, text(R.id.track_title));
        // Hardware volume keys change the music stream while this screen is showing.
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        // The controls take the toolbar theme's text colour: opaque, and not the bar's own.
        int color = ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor();
        assertEquals(0xFF, Color.alpha(color));
        assertNotEquals(ThemeUtils.getAttrColor(activity, R.attr.colorPrimary), color);
        // SRC_IN keeps the icon's shape and paints it entirely in the control colour.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
    }

    @Test
    public void aSecondLaunchLeavesThePlayingTrackAlone() throws Exception {
        // Row 2 is played first, so the check after the second launch can tell playback was not
        // reset to 0.
        rowView(2).performClick();
        TestSupport.runStartedServices();
        // The new screen's connection to the player arrives only after its list is there.
        shadowOf(app).declareActionUnbindable("com.mivorio.dev417767.app825811.audio.action.START");
        // Counted before the second screen is built, so the connection at this index belongs to
        // the new screen.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        ActivityController<? extends Activity> second = Robolectric.buildActivity(activity.getClass()).setup();
        TestSupport.runStartedServices();
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(bound);
        // The connection is handed the service's binder by hand, only after runStartedServices has
        // let the new list load.
        connection.onServiceConnected(new ComponentName(app, AudioService.class), audio.onBind(null));
        TestSupport.runStartedServices();
        // Still 2: the new screen's connection did not restart playback at the first track.
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying());
        second.pause().stop().destroy();
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() throws Exception {
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // clickMenuItem runs the handler at once; the refresh action view stays expanded until the
        // queued service work reports back.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        TestSupport.runStartedServices();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void theControlsPlayPauseSkipSeekAndStop() throws Exception {
        rowView(2).performClick();
        TestSupport.runStartedServices();
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // After 600 ms paused, the elapsed-time label is invisible, and resuming play makes it
        // visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals(3, audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(2, audio.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 5000 ms is shown as
        // 0:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        TestSupport.idle();
        // At least 5000, because playback may move on before the position is read.
        assertTrue(audio.getCurrentPosition() >= 5000);
        assertEquals("0:05", text(R.id.time_current));

        // In a list one pixel high, "Go to current track" brings the playing row into view.
        layOutList(1);
        // The list is already laid out one pixel high, so laying it out again applies the scroll
        // this item asks for.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(2, ((LinearLayoutManager) layOutList(1).getLayoutManager()).findLastVisibleItemPosition());
        shadowOf(activity).clickMenuItem(R.id.stop);
        // The stop reaches the player only after its services run.
        TestSupport.runStartedServices();
        assertTrue(audio.isStopped());
        // Once a track was shown, stopping blanks the title.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() throws Exception {
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        // Saved so the test can check that turning shuffle on changes the tint to the play
        // button's filter.
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(((ImageView) activity.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // Each tap steps the repeat mode, OFF to ONE_TRACK and then to ALL_TRACKS, with a toast
        // naming the new mode.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // Menu items set each mode directly rather than stepping through them.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // Called by hand so the menu's checked state is read after it reflects the player's modes.
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsAStreamsStatusAFilesTagsOrSaysItFailed() throws Exception {
        // The info dialog for the live stream shows its details, e.g. a bitrate of 128 formatted
        // with metadata_bitrate.
        select(row("http://localhost:8765/live.mp3"), R.string.audio_context_menu_track_info);
        TestSupport.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        TextView stream = (TextView) info.findViewById(R.id.shoutcast_text);
        assertTrue(stream.getText().toString().contains(app.getString(R.string.metadata_bitrate, 128)));
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it first makes it.
        activity.removeDialog(2);

        AssetFileDescriptor file = app.getAssets().openFd(screen + "/bell.ogg");
        // The artist tag is keyed by the asset's data source, which the transform from launch()
        // reduces to its start offset.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
                file.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Tones");
        select(row("bell.ogg"), R.string.audio_context_menu_track_info);
        TestSupport.idle();
        info = ShadowDialog.getLatestDialog();
        assertEquals("Mivorio Tones", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        info.dismiss();

        // Metadata lookup for REMOTE now throws, and the screen answers with a toast instead of a
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE, new java.util.HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        select(row(REMOTE), R.string.audio_context_menu_track_info);
        TestSupport.idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongPressSetsASoundAndSharesATrack() throws Exception {
        // Storage is mounted, both permissions are granted and a writable MediaStore entry exists,
        // so choosing the alarm sound needs no prompts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        shadowOf(app.getContentResolver()).registerOutputStream(android.net.Uri.parse(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), new java.io.ByteArrayOutputStream());
        select(row("chime.ogg"), R.string.audio_context_menu_alarm_sound);
        // Choosing the alarm sound sets a default alarm ringtone URI.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Sharing a row starts ACTION_SEND with text that ends in the row's URI.
        select(row(REMOTE), R.string.audio_context_menu_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(REMOTE));

        shadowOf(activity).clickMenuItem(R.id.share);
        share = shadowOf(app).getNextStartedActivity();
        // The options menu share sends the now-playing text wrapped in the listening_to string.
        assertEquals(app.getString(R.string.listening_to, audio.getNowPlayingText()), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingASoundAsksForWriteSettingsThenForStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for WRITE_SETTINGS leaves the app unable to change settings, so the screen
        // must first ask.
        shadowOf(appOps).setMode(android.app.AppOpsManager.strOpToOp(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS),
                android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        select(row("bell.ogg"), R.string.audio_context_menu_notification_sound);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog starts the system's write-settings screen for a result.
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Allowed before the result is returned, so the screen then moves on to request storage
        // access.
        shadowOf(appOps).setMode(android.app.AppOpsManager.strOpToOp(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS),
                android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getContentResolver()).registerOutputStream(android.net.Uri.parse(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), new java.io.ByteArrayOutputStream());
        // The answer reuses the request code and permissions the screen asked with, marked
        // granted.
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        TestSupport.runStartedServices();
        // The notification sound is set only after both permissions are in place.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void theCacheDownloadsPlaysAndDeletesATrack() throws Exception {
        int remote = row(REMOTE);
        // Download and play caches REMOTE and plays the local copy, so the player is not
        // streaming.
        select(remote, R.string.audio_context_menu_download_and_play);
        assertTrue(audio.isPlaying());
        assertEquals(remote, audio.getPlaylist().getCurrentIndex());
        assertFalse(audio.isStreaming());
        assertEquals("downloaded", ((TextView) rowView(remote).findViewById(R.id.row_state)).getText().toString());

        // Paused, the position is kept; "Play from the start next time" drops it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(R.id.pause);
        // After 2 s of play, pausing stores a position above 0 in the cache entry.
        assertTrue(TestSupport.cache().getItem(REMOTE).progress > 0);
        select(remote, R.string.audio_context_menu_reset_position);
        assertEquals(0, TestSupport.cache().getItem(REMOTE).progress);
        select(remote, R.string.audio_context_menu_delete_cached_file);
        // Once the cached file is deleted, the row offers Download again.
        assertNotNull(contextItem(remote, R.string.audio_context_menu_download));
    }

    @Test
    public void rotationAndRestartKeepTheScreensState() throws Exception {
        select(row("http://localhost:8765/live.mp3"), R.string.audio_context_menu_track_info);
        TestSupport.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        // A download left QUEUED is taken up again once the new screen holds its list.
        TestSupport.cache().setStatus(REMOTE, CacheItem.CacheState.QUEUED);
        // recreate() builds a new activity instance, which the activity field is then set to.
        controller.recreate();
        activity = controller.get();
        TestSupport.runStartedServices();
        assertEquals(6, list().getAdapter().getItemCount());
        // The QUEUED download has completed once the services ran.
        assertTrue(TestSupport.cache().isCached(REMOTE));
        // The system reopens a managed dialog after a rotation, which Robolectric does not; the
        // new screen fills it from the state it kept.
        activity.showDialog(2);
        Dialog shown = ShadowDialog.getLatestDialog();
        // A new dialog instance showing the same stream text.
        assertNotSame(info, shown);
        assertEquals(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString(),
                ((TextView) shown.findViewById(R.id.shoutcast_text)).getText().toString());
        assertTrue(audio.isPlaying());

        controller.pause().stop();
        // A stop and restart without recreation must still bring back the list and the playing
        // track's title.
        TestSupport.runStartedServices();
        controller.restart().start().resume();
        TestSupport.runStartedServices();
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals(audio.getCurrentItem().title, text(R.id.track_title));
        // The cache registry outlives the test.
        TestSupport.cache().deleteCache(REMOTE);
        // Idling lets the deletion finish before the test ends.
        TestSupport.idle();
    }

    @Test
    public void aRotationWhileAnAssetsInfoLoadsStillShowsTheTrack() throws Exception {
        // Drops every AsyncTask, so the info load never finishes and only the wait dialog is left.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        select(row("bell.ogg"), R.string.audio_context_menu_track_info);
        // Read from the playlist now, before the rotation, to compare with the reopened dialog.
        String title = audio.getPlaylist().getItem(row("bell.ogg")).title;
        controller.recreate();
        activity = controller.get();
        // The system reopens the wait dialog before the new screen's list is loaded.
        activity.showDialog(3);
        TestSupport.idle();
        // The reopened wait dialog must still show the title of the track chosen before the
        // rotation.
        assertEquals(title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }
}
