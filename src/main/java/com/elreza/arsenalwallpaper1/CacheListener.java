/*
 * Declares the callback through which AudioCacheMap.setState reports each item's key and its new
 * state.
 */
package com.elreza.arsenalwallpaper1;

public interface CacheListener {
    interface CacheStatusListener {
        void onStatusChanged(String filename, CacheItem.State state);
    }
}
