/*
 * Runs on the IntentService worker thread. It opens the app-private file named by FILENAME, parses
 * it into an AudioCacheMap and publishes that map under the same name. Every request ends in one
 * local broadcast whose action ends in the outcome. That broadcast echoes the filename and the
 * caller's MERGE_AND_DELETE flag, which is false when absent.
 */
package com.elreza.arsenalwallpaper1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME, publishes it with AudioCacheService.putCache and
 * reports LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FILENAME");
        // Starts as LOADED and only a catch overwrites it, so a file that opens but fails to parse
        // is reported as ERROR, not FILE_NOT_FOUND.
        String outcome = "LOADED";
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.putCache(filename, AudioCacheMap.read(in));
        } catch (FileNotFoundException ex) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException | JSONException ex) {
            outcome = "ERROR";
        }
        Intent reply = new Intent("com.elreza.arsenalwallpaper1.AudioCacheLoader.broadcast." + outcome);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.elreza.arsenalwallpaper1.extra.FILENAME", filename);
        reply.putExtra("com.elreza.arsenalwallpaper1.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elreza.arsenalwallpaper1.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
