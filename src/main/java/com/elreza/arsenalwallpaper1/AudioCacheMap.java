/*
 * Keeps per-URI records of state, progress, pin flag and file path in an access-ordered
 * LinkedHashMap, so iteration runs from least to most recently used. Every write goes through
 * obtain, which creates a missing entry and then calls trim. trim evicts unpinned entries from the
 * old end, deleting their files, until the size fits maxSize. Reads through getItem count as use
 * too and move the entry to the recent end. write and read round-trip the map as one JSON object
 * keyed by URI.
 */
package com.elreza.arsenalwallpaper1;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items keyed by their URIs, least recently used first. Past maxSize entries the least
 * recently used unpinned item is dropped and its file deleted. The saver and updater threads
 * write the map while the service changes it, so every access holds its lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * With maxSize 0, trim removes each entry that obtain adds as soon as it is added, so the map
     * holds no unpinned entries.
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    /**
     * Told of each setState call with the key and the new state; when null, nobody is told.
     */
    CacheListener.CacheStatusListener statusListener;
    DeleteListener deleteListener;
    private final int maxSize;
    /**
     * createItemPath builds paths under AudioCache on external storage, but setItemPath stores
     * whatever path it is given.
     */
    private final String directory =
            new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    /**
     * The third argument true orders iteration by access: get and put both move a key to the end,
     * which is what lets trim treat the first entries as least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields a fresh detached item (READY, empty path) instead of null, so
        // callers can read fields directly; writes to that item are not stored.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = getItem(key);
        // A path alone is not enough: a QUEUED, DOWNLOADING, CANCELLED or ERROR item that has a
        // path still counts as not cached.
        return item.path.length() > 0 &&
                (item.state == CacheItem.State.DOWNLOADED || item.state == CacheItem.State.READY);
    }

    public synchronized boolean isDownloading(String key) {
        CacheItem.State state = getItem(key).state;
        return state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING;
    }

    /**
     * Creating the entry may evict others through trim; the listener is then called while this
     * map's lock is still held.
     */
    public synchronized void setState(String key, CacheItem.State state) {
        obtain(key).state = state;
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.State state) {
        obtain(key).progress = progress;
        // Progress is stored before setState, so a listener that reads the item during the
        // callback already sees the new progress.
        setState(key, state);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized String getItemPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setItemPath(String key, String path) {
        obtain(key).path = path;
    }

    public String createItemPath(String uri) {
        // The name UUID of the whole URI keeps paths of different URIs apart.
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(directory, UUID.nameUUIDFromBytes(uri.getBytes()) + "_" +
                (name != null ? name : "")).getPath();
    }

    public synchronized String getItemFileName(String key) {
        // With no entry the path is empty, and File("").getName() gives an empty name.
        return new File(getItemPath(key)).getName();
    }

    // Copies other's entries in; other's entry wins for the same key.
    public synchronized void mergeFrom(AudioCacheMap other) {
        // other's lock is held as well because its writers lock on it. putAll shares the CacheItem
        // objects rather than copying them, and the copied keys land at the recent end, so the
        // trim that follows evicts this map's own older unpinned entries first.
        synchronized (other) {
            items.putAll(other.items);
        }
        trim();
    }

    /**
     * The caller must hold this map's lock, and every caller here is synchronized. A new entry is
     * trimmed right after insertion while it sits at the recent end, so it is reached last, yet it
     * can still go when nothing older is unpinned.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Walks from the least recently used end, skips pinned entries and removes until size is at
     * most maxSize or the end is reached, so too many pinned entries leave the map over size.
     * Example with maxSize 2: k is pinned, then l and m are added; at size 3, k is skipped and l,
     * the oldest unpinned entry, is removed.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxSize && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            String path = entry.getValue().path;
            if (!entry.getValue().pinned) {
                it.remove();
                // Only entries that had a path get a file deletion; the listener hears both
                // success and failure, and the entry leaves the map either way.
                if (path.length() > 0) {
                    boolean success = new File(path).delete();
                    if (deleteListener != null)
                        deleteListener.onDelete(entry.getKey(), path, success);
                }
            }
        }
    }

    /**
     * The lock keeps the saver's snapshot consistent with concurrent writers. The state is stored
     * by enum name so that read can restore it with valueOf.
     */
    synchronized void write(OutputStream out) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                    .put("progress", item.progress).put("pinned", item.pinned)
                    .put("path", item.path));
        }
        out.write(json.toString().getBytes("UTF-8"));
    }

    /**
     * Not synchronized, since the new map is private until returned. write emits a single line, so
     * joining lines without separators loses nothing. The size comes from getDefaultCacheSize, not
     * from the written map. Entries go straight into items without obtain, so no trim or listener
     * runs and a file with more entries than that size loads whole.
     */
    static AudioCacheMap read(InputStream in) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line; (line = reader.readLine()) != null; )
            text.append(line);
        JSONObject json = new JSONObject(text.toString());
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject fields = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.state = CacheItem.State.valueOf(fields.getString("state"));
            item.progress = fields.getInt("progress");
            item.pinned = fields.getBoolean("pinned");
            item.path = fields.getString("path");
            map.items.put(key, item);
        }
        return map;
    }
}
