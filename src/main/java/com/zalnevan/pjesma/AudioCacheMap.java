/*
 * Holds one CacheItem per source key in a LinkedHashMap kept in insertion order, and trims it to a
 * fixed capacity by dropping the earliest keys. Setters create missing items through put, which
 * can evict the oldest item and delete its downloaded file. Status changes go to a StatusListener,
 * and evictions that delete a file go to a DeleteListener. Reads and writes lock on the map
 * itself. Listener calls for status run outside that lock, while delete reports run inside it.
 * save and load turn the key, path and flag of each item into a JSON array in an app file and
 * back.
 */
package com.zalnevan.pjesma;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items by source URI, oldest first. Past capacity the oldest item goes, and its downloaded
 * file is deleted. The map is shared between the service and its helper services' threads.
 */
final class AudioCacheMap {
    /**
     * Called during eviction, with the map's lock held, for each downloaded file whose deletion
     * was attempted.
     */
    interface DeleteListener {
        void onFileDeleted(String from, String to, boolean success);
    }

    /**
     * With capacity 0, every item put into this map is evicted as soon as it is added, so it never
     * holds anything and lookups always return an empty item.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile because they are set on one thread and read on the worker
     * threads that change the map.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int capacity;
    /**
     * LinkedHashMap keeps keys in insertion order, and re-putting an existing key does not move
     * it. The first entry is therefore always the oldest.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The files live under the app's cache directory, which java.io.tmpdir names on Android.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * Each key gets its own file name, the same every time, keeping the key's extension.
     */
    String generatePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        // A name-based UUID of the UTF-8 key bytes always gives the same file name for the same
        // key, whatever characters the key contains.
        return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + extension).getPath();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields a fresh detached item (empty path, flag false, READY, progress 0).
        // Callers never get null, and changes to that item do not reach the map.
        return item != null ? item : CacheItem.empty();
    }

    boolean isDownloaded(String key) {
        return getItem(key).flag;
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * For an unknown key the path is "", so the name is "" as well.
     */
    String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /**
     * Like the other setters, this adds the key as the newest item if it is missing, which can
     * evict the oldest.
     */
    synchronized void setPath(String key, String path) {
        put(key).path = path;
    }

    synchronized void setFlag(String key, boolean flag) {
        put(key).flag = flag;
    }

    synchronized void setProgress(String key, int progressBytes) {
        put(key).progress = progressBytes;
    }

    /**
     * Progress and status are set under two separate locks, so another thread can see the new
     * progress before the new status.
     */
    void setProgressAndStatus(String key, int progressBytes, CacheItem.Status status) {
        setProgress(key, progressBytes);
        setStatus(key, status);
    }

    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = put(key);
            // Setting the same status again changes nothing and sends no callback.
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // The listener is read once and called after the lock is released, so it can call back
        // into this map without holding the lock.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Takes the other map's items; where both hold a key, the other map's item wins.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // Copying the other map's entries and then releasing its lock means the two maps' locks
        // are never held together. The CacheItem objects themselves are shared between the two
        // maps, not copied.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                // Removing first makes the following put append the key at the newest end. A plain
                // put would leave an existing key where it was.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
            // If the merged entries push the size past capacity, the oldest are dropped, which can
            // include items that came from the other map.
            evict();
        }
    }

    /**
     * Writes each key's path and flag as JSON, oldest first.
     */
    void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The JSON is built from a snapshot taken under the lock, and the file is written
            // after the lock is released. Status and progress are not saved.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("path", entry.getValue().path)
                            .put("flag", entry.getValue().flag));
                }
            }
        } catch (JSONException e) {
            // Wrapping the exception lets callers deal with a single checked exception type.
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads what save wrote; the items read are READY.
     */
    void load(Context context, String filename) throws IOException, JSONException {
        // A missing file throws FileNotFoundException from the text read, and a malformed array or
        // a missing field throws JSONException. Entries read before the failure stay in the map.
        JSONArray array = new JSONArray(Playlist.readText(context, filename));
        // Entries are added in file order, so the file's oldest item stays oldest. Keys already in
        // the map keep their position. If the file holds more entries than the capacity, the
        // earliest ones are evicted, and those already flagged have their files deleted.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String key = object.getString("key");
            setPath(key, object.getString("path"));
            setFlag(key, object.getBoolean("flag"));
        }
    }

    /**
     * The item of key, added as the newest if it is not there yet.
     */
    private CacheItem put(String key) {
        // The caller must hold this map's lock. Every caller is either a synchronized method or
        // inside a synchronized block.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // Evicting right after the insert keeps the size at or below capacity. With capacity
            // 0, the item just added is removed again at once.
            evict();
        }
        return item;
    }

    private synchronized void evict() {
        // One iterator started from the oldest entry is enough, because each pass removes the
        // entry it just returned.
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> oldest = iterator.next();
            iterator.remove();
            CacheItem item = oldest.getValue();
            // Only items marked downloaded and with a non-empty path have a file to delete. Other
            // evicted items are simply dropped.
            if (item.flag && item.path.length() > 0) {
                boolean success = new File(item.path).delete();
                if (deleteListener != null) {
                    // success is false when File.delete could not remove the file, for example
                    // because it no longer exists.
                    deleteListener.onFileDeleted(oldest.getKey(), item.path, success);
                }
            }
        }
    }
}
