/*
 * LRU index of cached tracks keyed by track URL, held in an access-ordered LinkedHashMap, so each
 * get or put moves an entry to the end. When an insert pushes the size past maxSize,
 * removeEldestEntry drops the least recently used entry and, if its file was downloaded, deletes
 * that file with a FileDeleteTask and reports the result to deleteListener. Reads and writes are
 * synchronized on the map, while setStatus calls statusListener outside the lock. load and save
 * round-trip the entries through a UTF-8 JSON file in the app's private storage and keep their
 * order.
 */
package com.ixlevan.jabarradios;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: for each track URL (the key) a {@link CacheItem} naming the file it is
 * downloaded to in the cache directory, whether it is there, and its state. It holds at most
 * maxSize entries; beyond that the least recently used entry is dropped and its downloaded file
 * deleted, the outcome going to the deleteListener. Saved to and loaded from a file under the
 * app's files as a JSON array of {"key", "fileName", "downloaded", "size", "state"} objects, least
 * recently used first.
 */
public class AudioCacheMap {

    /** Told of the deletion of an entry's file that the map made. */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean succeeded);
    }

    /**
     * With maxSize 0 this map keeps nothing: any put is removed again at once by
     * removeEldestEntry, and its file is deleted if the entry is marked downloaded.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * setStatus reads it once into a local, so a concurrent reassignment cannot null it between
     * the check and the call.
     */
    public PlaylistLoader.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int maxSize;
    private final String directory;
    /**
     * The true flag in the constructor makes iteration follow access order: get-based methods such
     * as getItem, getStatus and getFileName refresh an entry's recency, but containsKey and
     * iteration do not.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // Entries store only file names; every name is resolved against this directory.
        directory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlevan.jabarradios/cache/audio").getPath();
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // put calls this after each insert. With maxSize 3, a fourth distinct key makes
                // the size 4, so the eldest entry is evicted and the size is back to 3; at most
                // one entry goes per insert.
                if (size() <= AudioCacheMap.this.maxSize)
                    return false;
                // Deletion of the file starts before the entry leaves the map.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /** Reads the map saved as cacheName under the context's files. */
    public static AudioCacheMap load(Context context, String cacheName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream even when a read fails.
        try (InputStream in = context.openFileInput(cacheName)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        }
        JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        // A loaded map has the default size and no deleteListener. If the file holds more entries
        // than that size, the oldest ones are evicted while loading and their downloaded files
        // deleted with no one told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // Missing fields fall back to "", false and 0; only "key" is required, and getString
            // throws JSONException when it is absent.
            item.fileName = json.optString("fileName");
            item.downloaded = json.optBoolean("downloaded");
            item.size = json.optInt("size");
            // An unknown state name throws IllegalArgumentException, which AudioCacheLoader and
            // AudioCacheUpdater catch.
            item.state = CacheItem.CacheState.valueOf(json.optString("state", CacheItem.CacheState.NONE.name()));
            // Entries are put in file order, which save wrote least recently used first, so
            // recency survives a round trip.
            map.items.put(json.getString("key"), item);
        }
        return map;
    }

    /** Writes the map as cacheName under the context's files. */
    public synchronized void save(Context context, String cacheName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iterating entrySet is not an access, so saving leaves the recency order as it is.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("key", entry.getKey());
            json.put("fileName", item.fileName);
            json.put("downloaded", item.downloaded);
            json.put("size", item.size);
            json.put("state", item.state.name());
            array.put(json);
        }
        // MODE_PRIVATE replaces any earlier file of this name.
        try (OutputStream out = context.openFileOutput(cacheName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Puts other's entries into this map, replacing those of the same keys. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // other's lock is also held, so its entries cannot change while they are copied. They
        // arrive in other's order, become the most recent here, and each added key may evict this
        // map's eldest entry.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized boolean contains(String key) {
        // containsKey does not count as an access, so checking a key leaves its recency unchanged.
        return items.containsKey(key);
    }

    /** The entry of key, or an empty item when the map has none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets CacheItem.empty() instead of null and is not added to the map, so
        // changes to that item are not stored.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * Only the change itself is made under the lock; the listener is called after the lock is
     * released and only when the state actually differs. obtain may create the entry and evict the
     * eldest.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != status;
            item.state = status;
        }
        PlaylistLoader.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        // obtain adds an entry for an unknown key, and that insert may evict the eldest.
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    /**
     * Two separately locked steps, so another thread can see the new size together with the old
     * status in between.
     */
    public void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public String getDirectory() {
        return directory;
    }

    /** The name in the cache directory of the file of key; empty if it has none. */
    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The path of the file of key in the cache directory; empty if it has none. A key the map does
     * not hold is taken as a file name in the cache directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // A key the map does not hold is used as a name: "song.mp3" resolves to the cache
        // directory plus "/song.mp3". A null or empty name gives "", never the directory itself.
        String fileName = item != null ? item.fileName : key;
        if (fileName == null || fileName.length() == 0)
            return "";
        return new File(directory, fileName).getPath();
    }

    /**
     * A path in the cache directory for the file of key, named after its URL; a name that another
     * entry already uses gets the key's hash in front.
     */
    public synchronized String generatePath(String key) {
        // Example: for ".../a/track.mp3" this gives "track.mp3"; if another key already uses that
        // name, the result is this key's hash in hex, then "_", then "track.mp3". The prefixed
        // name is not checked again.
        String fileName = URLUtil.guessFileName(key, null, null);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) {
                fileName = Integer.toHexString(key.hashCode()) + "_" + fileName;
                break;
            }
        }
        return new File(directory, fileName).getPath();
    }

    /** Sets the file of key, which lies in the cache directory. */
    public synchronized void setPath(String key, String path) {
        // Only the last path segment is kept, so the file is always taken to lie in the cache
        // directory.
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * Callers hold the lock; the put can evict the eldest entry through removeEldestEntry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void deleteFile(String key, CacheItem item) {
        // An entry that was never downloaded, or has no file name, has nothing on disk, so nothing
        // is deleted and the listener hears nothing.
        if (item.downloaded && item.fileName.length() > 0) {
            final String path = new File(directory, item.fileName).getPath();
            // The callback reads deleteListener when the deletion finishes, not at eviction time;
            // key and path identify the evicted entry.
            new FileDeleteTask(succeeded -> {
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onFileDeleted(key, path, succeeded);
            }).execute(path);
        }
    }
}
