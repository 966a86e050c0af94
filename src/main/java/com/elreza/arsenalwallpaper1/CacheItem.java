package com.elreza.arsenalwallpaper1;

/**
 * One entry of an AudioCacheMap. A new entry is READY with no path.
 */
public class CacheItem {
    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    State state = State.READY;
    int progress;
    boolean pinned;
    /**
     * Never null by default; an empty path means "no file".
     */
    String path = "";

    // Stands for "no such item"; it is not part of any map.
    static CacheItem empty() {
        // A new instance on each call, so changing it has no effect.
        return new CacheItem();
    }
}
