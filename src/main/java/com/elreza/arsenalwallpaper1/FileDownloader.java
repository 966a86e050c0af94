/*
 * Downloads one URL per intent on the IntentService worker thread and reports each stage through
 * local broadcasts. An existing file at TO_PATH ends the job at once with DOWNLOADED unless
 * OVERWRITE is set. Otherwise DOWNLOADING is sent, the response is checked for a 2xx code and an
 * acceptable type, and the body is copied in chunks of up to 8192 bytes with a PROGRESS broadcast
 * after each. Every reply comes from reply, which echoes the request's identifying extras so
 * receivers can match it.
 */
package com.elreza.arsenalwallpaper1;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH and reports DOWNLOADING, PROGRESS and DOWNLOADED, or ERROR.
 * A failed download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.elreza.arsenalwallpaper1.extra.";
    private static final String BROADCAST = "com.elreza.arsenalwallpaper1.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // new File(null) throws, so every request has to carry TO_PATH.
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing file still gets DOWNLOADED with the autoplay extras, so to the receiver it
        // looks like a finished download.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            sendDownloaded(intent);
            return;
        }
        send(reply(intent, "DOWNLOADING"));
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // getResponseCode sends the request; a connection failure surfaces here as an
            // IOException and becomes the error text.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // A non-2xx code is checked before the type. Only the media type before any parameters
            // is compared, lowercased: "text/html; charset=utf-8" becomes "text/html", so list
            // entries must be lowercase and parameter-free to match.
            if (code < 200 || code >= 300) {
                error = code + " " + connection.getResponseMessage();
            } else if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                error = "Unacceptable content type " + type;
            } else {
                // getContentLength is -1 when the server sends no length, and that -1 is passed on
                // as TOTAL_BYTES.
                long total = connection.getContentLength();
                long progress = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    // The loop ends at end of stream (-1). A 20000-byte body takes at least three
                    // reads, with PROGRESS values growing to 20000.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        progress += n;
                        send(reply(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
        } catch (IOException ex) {
            // The exception's toString, its class name plus message, becomes ERROR_MESSAGE.
            error = ex.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        if (error == null) {
            sendDownloaded(intent);
        } else {
            // Runs for a rejected response as well as a failed copy, so a file that existed before
            // an overwriting request is gone afterwards too.
            file.delete();
            send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error));
        }
    }

    /**
     * Serves both the early exit and a completed download; AUTOPLAY defaults to false and an
     * absent AUTOPLAY_INTENT is sent as null.
     */
    private void sendDownloaded(Intent intent) {
        send(reply(intent, "DOWNLOADED")
                .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
    }

    /**
     * Echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME so receivers can tie each reply to its
     * request; an absent extra is echoed as null.
     */
    private Intent reply(Intent request, String action) {
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
