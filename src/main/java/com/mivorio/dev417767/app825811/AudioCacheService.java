/*
 * Keeps an in-memory map of audio cache items for one active cache file and coordinates separate
 * services that download files, save and load cache files, and update a file that is not active;
 * their replies are received as local broadcasts. Commands arrive through onStartCommand or the
 * bound interface. onCreate attaches statusListener to the map and registers four inner receivers,
 * which update the map, the pending-download set and the activeDownloads counter, then rebroadcast
 * the results. Status changes stamp lastChangeTime, so saveIfChanged can tell when the map needs
 * saving, and the service saves and leaves the foreground when the counter returns to zero. A
 * static cacheRegistry holds maps by filename across instances, while savingFilename and
 * loadingFilename stop a second save or load of the same name from starting until its reply
 * arrives.
 */
package com.mivorio.dev417767.app825811;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Is both a started service (see onStartCommand) and a bound one, returning itself through
 * ServiceBinder. The receivers are registered with LocalBroadcastManager, which delivers on the
 * main thread, so the fields here are read and written without locks.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Counts the downloads that download() handed to the downloader, each of which put the service
     * in the foreground. Every finished, cancelled or failed pending item lowers it. At zero it is
     * clamped, the cache is saved if changed, and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * URLs handed to the downloader, or reported by it as DOWNLOADING, whose final reply has not
     * yet arrived. It is reset to null whenever it empties, so every reader goes through isPending
     * or checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the cache file that cacheMap belongs to, and empty when none is active. download and
     * cancelDownload stamp it on downloader intents, and FileDownloaderReceiver compares replies
     * against it to decide whether they belong to the current file.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight. It is null until onCreate sets it to "", and a request to save
     * the same name is dropped until a saver reply clears it.
     */
    private String savingFilename;
    /**
     * Name of the non-merge load in flight; loadCache refuses to start a second load of the same
     * name until a loader reply clears it.
     */
    private String loadingFilename;
    /**
     * A load deferred until the running save replies; AudioCacheSaverReceiver starts it and then
     * clears it, and loadCache or a LOADED reply for that name also clears it.
     */
    private String pendingFilename = "";

    //The item map for the current cache file
    AudioCacheMap cacheMap;
    /**
     * Static, so it outlives any one service instance and is shared by all of them. It maps cache
     * filenames to their in-memory maps and is created lazily by registerCache as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Each receiver field is non-null only while that receiver is registered; onCreate and
     * onDestroy use the null checks to register and unregister each receiver once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Both start at 0, so isChanged is false until a status change or a completed load stamps
     * lastChangeTime. When the SAVED reply arrives, lastSaveTime takes the time the save started,
     * so a change made while the save ran still counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Every broadcast sent and received here stays inside this app's process through this manager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Built once and then reused, so download resets its content text and PROGRESS replies update
     * the same builder before re-posting it.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Attached to every map this service adopts. It turns the map's removal result into a DELETED
     * broadcast naming the URL and the removed path, or into an ERROR broadcast whose message
     * names the path that could not be deleted.
     */
    private AudioCacheMap.RemovalCallback cacheCallback = new AudioCacheMap.RemovalCallback() {
        @Override
        public final void onRemoved(String from, String to, boolean ok) {
            if(ok)
            {
                broadcastDeleted(from, to);
            }
            else
            {
                broadcastError(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };


    //================================================================================================
    // Service setup

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh binder is made for each bind, and each one wraps this same instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Registration happens here rather than in the constructor because LocalBroadcastManager and
     * system services need a fully attached Context.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later, a notification must name an existing channel; the id
        // "audio_cache" has to match the one used in getNotificationBuilder, or the download
        // notification cannot be posted there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The constructor has already built a map, so normally that map is kept; it is replaced
        // only when it is null or the shared AudioCacheMap.EMPTY object.
        if(cacheMap==null || cacheMap==AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(cacheCallback);
        }
        // From here on, every status change in the current map goes through statusListener, which
        // stamps lastChangeTime and broadcasts STATUS_CHANGE.
        cacheMap.statusListener = statusListener;

        // Each filter names only the reply actions of one helper service, and each reply is
        // handled by its own inner receiver.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev417767.app825811.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev417767.app825811.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev417767.app825811.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev417767.app825811.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev417767.app825811.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev417767.app825811.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev417767.app825811.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev417767.app825811.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Setting "" here, rather than leaving the field null, gives startSaving and the
                // saver replies a defined "no save running" value to compare against.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev417767.app825811.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev417767.app825811.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev417767.app825811.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev417767.app825811.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev417767.app825811.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev417767.app825811.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev417767.app825811.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so replies to that save are not handled by
     * this instance.
     */
    @Override
    public void onDestroy() {
        // Each receiver is unregistered only if it was registered, and its field is then nulled so
        // a later onCreate on a new instance starts clean.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was just reset to "", so this save of currentFilename is not blocked by
        // an earlier save of the same name that is still in flight.
        saveIfChanged();

        // The map survives in the static cacheRegistry, so its callbacks are cleared to stop it
        // from calling back into this destroyed service.
        if(cacheMap!=null)
        {
            cacheMap.statusListener = null;
            cacheMap.removalCallback = null;
        }
        // So are those of the maps it switched away from, which stay registered too.
        if(cacheRegistry!=null) {
            for(AudioCacheMap map : cacheRegistry.values()) {
                if(map.statusListener==statusListener) {
                    map.statusListener = null;
                    map.removalCallback = null;
                }
            }
        }
        // Public methods check cacheMap for null and return defaults once it is cleared: "" from
        // getPath, false from isCached, and CacheItem.missing() from getItem.
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Nothing extra is freed here; the maps in cacheRegistry are kept.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * For SAVE_CACHE and LOAD_CACHE, a missing or empty EXTRA_FILENAME falls back to
     * currentFilename. START and SET_ITEM do nothing beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Ignore start action
        } else if(action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0)
            {
                filename = currentFilename;
            }
            // With EXTRA_ONLY_IF_CHANGED set, the save runs only when isChanged is true; without
            // it, the save always starts, subject to startSaving's own checks.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if(!onlyIfChanged || isChanged()) {
                saveCache(filename);
            }
        } else if(action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0)
            {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if(action.equals(ACTION_SET_ITEM)) {

        } else if(action.equals(ACTION_DOWNLOAD)) {
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );

        } else if(action.equals(ACTION_DELETE)) {
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));

        }

        // The system will not recreate the service with a null intent after killing it, because
        // this is not sticky.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The path is whatever the current map holds for the URL; with no map this returns "".
     */
    public String getPath(String url) {
        if(cacheMap!=null)
        {
            return cacheMap.getPath(url);
        }
        return "";
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING. The current filename is
     * attached so the CANCELLED reply counts as fromCurrent; the pending set and counter are
     * lowered only when that reply arrives, not here.
     */
    public void cancelDownload(String url) {
        if(cacheMap!=null && url!=null && url.length()>0) {
            CacheItem.CacheState status = cacheMap.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev417767.app825811.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, url);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the URL is cached in the current map, even when the path is empty or
     * the file is already gone. It returns false with no map, an empty URL, caching turned off, or
     * an uncached URL. Deleting an existing file is asynchronous, and its outcome arrives as a
     * DELETED or ERROR broadcast.
     */
    public boolean deleteCache(final String url) {
        if(cacheMap!=null)
        {
            if(url!=null && url.length()>0) {
                if(CachePreferences.isCachingEnabled()) {
                    if (cacheMap.isCached(url)) {
                        final String path = cacheMap.getPath(url);
                        if(path!=null && path.length() > 0) {
                            // The callback resets the item only after a successful delete, so on
                            // failure the item still points at the file.
                            if (new File(path).exists()) {
                                new DeleteTask(new DeleteTask.DeleteResultCallback() {
                                    @Override
                                    public void onResult(boolean ok) {
                                        if (ok) {
                                            cacheMap.setDownloaded(url, false);
                                            cacheMap.setStatus(url, CacheItem.CacheState.READY);
                                            broadcastDeleted(url, path);
                                        } else {
                                            broadcastError(url, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(new String[]{path});
                                return true;
                            } else {
                                //File doesn't exist, so fail silently
                                cacheMap.setDownloaded(url, false);
                                // With no file to delete, the item is reset quietly: no DELETED
                                // broadcast is sent, although the status change still sends
                                // STATUS_CHANGE.
                                cacheMap.setStatus(url, CacheItem.CacheState.READY);
                            }
                        }

                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * loadingFilename is set before the loader starts, so a second request for the same name is
     * ignored until a loader reply clears it. An empty or null name does nothing.
     */
    void loadCache(String filename) {
        if(filename!=null && filename.length()>0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(loadIntent);
            // A load started directly satisfies any deferred load of the same name, so the saver
            // receiver does not start it a second time.
            if(filename.equals(pendingFilename))
            {
                pendingFilename = "";
            }
        }
    }

    /**
     * EXTRA_FILE carries the URL that failed, and EXTRA_ERROR_MESSAGE the text to show.
     */
    void broadcastError(String url, String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends DOWNLOADED with the source URL and the local path of the file.
     */
    void broadcastDownloaded(final String url, final String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by deleteCache and by the map's removal callback.
     */
    void broadcastDeleted(final String url, final String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a cache file has been adopted or merged, naming that file.
     */
    void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; only the filename tells them apart.
     */
    void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this carries an empty EXTRA_FILE and no message, so listeners cannot
     * tell which item failed.
     */
    void sendError()
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Compares timestamps instead of using a dirty flag. Example: a change at 1000 during a save
     * that started at 900 leaves lastSaveTime at 900 once SAVED arrives, and 1000 > 900 keeps
     * isChanged true.
     */
    private boolean isChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Does nothing when currentFilename is empty, because startSaving rejects empty names.
     */
    private void saveIfChanged() {
        if(isChanged()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * A save is refused for an empty name, a null map, or a name already being saved. A save of a
     * different name replaces savingFilename, so a later reply for the earlier name no longer
     * matches and is dropped.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if(filename!=null && filename.length()>0 && map!=null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map is put into the static registry under this name before the saver starts.
            registerCache(filename, map);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            // The start time is echoed back in the SAVED reply and becomes lastSaveTime, so
            // changes made during the save stay unsaved.
            saveIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            savingFilename = filename;
            // Started as a foreground service, which on Android O and later obliges the saver to
            // call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Stores a persistent "notfound_<name>" flag in the private "AudioCacheService" preferences.
     * requestLoad checks this flag and skips such names from then on; nothing in this class clears
     * it.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename!=null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Asks the loader to read another cache file with EXTRA_MERGE_AND_DELETE set, so the LOADED
     * reply merges it into the current cache and deletes the file. Unlike loadCache, this does not
     * touch loadingFilename, so repeated calls can start repeated loads.
     */
    public void requestLoad(String filename) {
        if(filename.length()>0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if(prefs != null) {
                    // A name flagged by markNotFound is never loaded again, which avoids repeated
                    // FILE_NOT_FOUND round trips.
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if(!notFound)
            {
                // Merging the current file into itself is skipped.
                if (!filename.equals(currentFilename)) {
                    //Load the cache file so it can be merged into the current one
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    loadIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * Example: with "a" current, setActive("b") saves "a"'s map under "a", then switches with
     * merge off, adopting "b"'s registered map or starting on an empty one while "b" loads. With
     * no current name, merge is on, so items already in the map carry over into the new file.
     */
    public void setActive(String filename) {
        if(filename.length() > 0) {
            if (cacheMap != null) {
                // Activating the file that is already current changes nothing and does not save.
                if(filename.equals(currentFilename))
                {
                    return;
                }
                if(currentFilename!=null && currentFilename.length() > 0) {
                    //We are currently set to another item, so we save it before changing
                    registerCache(currentFilename, cacheMap);
                    saveCache(currentFilename);

                    setCurrentCache(filename, false);
                }
                else
                {
                    setCurrentCache(filename, true);
                }
            }
            else {
                // With no map (after onDestroy), a new map is built for the file.
                setCurrentCache(filename, false);
            }
        }
    }

    /**
     * With no map registered under filename, the current map (with merge) or else a new empty map
     * is registered at once and a disk load is started. When LOADED arrives for the current file,
     * this method runs again with merge set and adopts whatever map is registered under filename
     * by then.
     */
    private void setCurrentCache(String filename, boolean merge) {
        // A map may already be registered under this name from an earlier switch, a save, or the
        // map this method registered before the load finished.
        AudioCacheMap registeredCache = getCache(filename);
        if(registeredCache == null) {
            // Without merge, a new map is made so the previous file's map, which may still be
            // registered under its own name, is not changed by the new file.
            if(!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(cacheCallback);
            }
            cacheMap.statusListener = statusListener;
            // Registering now means a later call for the same name finds this map instead of
            // creating another one.
            registerCache(filename, cacheMap);
            loadCache(filename);
        }
        else {
            // The adopted map may have been detached in onDestroy or belong to an earlier
            // instance, so both callbacks are re-attached here.
            registeredCache.removalCallback = cacheCallback;
            registeredCache.statusListener = statusListener;

            //Sometimes we may have un-saved changes, which we want to copy before swapping cacheMap to the new map
            if(merge) {
                // When LOADED re-runs this for a map registered here, registeredCache is cacheMap
                // and nothing is merged.
                if(cacheMap!=null && registeredCache!=cacheMap) {
                    registeredCache.merge(cacheMap);
                }
            }
            cacheMap = registeredCache;
        }
        // Set last, after cacheMap points at the file's map, so FileDownloaderReceiver's
        // fromCurrent test and cacheMap refer to the same file.
        currentFilename = filename;
    }

    /**
     * Attached to each map this service adopts. Any status change stamps lastChangeTime,
     * broadcasts STATUS_CHANGE with the state's enum name and the URL, and is passed on to
     * externalListener when one is set.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState status) {
            // This timestamp is what isChanged compares against lastSaveTime.
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS,status.name());
            intent.putExtra(EXTRA_FILE,url);
            broadcastManager.sendBroadcast(intent);

            if(externalListener!=null)
            {
                externalListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Optional second listener, called after the broadcast; it is skipped when null.
     */
    private AudioCacheManager.StatusListener externalListener;
    /**
     * Each of these setters does nothing when there is no current map.
     */
    public void setStatus(String url, CacheItem.CacheState status) {
        if(cacheMap!=null) {
            cacheMap.setStatus(url, status);
        }
    }

    public void setProgress(String url, int progress) {
        if(cacheMap!=null) {
            cacheMap.setProgress(url, progress);
        }
    }

    /**
     * Pinning is stored as the map's downloaded flag; there is no separate pinned field here.
     */
    public void setPinned(String url, boolean pinned) {
        if(cacheMap!=null) {
            cacheMap.setDownloaded(url, pinned);
        }
    }

    /**
     * Safe when the set is null or the URL is null.
     */
    boolean isPending(String url) {
        return (pendingDownloads!=null && url!=null && pendingDownloads.contains(url));
    }

    /**
     * ArraySet ignores duplicates, so the DOWNLOADING reply that follows download() does not add
     * the URL twice.
     */
    private void addPending(String url) {
        if(pendingDownloads==null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Returns true when the URL is already pending, when a cached file already exists, or when a
     * download was started. Returns false with no map, an empty URL, or caching turned off. Only
     * the download branch raises activeDownloads and moves the service into the foreground.
     */
    public boolean download(String url, boolean overWrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A pending URL is not re-queued, and the counter is not raised again.
        if(isPending(url))
        {
            //If download is pending, don't ask for it to be prepared
            return true;
        }
        else {
            if (cacheMap != null && url != null && url.length() > 0) {
                // overWrite skips this check, so the item is downloaded again even if its file
                // exists.
                if (!overWrite && cacheMap.isCached(url)) {
                    //Audio is already in the cache
                    final String filePath = cacheMap.getPath(url);
                    File file = new File(filePath);
                    // A cached entry whose file is missing falls through to a fresh download.
                    if (file.exists()) {
                        //Audio is already downloaded, so no need to refresh it
                        cacheMap.setStatus(url, CacheItem.CacheState.READY);

                        //Let listeners know that this item is ready
                        final Intent intent = new Intent();
                        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FROM_URI, url);
                        intent.putExtra(EXTRA_TO_PATH, filePath);
                        broadcastManager.sendBroadcast(intent);

                        // Autoplay fires at once here, because no download reply will come to
                        // trigger it.
                        if (autoPlay && autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                //Nothing to do if the intent was cancelled
                            }
                        }
                        return true;
                    }
                    //Audio is in the cache, but is pointing to missing file so need to re-download
                }
                // Caching turned off makes this return false without queuing anything, even for a
                // URL not in the cache.
                if (CachePreferences.isCachingEnabled()) {
                    final Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Raised before startForeground. Each final reply for this URL lowers it
                    // again, and at zero the notification is removed.
                    ++activeDownloads;

                    // The same notification id is used by the PROGRESS updates, so they replace
                    // this notification rather than adding new ones.
                    startForeground(R.id.audio_download_notification, notification);

                    cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                    // Makes sure the cache directory exists; an existing directory is left as it
                    // is.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // A new path is created and stored in the map before the downloader starts, so
                    // the item points at the target file while it is still being downloaded.
                    final String filePath = cacheMap.createPath(url);
                    cacheMap.setPath(url, filePath);
                    final Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(EXTRA_FROM_URI, url);
                    downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(url));
                    downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    // Tags the download with the file that was current at request time. If the
                    // user switches files before the reply, it arrives as not fromCurrent and is
                    // routed to AudioCacheUpdater.
                    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if(autoPlayIntent!=null) {
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                    }
                    downloadIntent.putExtra(EXTRA_OVERWRITE, false);

                    //Reject web pages, keep to expected mime types
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);

                    // The URL is added to the pending set only after the downloader is started;
                    // until a final reply removes it, isPending makes later calls return early.
                    startService(downloadIntent);
                    addPending(url);
                    return true;
                }
            }
            // Reached with no map, an empty URL, or caching turned off.
            return false;
        }
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public boolean downloadNow(String url) {
        return download(url, false, false, null);
    }

    /**
     * The map exists from construction, with only its removal callback attached; statusListener is
     * added in onCreate.
     */
    public AudioCacheService() {
        currentFilename = "";
        pendingFilename = "";
        cacheMap = new AudioCacheMap(cacheCallback);
    }

    public boolean isCached(String url) {
        if(cacheMap!=null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    /**
     * Reports whether the current map contains the URL at all, unlike isCached; returns false with
     * no map.
     */
    public boolean isDownloaded(String url) {
        if(cacheMap!=null) {
            return cacheMap.contains(url);
        }
        return false;
    }

    /**
     * CacheItem.missing() stands for "no item" when there is no map.
     */
    public CacheItem getItem(String url) {
        if(cacheMap!=null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.missing();
    }

    /**
     * A null map removes the entry, and an empty or null name is ignored. The same map object can
     * be registered under several names.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if(filename!=null && filename.length()>0) {
            if(cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if(cacheRegistry != null) {
                if (cacheMap != null) {
                    // Replaces any map already registered under this name.
                    cacheRegistry.put(filename, cacheMap);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before anything has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if(filename!=null && filename.length()>0 && cacheRegistry!=null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Retrieve, or create, a NotificationBuilder instance, only once.
     *
     * @return NotificationBuilder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder uses the "audio_cache" channel created in onCreate. It is ongoing and alerts
        // only once, so later progress posts update the notification without alerting again.
        if (notificationBuilder == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

            notificationBuilder = builder;
            return builder;
        }

        return notificationBuilder;
    }

    /**
     * Returns the part after the last '/', falling back to the last '\' only when there is no '/'.
     * Example: "/data/files/song.mp3" gives "song.mp3", "dir\clip.ogg" gives "clip.ogg", and null
     * gives "".
     */
    private static String baseName(String path) {
        if(path==null) {
            return "";
        }
        //Strip off the directory part
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        // With no separator, the whole string is returned unchanged.
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a file that is not current. Replies identify the item by EXTRA_KEY, not
     * EXTRA_FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        /**
         * SAVED fires autoplay and broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR each settle
         * the pending entry and counter when the URL is pending. CANCELLED and ERROR send no
         * broadcast of their own.
         */
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.mivorio.dev417767.app825811.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_KEY);
                if(url!=null && url.length()>0) {
                    final String cachePath = intent.getStringExtra(EXTRA_PATH);
                    final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The autoplay intent arrives here because the DOWNLOADED extras were copied
                    // into the updater request.
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                //Nothing to do if the intent was cancelled
                            }
                        }
                    }
                    // Only a pending URL lowers the counter, so a URL that was never counted does
                    // not drain a download started elsewhere.
                    if(isPending(url)) {
                        //No further downloads pending for this item
                        pendingDownloads.remove(url);
                        if (pendingDownloads!=null && pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        broadcastDownloaded(url, cachePath);

                        // Example: two downloads running gives 2; this reply leaves 1 and the
                        // service stays in the foreground. The next final reply reaches 0, saves
                        // if changed, and removes the notification.
                        --activeDownloads;
                        if(activeDownloads<=0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        //Item wasn't pending, so just broadcast the fact that this item is ready
                        broadcastDownloaded(url, cachePath);
                    }
                }
            } else if("com.mivorio.dev417767.app825811.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error from the updater only settles the bookkeeping; the current map
                // is not touched.
                final String url = intent.getStringExtra(EXTRA_KEY);
                if(url!=null && url.length()>0) {
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // The counter is clamped at zero so it cannot go negative.
                        --activeDownloads;
                        if(activeDownloads<=0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.mivorio.dev417767.app825811.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_KEY);
                if(url!=null && url.length()>0) {
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if(activeDownloads<=0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader replies. Each branch acts on the current map when the reply is
     * fromCurrent or the map already contains the URL; otherwise the reply is ignored, except
     * DOWNLOADED, which is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True when the download was tagged with the file that is current now; a null or
            // different tag means the user switched files after requesting it.
            final boolean fromCurrent = (filename!=null && filename.equals(currentFilename));
            if("com.mivorio.dev417767.app825811.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    // Starting a download marks it pending but does not raise activeDownloads;
                    // only download() does that.
                    if(fromCurrent || cacheMap.contains(url)) {
                        final String filePath = intent.getStringExtra(EXTRA_TO_PATH);

                        //The download has started
                        cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                        addPending(url);

                        //Let listeners know that this item is downloading
                        final Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_DOWNLOADING);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra(EXTRA_FROM_URI, url);
                        bintent.putExtra(EXTRA_TO_PATH, filePath);
                        broadcastManager.sendBroadcast(bintent);
                    }
                }
            }
            // This test is a separate if, not part of the else-if chain, but since an action
            // matches only one string, at most one branch runs per reply.
            if("com.mivorio.dev417767.app825811.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {

                    if(fromCurrent || cacheMap.contains(url)) {
                        final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The status change stamps lastChangeTime through statusListener, so the
                        // save at zero active downloads records the finished item.
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                        final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    //Nothing to do if the intent was cancelled
                                }
                            }
                        }
                        // A fromCurrent reply is settled even if its URL is not pending. Example:
                        // counter 0 goes to -1, is clamped to 0, and the service saves and leaves
                        // the foreground.
                        if(fromCurrent || isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            broadcastDownloaded(url, filePath);

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } else {
                            // The URL is neither current-tagged nor pending, so it is only
                            // announced and the counter is not lowered.
                            broadcastDownloaded(url, filePath);
                        }

                    }

                    //When the download belongs to another cache file,
                    //that cache file needs to be updated with the downloaded item
                    if(!fromCurrent) {

                        // Forwarding needs a non-empty filename, URL and path. The original extras
                        // are copied first, then the filename, key and path are put explicitly,
                        // and the updater reports back through AudioCacheUpdaterReceiver.
                        final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            final Intent updateIntent = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updateIntent.putExtra(EXTRA_KEY, url);
                            updateIntent.putExtra(EXTRA_PATH, filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if("com.mivorio.dev417767.app825811.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification; the map's progress field is not set
                // here.
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if(url!=null && url.length()>0) {
                    if(fromCurrent || cacheMap.contains(url)) {
                        final long completed = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);

                        //Update progress notification
                        final long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                        //path is included, but we only want the last part - i.e. the base file name
                        //Strip off the directory part to leave just the file name, then use this file name in the progress text
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Only the file's base name is shown in the notification.
                        final String filePath = (path != null) ? baseName(path) : "";

                        // The byte counts are cast from long to int, so values above 2147483647
                        // wrap around.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(filePath)
                                .setProgress((int) total, (int) completed, false)
                                .build();
                        // Re-posting under the foreground id replaces the notification shown by
                        // startForeground.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("com.mivorio.dev417767.app825811.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The status is set to CANCELLED, and the item is kept in the map.
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if(url!=null && url.length()>0) {
                    if(fromCurrent || cacheMap.contains(url)) {
                        //The download was cancelled
                        cacheMap.setStatus(url, CacheItem.CacheState.CANCELLED);

                        // The same settling rule as DOWNLOADED: fromCurrent or pending removes the
                        // URL and lowers the counter.
                        if (fromCurrent || isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev417767.app825811.FileDownloader.broadcast.ERROR".equals(action)) {
                // The status is set to ERROR, the error is broadcast, and then the same pending
                // and counter settling runs as for a cancel.
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if(url!=null && url.length()>0) {
                    if(fromCurrent || cacheMap.contains(url)) {
                        //The download failed
                        cacheMap.setStatus(url, CacheItem.CacheState.ERROR);

                        // A non-empty message is sent with the url; otherwise sendError sends an
                        // empty one.
                        final String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            broadcastError(url, error);
                        } else {
                            sendError();
                        }
                        if (fromCurrent || isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies for a name other than savingFilename are dropped. Every outcome clears
     * savingFilename and starts any pendingFilename load. Only SAVED stamps lastSaveTime, with the
     * time the save started, making isChanged false until the next change.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        /**
         * SAVED, CANCELLED and ERROR share the same tail: clear savingFilename, then start any
         * deferred load.
         */
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.mivorio.dev417767.app825811.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename!=null && filename.equals(savingFilename)) {
                    // Falls back to the current time when the reply carries no start timestamp,
                    // which counts every change up to now as saved.
                    lastSaveTime = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                    final Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_SAVED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bintent);

                    // Cleared before the deferred load starts, so a new save request for any name
                    // can start from now on.
                    savingFilename = "";

                    // loadCache clears pendingFilename itself when the names match; the extra
                    // clear here also covers the case where loadCache refused the name.
                    if(pendingFilename!=null && pendingFilename.length()>0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.mivorio.dev417767.app825811.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime as it was, so isChanged stays true and a
                // later saveIfChanged tries again.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename!=null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(pendingFilename!=null && pendingFilename.length()>0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.mivorio.dev417767.app825811.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                //The save failed
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A failed save also leaves lastSaveTime as it was, so the changes still count as
                // unsaved.
                if (filename!=null && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";
                    if(pendingFilename!=null && pendingFilename.length()>0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies of two kinds, told apart by EXTRA_MERGE_AND_DELETE: merge loads
     * started by requestLoad, and plain loads started by loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        /**
         * Only a LOADED reply that is adopted or merged stamps lastChangeTime, so the result is
         * saved by the next saveIfChanged.
         */
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.mivorio.dev417767.app825811.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The loader echoes the merge flag back, which is how merge replies are told apart
                // from plain loads.
                final boolean isMove = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                boolean ok = false;
                if (filename!=null && filename.length()>0) {
                    // Merge path: the loaded map replaces the current one after absorbing its
                    // unsaved items and is registered under currentFilename. The source file is
                    // then deleted, flagged as not found, and removed from the registry.
                    if (isMove) {
                        // A merge whose source name has since become the current file is not
                        // merged into itself.
                        if (filename.length()>0 && !filename.equals(currentFilename)) {
                            //Merge the loaded cache into the current one
                            AudioCacheMap loaded = getCache(filename);
                            // Nothing is merged when no map is registered under the loaded name.
                            if (loaded != null) {
                                loaded.removalCallback = cacheCallback;
                                loaded.statusListener = statusListener;
                                // When the loaded map already is the current map, merge is
                                // skipped.
                                if(loaded != cacheMap && cacheMap!=null) {
                                    //Push any un-saved changes into the loaded one before replacing
                                    loaded.merge(cacheMap);
                                }
                                // Adopting the loaded map carries its items and the current file's
                                // unsaved items under the current name.
                                cacheMap = loaded;
                                // When currentFilename is empty, registerCache ignores this call
                                // and the map stays unregistered.
                                registerCache(currentFilename, cacheMap);

                                //The loaded file has been merged, so delete it
                                File mergedFile = AudioCacheService.this.getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final String absolutePath = mergedFile.getAbsolutePath();
                                if(mergedFile.exists())
                                {
                                    new DeleteTask(new DeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean ok) { }
                                    }).execute(new String[]{absolutePath});
                                }
                                // Flagging the name stops requestLoad from asking for the deleted
                                // file again.
                                markNotFound(AudioCacheService.this, filename);
                                if(cacheRegistry != null)
                                {
                                    // The merged name is dropped so getCache no longer returns a
                                    // map for it.
                                    cacheRegistry.remove(filename);
                                }
                                ok = true;
                            }
                        }
                    } else {
                        // A plain load is adopted only if its file is still current; a load for a
                        // file the user has left is not adopted.
                        if (filename.equals(currentFilename)) {
                            ok = true;
                            // Re-entering setCurrentCache with merge set adopts whatever map is
                            // registered under the name by now and merges the current map in when
                            // they differ.
                            setCurrentCache(filename, true);
                            if(filename.equals(pendingFilename))
                            {
                                pendingFilename = "";
                            }
                        }
                    }
                }
                // ok is false for an unadopted load or a merge with nothing registered, so those
                // send no LOADED broadcast.
                if(ok) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Merge loads never set loadingFilename, so only a plain load clears it.
                    if(!isMove) {
                        loadingFilename = "";
                    }
                }
            } else if("com.mivorio.dev417767.app825811.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load being tracked is reported as cancelled.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename!=null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if("com.mivorio.dev417767.app825811.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                //A file we were trying to load/update was not found
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file during a merge is only flagged, so no error is broadcast and
                // loadingFilename is untouched.
                final boolean isMove = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a plain load, the map already registered by setCurrentCache stays current,
                // so the file simply starts out with that map's contents.
                if(isMove) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            } else if("com.mivorio.dev417767.app825811.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                //The load generally failed
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean isMove = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors during merge loads are ignored; a plain load's error is reported without
                // a message and frees loadingFilename.
                if(!isMove && filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }


    //================================================================================================
    //Command actions

    public static final String ACTION_START =           "com.mivorio.dev417767.app825811.AudioCache.action.START";
    /**
     * Command actions accepted by onStartCommand; START and SET_ITEM only start the service.
     */
    public static final String ACTION_LOAD_CACHE =      "com.mivorio.dev417767.app825811.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD =        "com.mivorio.dev417767.app825811.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SAVE_CACHE =      "com.mivorio.dev417767.app825811.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_DELETE =          "com.mivorio.dev417767.app825811.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM =        "com.mivorio.dev417767.app825811.AudioCache.action.SET_ITEM";
    /**
     * Sent to AudioCacheUpdater to record a finished download in a cache file other than the
     * current one.
     */
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev417767.app825811.AudioCacheUpdater.action.SET_DOWNLOADED";


    //================================================================================================
    //Command extras

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev417767.app825811.extra.AUDIO_CACHE_FILENAME";
    /**
     * Used by SAVE_CACHE to make the save conditional on isChanged.
     */
    public static final String EXTRA_ONLY_IF_CHANGED =       "com.mivorio.dev417767.app825811.extra.ONLY_IF_CHANGED";
    /**
     * Private because only requestLoad sets it; the loader echoes it back in its replies.
     */
    private static final String EXTRA_MERGE_AND_DELETE =      "com.mivorio.dev417767.app825811.extra.MERGE_AND_DELETE";
    public static final String EXTRA_FILENAME =              "com.mivorio.dev417767.app825811.extra.FILENAME";
    public static final String EXTRA_FROM_URI =              "com.mivorio.dev417767.app825811.extra.FROM_URI";
    public static final String EXTRA_ACCEPT_HEADER =         "com.mivorio.dev417767.app825811.extra.ACCEPT_HEADER";
    public static final String EXTRA_TO_PATH =               "com.mivorio.dev417767.app825811.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP =             "com.mivorio.dev417767.app825811.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE =             "com.mivorio.dev417767.app825811.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY =              "com.mivorio.dev417767.app825811.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =       "com.mivorio.dev417767.app825811.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_STATUS =                "com.mivorio.dev417767.app825811.extra.STATUS";
    public static final String EXTRA_FILE =                  "com.mivorio.dev417767.app825811.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE =         "com.mivorio.dev417767.app825811.extra.ERROR_MESSAGE";
    /**
     * EXTRA_PATH and EXTRA_KEY carry the local path and URL in AudioCacheUpdater requests and
     * replies.
     */
    static final String EXTRA_PATH =                  "com.mivorio.dev417767.app825811.extra.PATH";
    static final String EXTRA_KEY =                   "com.mivorio.dev417767.app825811.extra.KEY";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev417767.app825811.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * EXTRA_PROGRESS_BYTES and EXTRA_TOTAL_BYTES are read as longs from downloader PROGRESS
     * replies.
     */
    private static final String EXTRA_PROGRESS_BYTES =        "com.mivorio.dev417767.app825811.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =           "com.mivorio.dev417767.app825811.extra.TOTAL_BYTES";


    //================================================================================================
    //Broadcasts

    // broadcast when a download has started
    public static final String BROADCAST_DOWNLOADING =    "com.mivorio.dev417767.app825811.AudioCache.broadcast.DOWNLOADING";

    // broadcast when a downloading has completed successfully
    public static final String BROADCAST_DOWNLOADED =     "com.mivorio.dev417767.app825811.AudioCache.broadcast.DOWNLOADED";

    // broadcast when deleting has completed successfully
    public static final String BROADCAST_DELETED =        "com.mivorio.dev417767.app825811.AudioCache.broadcast.DELETED";

    // broadcast when file is set to be in the cache, but is already cached
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev417767.app825811.AudioCache.broadcast.ALREADY_IN_CACHE";

    // broadcast when the cache has been saved
    public static final String BROADCAST_SAVED =          "com.mivorio.dev417767.app825811.AudioCache.broadcast.SAVED";

    // broadcast when a caching has been cancelled
    public static final String BROADCAST_CANCELLED =      "com.mivorio.dev417767.app825811.AudioCache.broadcast.CANCELLED";

    // broadcast when a file has been loaded
    public static final String BROADCAST_LOADED =         "com.mivorio.dev417767.app825811.AudioCache.broadcast.LOADED";

    // broadcast when an error has occurred
    public static final String BROADCAST_ERROR =          "com.mivorio.dev417767.app825811.AudioCache.broadcast.ERROR";

    // broadcast when a status change has occurred
    public static final String BROADCAST_STATUS_CHANGE =  "com.mivorio.dev417767.app825811.AudioCache.broadcast.STATUS_CHANGE";
}
