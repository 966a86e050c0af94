/*
 * Records one finished download on a worker thread while in the foreground. It finds the map named
 * by AUDIO_CACHE_FILENAME: the published one, else the saved file, else an empty map of the
 * default size. It marks KEY as DOWNLOADED, pinned and at PATH, and rewrites that cache's file.
 * Either outcome is broadcast with KEY attached.
 */
package com.elreza.arsenalwallpaper1;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the published map, else its
 * file, else a new map), writes that cache's file and reports SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.elreza.arsenalwallpaper1.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it has to be in the foreground while it runs.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // Replaced only after the file write succeeds, so any exception before that point leaves
        // an ERROR broadcast without PATH or the autoplay extras.
        Intent reply = new Intent("com.elreza.arsenalwallpaper1.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try (InputStream in = openFileInput(filename)) {
                    cache = AudioCacheMap.read(in);
                } catch (FileNotFoundException ex) {
                    // A missing file means this cache was never saved, so a new map stands in;
                    // other read failures fall through to the outer catch.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path and pin are set before setState, so a status listener, if set, already sees
            // both when it is told of DOWNLOADED; the pin also keeps trim from evicting this entry
            // later.
            cache.setItemPath(key, path);
            cache.setPinned(key, true);
            cache.setState(key, CacheItem.State.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
            }
            reply = new Intent("com.elreza.arsenalwallpaper1.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra(EXTRA + "PATH", path);
            reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // The cast selects the putExtra(String, Parcelable) overload; an absent autoplay
            // intent is passed on as null.
            reply.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException | JSONException ex) {
            // reported as ERROR
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
