package com.elreza.arsenalwallpaper1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the published cache AudioCacheService.getCache(FILENAME) to the app-private file of that
 * name, then reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it has to be in the foreground while it runs.
        // The "audio_cache" channel is created by AudioCacheService, which starts this service.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FILENAME");
        // Writes only a cache published under filename; with none, nothing is written and ERROR is
        // reported.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String outcome = "ERROR";
        if (cache != null) {
            // MODE_PRIVATE replaces the whole file.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
                outcome = "SAVED";
            } catch (IOException | JSONException ex) {
                // reported as ERROR
            }
        }
        Intent reply = new Intent("com.elreza.arsenalwallpaper1.AudioCacheSaver.broadcast." + outcome);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.elreza.arsenalwallpaper1.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // Notification id 1 keeps it apart from AudioCacheUpdater's id 2.
        stopForeground(true);
    }
}
