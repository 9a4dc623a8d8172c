/*
 * Keeps a CacheItem record per url for one audio cache file, guarded by the map's own monitor, and
 * persists the records as a JSON object keyed by url. The setters create a record on first use and
 * then report its new state to statusListener, while reads of an unknown url add nothing. read and
 * write move records between this map and a private app file. merge folds another map in and
 * deletes a downloaded file whose record now points elsewhere.
 */
package com.mivorio.dev417767.app825811;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The items of one audio cache file, keyed by url. The cache services reach one map from their
 * worker threads too, so every access holds its lock.
 */
public class AudioCacheMap {
    /**
     * Told when an entry's file is deleted: from is the url, to the file's path.
     */
    public interface RemovalCallback {
        void onRemoved(String from, String to, boolean ok);
    }

    /**
     * The shared "no map" value, compared by identity.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told of every change to an item, with the item's state after it.
     */
    public volatile AudioCacheManager.StatusListener statusListener;
    public volatile RemovalCallback removalCallback;

    /**
     * Guarded by this map's monitor.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(RemovalCallback removalCallback) {
        this.removalCallback = removalCallback;
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * Never returns null; an unknown url gets CacheItem.missing() and the map stays unchanged,
     * unlike entry.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.missing();
    }

    /**
     * This getter and the next two read one field of getItem's result, so an unknown url yields
     * the fields of CacheItem.missing().
     */
    public String getPath(String url) {
        return getItem(url).path;
    }

    public CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    public boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    /**
     * Reached only from the synchronized setters, which already hold the lock; it adds an empty
     * CacheItem the first time a url is set.
     */
    private synchronized CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * The volatile listener is read once into a local, so a concurrent reset to null between the
     * check and the call cannot throw. Setters call this while holding the lock, so the listener
     * runs inside it and getStatus re-enters it.
     */
    private void changed(String url) {
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, getStatus(url));
        }
    }

    public synchronized void setStatus(String url, CacheItem.CacheState state) {
        entry(url).state = state;
        changed(url);
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        entry(url).downloaded = downloaded;
        changed(url);
    }

    public synchronized void setPath(String url, String path) {
        entry(url).path = path;
        changed(url);
    }

    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
        changed(url);
    }

    /**
     * The app's own folder on external storage, which needs no permission.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev417767.app825811/files/audio").getAbsolutePath();
    }

    /**
     * A file in getDirectory() named after the url, with the url's hash in front so two urls
     * with the same file name do not collide.
     */
    public String createPath(String url) {
        // Integer.toHexString prints negative hashes as unsigned, so a hashCode of -1 gives the
        // prefix ffffffff. The rest of the name is what URLUtil guesses from the url alone.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_"
                + URLUtil.guessFileName(url, null, null)).getAbsolutePath();
    }

    /**
     * Copies other's entries into this map; where that replaces a downloaded file at another
     * path, the replaced file is deleted and reported.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> incoming;
        // The other map is copied under its own lock, which is then released, so the two maps'
        // locks are never held together.
        synchronized (other) {
            incoming = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
            CacheItem old;
            synchronized (this) {
                // The CacheItem objects are shared with other, not copied, and no status
                // notification is sent for merged urls.
                old = items.put(entry.getKey(), entry.getValue());
            }
            // A file is deleted only when the old record was downloaded and had a path, and the
            // new record names a different path; an unchanged path keeps the file. Deletion and
            // the callback run outside this map's lock.
            if (old != null && old.downloaded && old.path.length() > 0 && !old.path.equals(entry.getValue().path)) {
                boolean ok = new File(old.path).delete();
                RemovalCallback callback = removalCallback;
                if (callback != null) {
                    callback.onRemoved(entry.getKey(), old.path, ok);
                }
            }
        }
    }

    /**
     * Reads a cache file from the app's private files; a missing one throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end, which ends the loop; the whole file is buffered before
            // parsing.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
                String url = urls.next();
                // Each record needs state, downloaded, path and progress. A missing key throws
                // JSONException, and valueOf throws IllegalArgumentException for an unknown state
                // name; both are rethrown as IOException below.
                JSONObject record = json.getJSONObject(url);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.downloaded = record.getBoolean("downloaded");
                item.path = record.getString("path");
                item.progress = record.getInt("progress");
                map.items.put(url, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(filename + " is not an audio cache file", e);
        }
    }

    void write(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Only building the JSON holds the lock; the file is written after the lock is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                            .put("downloaded", item.downloaded).put("path", item.path).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
