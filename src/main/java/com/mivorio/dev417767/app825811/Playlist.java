/*
 * Holds a list of AudioItems with a separate play order and a current row, and moves through them
 * with previous() and next() according to the shuffle and repeat modes. PlaylistBuilder creates a
 * Playlist from parallel resource arrays, fetching the RSS feed of each podcast entry and
 * appending one track per item with an enclosure. cancel() can be called from another thread and
 * disconnects the open feed. PlaylistLoader saves a Playlist as one JSON object in private app
 * storage and rebuilds it, keeping order and the current row. Tracks enter only through add(),
 * which keeps order in step with the rows.
 */
package com.mivorio.dev417767.app825811;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks with its current track, play order and modes.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is a skip by the user; TRACK_END follows the repeat mode.
     */
    public enum AdvanceReason { MANUAL, TRACK_END }

    /**
     * The owning screen's class name; playlists with the same id are the same playlist.
     */
    public String id;
    /**
     * The asset folder, a slash, then the playlist's own name.
     */
    public String name;
    /**
     * The asset sub-folder that holds the playlist's bundled tracks.
     */
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    public String album;
    public String options;
    public String parent;
    public String sourceUri;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * When the tracks were built, ms since the epoch; saving keeps it, so the age counts from
     * the expansion.
     */
    long timestamp;

    /**
     * Rows in the order they were added; currentIndex and the entries of order are indexes into
     * this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Track indexes in play order; shuffle reorders it, the rows keep their order.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex turns any invalid index into -1.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Any out-of-range index, -1 included, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Example: 5 on a 3-track list clears the current track to -1 rather than keeping a bad
        // index.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps a caller's "not found" -1 from matching "no current track".
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Compares with ==, so only this very AudioItem object is found, never an equal one.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first row whose uri equals the argument; later rows with the same uri are never
     * returned.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same logical playlist: the same screen's, whatever its tracks.
     */
    public boolean matches(Playlist other) {
        // With a null id, two playlists match only when they are the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Same playlist with the same tracks in the same rows.
     */
    public boolean isIdentical(Playlist other) {
        if (other == this) {
            return true;
        }
        // The size check keeps the row loop inside both lists; isSameAs decides each row.
        if (!matches(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(Playlist other) {
        return other == this;
    }

    /**
     * Only order is reshuffled, with a new Random each call; rows and currentIndex stay, so the
     * current track keeps its row but gets a new place in play order.
     */
    public void shuffle() {
        Collections.shuffle(order, new Random());
    }

    /**
     * The current track's place in play order: its slot in order when shuffling, its row
     * otherwise; -1 when there is no current track.
     */
    private int position() {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    /**
     * The inverse of position(): maps a play-order slot back to a row.
     */
    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the track before the current one in play order, wrapping to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            // Example with 3 tracks in sequence: from row 0, position 0 wraps to row 2. With no
            // current track, position -1 also wraps to the last slot.
            int position = position();
            currentIndex = trackAt(position <= 0 ? items.size() - 1 : position - 1);
        }
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; past
     * the last track only ALL_TRACKS, or a manual skip, wraps to the first. Returns false when
     * there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one holds only while there is a current track; without one it falls through and
        // starts at the first slot.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With no current track position() is -1, so this becomes 0, the first slot.
        int position = position() + 1;
        if (position >= items.size()) {
            // Example: 3 tracks, repeat OFF, a track ends at slot 2. Slot 3 is past the end, so
            // this returns false and currentIndex stays on the last track. With ALL_TRACKS or a
            // MANUAL skip it becomes slot 0.
            if (reason == AdvanceReason.TRACK_END && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * True when some entry of the arrays is a feed that expansion turns into tracks.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArrayRes);
        String[] files = res.getStringArray(trackFilesArrayRes);
        // Stops at the shorter array, so extra entries in either are ignored; a podcast entry with
        // an empty file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order gets the new row's index before the row is appended, because size() equals that index
     * at this point; a fresh playlist's order is therefore 0, 1, 2 and so on.
     */
    private void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    /**
     * Builds a playlist from the four parallel track arrays. Feed entries are fetched and turned
     * into their episodes, so building one blocks on the network; cancel() may be called from
     * another thread meanwhile.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String description;
        public String author;
        public String imageUrl;
        public String category;
        public String album;
        public String options;
        public String parent;
        public String sourceUri;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private enum State { PENDING, RUNNING, DONE }

        /**
         * Written by build() and read, along with cancelled, from other threads, hence volatile;
         * it goes from PENDING to RUNNING to DONE, and DONE is set even when build() fails.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        /**
         * The feed connection in use, or null; cancel() disconnects it to stop a blocked read.
         */
        private volatile HttpURLConnection connection;
        /**
         * Empty until addTracks(), so build() without it gives a playlist with no tracks.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesArrayRes, int titlesArrayRes,
                                         int descriptionsArrayRes, int trackTypesArrayRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArrayRes), res.getStringArray(titlesArrayRes),
                    res.getStringArray(descriptionsArrayRes), res.getStringArray(trackTypesArrayRes));
        }

        /**
         * The arrays are kept as given; build() indexes all four with the files index, so the
         * other three need at least as many entries as files.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Sets the flag first so the loops in build() and addEpisodes() stop. It then disconnects
         * any feed still open. The local copy is needed because addEpisodes() may set the field to
         * null at the same moment.
         */
        public void cancel() {
            cancelled = true;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        /**
         * Returns null when a feed cannot be fetched or read.
         */
        public Playlist build() {
            // Set before any work, so isRunning() is true for the whole network wait.
            state = State.RUNNING;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.name = name;
                // Example: name "music/jazz" gives folder "music"; a name without a slash is its
                // own folder.
                playlist.folder = (name != null && name.indexOf('/') >= 0) ? name.substring(0, name.indexOf('/')) : name;
                playlist.description = description;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.category = category;
                playlist.album = album;
                playlist.options = options;
                playlist.parent = parent;
                playlist.sourceUri = sourceUri;
                playlist.expandMode = expandMode;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // A cancel between entries ends this loop, and the tracks added so far are still
                // returned.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.parse(trackTypes[i]);
                    // A podcast entry's file is the feed URL; its own title and description are
                    // not used, since each episode brings its own.
                    if (type == AudioItem.Type.PODCAST) {
                        addEpisodes(playlist, files[i]);
                    } else {
                        playlist.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // Shuffled only after every track is in, so the play order covers all rows.
                if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                // Taken after expansion, so the playlist's age counts from when the feeds were
                // read.
                playlist.timestamp = System.currentTimeMillis();
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                state = State.DONE;
            }
        }

        /**
         * Each RSS item with an enclosure becomes a remote track.
         */
        private void addEpisodes(Playlist playlist, String feedUrl) throws IOException, XmlPullParserException {
            // Kept in the field so cancel() can reach it while the parser waits on the network.
            connection = FileFetcher.open(feedUrl, "application/rss+xml, application/xml, text/xml");
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration or the stream.
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        // The title, description and enclosure tags are taken only inside an item,
                        // so the channel's own title and description are skipped.
                        if ("item".equals(tag)) {
                            episode = new AudioItem(null, "", "", AudioItem.Type.REMOTE);
                        } else if (episode != null && "title".equals(tag)) {
                            episode.title = parser.nextText().trim();
                        } else if (episode != null && "description".equals(tag)) {
                            episode.description = parser.nextText().trim();
                        } else if (episode != null && "enclosure".equals(tag)) {
                            // A missing url attribute leaves uri null, and the episode is then
                            // dropped at its end tag.
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        if (episode != null && episode.uri != null) {
                            playlist.add(episode);
                        }
                        // Cleared so tags between items are not credited to the last episode.
                        episode = null;
                    }
                }
            } finally {
                // Cleared after disconnecting, so a later cancel() finds nothing to disconnect.
                connection.disconnect();
                connection = null;
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoaderMode { IDLE, READING, WRITING, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED, which the copy loop in read()
         * checks on every buffer.
         */
        public volatile LoaderMode mode = LoaderMode.IDLE;
        /**
         * From the header of the file read: when its tracks were built.
         */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by read() and used by toPlaylist(), so read() must succeed first.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return mode == LoaderMode.READING;
        }

        public boolean isWriting() {
            return mode == LoaderMode.WRITING;
        }

        public boolean isCancelled() {
            return mode == LoaderMode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == LoaderMode.FAILED;
        }

        /**
         * CANCELLED is final: no later mode replaces it, so a cancelled load still reports
         * cancelled after read() or write() ends.
         */
        private void setMode(LoaderMode newMode) {
            if (mode != LoaderMode.CANCELLED) {
                mode = newMode;
            }
        }

        /**
         * Reads the file and its header; a missing file throws FileNotFoundException.
         */
        public void read(Context context, String filename) throws IOException {
            setMode(LoaderMode.READING);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel stops the copy early, and the partial text is still handed to the JSON
                // parser.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // The timestamp is required; a file without it is reported as not a playlist.
                timestamp = json.getLong("timestamp");
                setMode(LoaderMode.IDLE);
            } catch (JSONException e) {
                setMode(LoaderMode.FAILED);
                throw new IOException(filename + " is not a playlist", e);
            } catch (IOException e) {
                setMode(LoaderMode.FAILED);
                throw e;
            }
        }

        /**
         * The playlist read by read().
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                result.timestamp = timestamp;
                // JSONObject.put with a null value stores no key, so fields written as null come
                // back as null through these fallbacks.
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.category = json.optString("category", null);
                result.album = json.optString("album", null);
                result.options = json.optString("options", null);
                result.parent = json.optString("parent", null);
                result.sourceUri = json.optString("sourceUri", null);
                // valueOf throws IllegalArgumentException on an unknown name, which the catch
                // below reports as a damaged file.
                result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // The title and description use optString without a fallback, so a missing one
                    // becomes an empty string, while a missing uri or type is an error.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.add(item);
                }
                JSONArray order = json.getJSONArray("order");
                // Cleared because add() above has already filled it with 0 to n-1; the saved order
                // replaces it, so a shuffle survives save and load.
                result.order.clear();
                for (int i = 0; i < order.length(); i++) {
                    result.order.add(order.getInt(i));
                }
                // Set after the rows are in, so the saved index is checked against the full list;
                // an out-of-range value becomes -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("the playlist file is damaged", e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            setMode(LoaderMode.WRITING);
            try {
                JSONObject out = new JSONObject();
                // The build time is saved, not the write time, so a reloaded playlist keeps its
                // original age.
                out.put("timestamp", playlist.timestamp);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("imageUrl", playlist.imageUrl);
                out.put("category", playlist.category);
                out.put("album", playlist.album);
                out.put("options", playlist.options);
                out.put("parent", playlist.parent);
                out.put("sourceUri", playlist.sourceUri);
                out.put("expandMode", playlist.expandMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                // The tracks are written in row order, not play order, so the saved order and
                // currentIndex still point at the same rows after reading.
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                out.put("order", new JSONArray(playlist.order));
                // MODE_PRIVATE replaces any earlier file of the same name rather than appending.
                try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    file.write(out.toString().getBytes("UTF-8"));
                }
                setMode(LoaderMode.IDLE);
            } catch (JSONException e) {
                setMode(LoaderMode.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setMode(LoaderMode.FAILED);
                throw e;
            }
        }
    }
}
