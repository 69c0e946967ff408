/*
 * Keeps a station's tracks with the position and play modes, and works out which track comes next
 * or before. Tracks enter only through a PlaylistExpander, which gathers AudioItems from resource
 * arrays or fetched M3U lists and copies them into a new Playlist in build(), or through a
 * PlaylistLoader, which reads the same fields back from JSON. currentIndex and shuffleHistory are
 * kept in step: setCurrentIndex appends to the history, and previous() in shuffle pops it. Only
 * the expander's and loader's state is volatile, so they can be cancelled from another thread; the
 * playlist itself has no locking.
 */
package com.ixlevan.jabarradios;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its current index and its shuffle and repeat modes. A station
 * builds it from its four resource arrays with a PlaylistExpander; an expandable one (holding
 * "playlist" entries) is expanded by the station's PlaylistManager and kept in a JSON file through
 * a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Where a playlist comes from: AUTOMATIC ones are built by the app from a station's arrays. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /** Why the playlist moves on: the user asked (MANUAL) or the current track ended (COMPLETED). */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /** The station's playlist tag; also the folder under the app's assets of its asset tracks. */
    public String id = "";
    /** The class name of the activity that owns the playlist. */
    public String name = "";
    /**
     * build() sets folder to the same value as id.
     */
    public String folder = "";
    public String ownerClassName = "";
    public String streamUrl = "";
    public String iconUrl = "";
    public String title = "";
    public String subtitle = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Only stored and read back with the JSON file here; nothing in this class acts on it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by build() and fromJson; nothing here removes or reorders tracks, so indexes
     * stay stable.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Stays -1 until setCurrentIndex or previous() picks a track.
     */
    private int currentIndex = -1;
    /** The tracks played in this round of shuffle, in order, so previous() can go back. */
    private final List<Integer> shuffleHistory = new ArrayList<>();
    /**
     * Unseeded, so the shuffle order differs from run to run.
     */
    private final Random random = new Random();

    /**
     * Package-private: the nested expander and loader create the instances.
     */
    Playlist() {
    }

    /**
     * Comparisons need no preparation: isSameAs compares ids and matches compares identity. Kept
     * for the callers that call it before comparing.
     */
    public static void prepareComparison() {
    }

    /** True when the station's arrays hold a "playlist" entry, which only expanding can fill in. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Pairs types and files by position and stops at the shorter array.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i], files[i]).isPlaylist()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // Every lookup goes through this, so -1 and out-of-range indexes give null or "" rather
        // than throwing.
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key of the item at index in the audio cache: its uri, or "" when there is none. */
    public String getKey(int index) {
        return isValidIndex(index) ? items.get(index).uri : "";
    }

    /** -1 while no track has been chosen. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index current; an index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
            // Integer.valueOf makes this remove the value, not the element at that position; e.g.
            // history [2, 0] with index 2 becomes [0, 2], so the last entry is always the current
            // track.
            shuffleHistory.remove(Integer.valueOf(index));
            shuffleHistory.add(index);
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Gives the first match, so a later duplicate is never returned.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact, case-sensitive match on the uri; the first match wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whichever instance holds it. */
    public boolean isSameAs(Playlist other) {
        // Two instances loaded separately from the same file count as the same; null gives false.
        return other != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Moves to the next track and returns its index, or -1 (the index unchanged) past the end with
     * repeat off. A completed track repeats under ONE_TRACK; past the end the list starts again
     * under ONE_TRACK and ALL_TRACKS. With shuffle, the next track is one not yet played in this
     * round.
     */
    public int next(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        int index;
        // ONE_TRACK only repeats when a track completed; a MANUAL next moves on and, past the end,
        // wraps as ALL_TRACKS does. With no current track this case is skipped.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            index = currentIndex;
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Candidates are the tracks not in shuffleHistory, which setCurrentIndex fills in
            // sequential mode too, so tracks already played there count as played.
            List<Integer> left = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                if (!shuffleHistory.contains(i)) {
                    left.add(i);
                }
            }
            if (left.isEmpty()) {
                // The history stays full, so every further call returns -1 too until previous()
                // pops the history or shuffle is turned off.
                if (repeatMode == RepeatMode.OFF) {
                    return -1;
                }
                // A new round: every track but the current one, so it can't play twice in a row,
                // while a single track stays. E.g. size 3 with current 1 gives candidates 0 and 2.
                shuffleHistory.clear();
                for (int i = 0; i < size; i++) {
                    if (i != currentIndex || size == 1) {
                        left.add(i);
                    }
                }
            }
            index = left.get(random.nextInt(left.size()));
        } else if (currentIndex + 1 < size) {
            // From -1 this gives 0, so the first next() starts at the first track.
            index = currentIndex + 1;
        } else if (repeatMode == RepeatMode.OFF) {
            return -1;
        } else {
            index = 0;
        }
        // Also appends to shuffleHistory, so previous() can step back.
        setCurrentIndex(index);
        return index;
    }

    /**
     * Moves to the previous track (with shuffle, the one played before) and returns its index, or
     * -1 (the index unchanged) at the start with repeat off; with repeat on, the first track goes
     * back to the last.
     */
    public int previous() {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        // Drops the current track from the end of the history and returns to the one before, set
        // directly so it is not appended again; e.g. [4, 1, 3] becomes [4, 1] with current 1. The
        // dropped track counts as unplayed again for next().
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleHistory.size() > 1) {
            shuffleHistory.remove(shuffleHistory.size() - 1);
            currentIndex = shuffleHistory.get(shuffleHistory.size() - 1);
            return currentIndex;
        }
        int index;
        // Without shuffle history to use, steps back by index; from -1 or 0 it wraps to the last
        // track under any repeat mode but OFF.
        if (currentIndex > 0) {
            index = currentIndex - 1;
        } else if (repeatMode == RepeatMode.OFF) {
            return -1;
        } else {
            index = size - 1;
        }
        setCurrentIndex(index);
        return index;
    }

    /**
     * Builds a playlist: from a station's arrays at once (addTracks), or by expanding them, which
     * fetches each "playlist" entry's M3U list over HTTP and puts its entries in its place (expand,
     * on a worker thread; cancel stops it between entries and lines).
     */
    public static class PlaylistExpander {
        public String tag = "";
        public String name = "";
        public String ownerClassName = "";
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String streamUrl = "";
        public String iconUrl = "";
        public String title = "";
        public String subtitle = "";

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() may come from another thread while expand() runs on a worker.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** An expander for the playlist of the activity context. */
        public PlaylistExpander(Context context) {
            // Uses the runtime class, e.g. the activity subclass, and leaves tag "".
            name = context.getClass().getName();
            ownerClassName = name;
        }

        /** An expander for the playlist with this id and name (the owning activity's class). */
        public PlaylistExpander(String id, String name) {
            // Null arguments become "" so build() never copies a null id.
            tag = id != null ? id : "";
            this.name = name != null ? name : "";
            ownerClassName = this.name;
        }

        /** Adds the tracks of the four arrays as they are, without expanding any. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // Runs over files only; a missing title, description or type becomes "" through
            // entry(). A playlist entry is added as one item, unexpanded.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.parse(entry(types, i), files[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, each "playlist" entry replaced by the entries of the
         * M3U list at its URL. A list that cannot be read makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Cancelled before starting: nothing is added and state stays CANCELLED.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // Items are appended, not replaced, so calling this after addTracks or a second expand
            // adds to what is there.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(entry(types, i), files[i]);
                if (type.isPlaylist()) {
                    try {
                        addM3uEntries(files[i], entry(titles, i), entry(descriptions, i));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The first failing list ends the expansion; items already added stay, but
                        // build() will return null.
                        state = PlaylistLoader.LoaderState.ERROR;
                        return this;
                    }
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            // A cancel during the loop keeps CANCELLED rather than FINISHED.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /**
         * Reads an M3U list: "#EXTINF:seconds,title" lines name the entry that follows; -1 seconds
         * marks a live stream. Relative entries are resolved against the list's URL.
         */
        private void addM3uEntries(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status but 200 fails the whole expansion through the caller's IOException
                // handler.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                // Decoded as UTF-8 whatever the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = "";
                int seconds = 0;
                String line;
                // Reads to the end or until cancelled; blank lines and # lines other than #EXTINF,
                // such as the header, are skipped.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    // E.g. "#EXTINF:-1,Morning Show": the text between the 8-character prefix and
                    // the comma, "-1", is the seconds and "Morning Show" the title. Unparseable
                    // seconds give 0, and no comma gives an empty title.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        try {
                            seconds = Integer.parseInt(line.substring(8, comma >= 0 ? comma : line.length()).trim());
                        } catch (NumberFormatException e) {
                            seconds = 0;
                        }
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : "";
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Resolved against the list's URL: a line song.mp3 in a list at
                        // .../lists/a.m3u gives .../lists/song.mp3, while a full URL stays as it
                        // is. A line that can't form a URL throws MalformedURLException, an
                        // IOException, and fails the expansion.
                        String entryUri = new URL(new URL(url), line).toString();
                        // An entry without its own title takes the station entry's title; the
                        // description always comes from the station entry.
                        items.add(new AudioItem(entryUri, entryTitle.length() > 0 ? entryTitle : title, description,
                                seconds < 0 ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE_FILE));
                        // Reset so an #EXTINF line applies only to the entry right after it.
                        entryTitle = "";
                        seconds = 0;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String entry(String[] array, int index) {
            // Null or short arrays give "", so the other arrays may be shorter than files.
            return array != null && index < array.length ? array[index] : "";
        }

        /** The playlist, or null when expanding failed. */
        public Playlist build() {
            // Only ERROR gives null; any other state, PENDING or CANCELLED included, builds from
            // the items gathered so far.
            if (state == PlaylistLoader.LoaderState.ERROR) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = tag;
            playlist.folder = tag;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.streamUrl = streamUrl;
            playlist.iconUrl = iconUrl;
            playlist.title = title;
            playlist.subtitle = subtitle;
            // The same AudioItem objects end up in the playlist; only the list is new.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file among the app's files. Setting state to
     * CANCELLED stops a load.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            ERROR,
            CANCELLED
        }

        /**
         * Public and volatile so another thread can set CANCELLED during load().
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The file's modification time, in milliseconds since the epoch, once loaded or saved. */
        public long lastModified;
        /**
         * The playlist to save, or the one load() produced.
         */
        private Playlist playlist;

        /** A loader to load a playlist with. */
        public PlaylistLoader() {
        }

        /** A loader to save this playlist with. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException. A file that holds no valid
         * playlist leaves the loader in error (hasError) without throwing.
         */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            // A file among the app's private files, named fileName.
            File file = context.getFileStreamPath(fileName);
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                try {
                    // Set once the file opens, even if the read or parse that follows fails.
                    lastModified = file.lastModified();
                    char[] buffer = new char[4096];
                    int count;
                    // Cancellation is checked after each 4096-char chunk.
                    while ((count = reader.read(buffer)) != -1 && !isCancelled()) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // Covers FileNotFoundException from opening the file as well as read errors; state
                // becomes ERROR before the rethrow.
                state = LoaderState.ERROR;
                throw e;
            }
            // A cancelled read skips parsing and leaves playlist as it was.
            if (isCancelled()) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(text.toString()));
                state = LoaderState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                // JSONException for a missing id or items, IllegalArgumentException for an unknown
                // enum name from valueOf.
                e.printStackTrace();
                playlist = null;
                state = LoaderState.ERROR;
            }
        }

        /** Writes the playlist to the file, through a temporary file so a reader never sees half of it. */
        public void save(Context context, String fileName) throws IOException {
            // Needs a playlist, from the one-argument constructor or an earlier load().
            state = LoaderState.RUNNING;
            try {
                String text;
                try {
                    text = toJson(playlist).toString();
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                File file = context.getFileStreamPath(fileName);
                File temp = new File(file.getPath() + ".tmp");
                Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
                try {
                    writer.write(text);
                } finally {
                    writer.close();
                }
                // If the rename fails, the .tmp file is left, the old file is not touched, and the
                // caller gets an IOException with state ERROR.
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                lastModified = file.lastModified();
                state = LoaderState.FINISHED;
            } catch (IOException e) {
                state = LoaderState.ERROR;
                throw e;
            }
        }

        /** The playlist that was loaded, or null. */
        public Playlist toPlaylist(Context context) {
            // Ignores context; after a save it returns the saved playlist, and after a failed
            // parse null.
            return playlist;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("streamUrl", playlist.streamUrl);
            json.put("iconUrl", playlist.iconUrl);
            json.put("title", playlist.title);
            json.put("subtitle", playlist.subtitle);
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("playerState", playlist.playerState.name());
            // currentIndex is saved but shuffleHistory is not, so after loading the history holds
            // only the current track.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("composer", item.composer);
                entry.put("ensemble", item.ensemble);
                // Stored as the type's value and turned back into a type by TrackType.parse
                // together with the uri.
                entry.put("type", item.type.value);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // id and items are required; every other field has a default when absent.
            playlist.id = json.getString("id");
            playlist.name = json.optString("name");
            playlist.folder = json.optString("folder");
            playlist.ownerClassName = json.optString("ownerClassName");
            playlist.streamUrl = json.optString("streamUrl");
            playlist.iconUrl = json.optString("iconUrl");
            playlist.title = json.optString("title");
            playlist.subtitle = json.optString("subtitle");
            // A name that is present but unknown throws IllegalArgumentException, which load()
            // turns into ERROR.
            playlist.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.playerState = AudioService.PlaybackState.valueOf(
                    json.optString("playerState", AudioService.PlaybackState.Stopped.name()));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                String uri = entry.getString("uri");
                AudioItem item = new AudioItem(uri, entry.optString("title"), entry.optString("description"),
                        AudioItem.TrackType.parse(entry.optString("type"), uri));
                // JSONObject.put leaves out a null field, and the null fallback brings it back as
                // null instead of "".
                item.artist = entry.optString("artist", null);
                item.composer = entry.optString("composer", null);
                item.ensemble = entry.optString("ensemble", null);
                playlist.items.add(item);
            }
            // Last, after the items exist, since setCurrentIndex ignores an index outside the
            // list; a saved -1 or out-of-range index stays -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
