/*
 * Keeps the in-memory AudioCacheMap for the current cache file and starts FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater through intents, then learns their
 * outcomes from local broadcasts caught by four inner receivers registered in onCreate. Those
 * receivers update item states, the pendingDownloads set and a counter of downloads holding the
 * foreground notification. When that counter drops to zero the map is saved if it changed and the
 * notification is removed. savingFilename and loadingFilename each allow one save and one load at
 * a time, and the static cachesByKey registry lets the helper services reach a map through its
 * filename. Clients bind through LocalBinder or send action intents to onStartCommand, and get
 * results back as AudioCache broadcasts.
 */
package com.elreza.arsenalwallpaper1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the public methods directly, while started clients reach the same work
 * through the actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheListener {
    @SuppressWarnings("WeakerAccess")
    LocalBroadcastManager broadcastManager;
    /**
     * Used by the PROGRESS branch to repost the foreground notification under the same id, which
     * updates it in place.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so content text and progress set for
     * one download carry over into the next build until they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;
    // Number of downloads currently holding the foreground notification.
    private int foregroundCount;
    /**
     * Each receiver field is null while unregistered; onCreate registers only the null ones and
     * onDestroy unregisters them and nulls them again.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Static, so it outlives each service instance and is shared with any code calling getCache;
     * created by the first putCache, and as a ConcurrentHashMap it takes no null keys or values,
     * which is why putCache turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cachesByKey;

    @SuppressWarnings("WeakerAccess")
    String currentFilename = "";
    /**
     * One-slot guard: startSaver skips a filename equal to this, and only a saver result naming
     * this file clears it.
     */
    private String savingFilename;
    /**
     * One-slot guard for startLoader, cleared by the loader result naming this file.
     */
    private String loadingFilename;
    /**
     * When non-empty, whichever saver result arrives for the running save starts a load of this
     * file and then clears it.
     */
    private String pendingLoadFilename = "";
    /**
     * URIs whose downloads this service is tracking; kept null rather than empty whenever the last
     * one is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private long lastSaveTime;
    /**
     * A change counts as unsaved while it is newer than the last save start: a change at 1000 and
     * a save started at 1200 give lastSaveTime 1200 after SAVED, so 1000 > 1200 is false, but a
     * change at 1300 during that save stays unsaved.
     */
    private long lastChangeTime;
    // When the running save was started; a matching SAVED moves lastSaveTime to it.
    private long saveStartTime;
    /**
     * Handed to every map this service creates or adopts, and turns the map's delete outcome into
     * a DELETED broadcast or an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    @SuppressWarnings("WeakerAccess")
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Optional extra observer, called after the STATUS_CHANGE broadcast when set.
     */
    private CacheListener.CacheStatusListener listener;
    /**
     * Installed as each map's statusListener, so any state change stamps lastChangeTime (making
     * hasChangedSinceSave true) before it is broadcast.
     */
    private CacheListener.CacheStatusListener statusListener = new CacheListener.CacheStatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, state);
            if (listener != null) {
                listener.onStatusChanged(filename, state);
            }
        }
    };

    /**
     * All maps this service creates are sized with this one value.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    @SuppressWarnings("WeakerAccess")
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored; a null map removes that filename's entry.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cachesByKey == null)
                cachesByKey = new ConcurrentHashMap<>();
            if (cache != null) {
                cachesByKey.put(filename, cache);
            } else {
                cachesByKey.remove(filename);
            }
        }
    }

    /**
     * Writes a notfound_ flag for the filename into this service's private preferences; applied in
     * the background, and a null or empty filename writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A second save of the same file is not started while one runs, but a different filename
     * replaces the slot and starts its own save.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!(filename.equals(savingFilename))) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries only the filename, so the map is registered under that
                // key first for the saver to look up.
                putCache(filename, cache);
                intent.putExtra("com.elreza.arsenalwallpaper1.extra.FILENAME", filename);
                savingFilename = filename;
                // Taken as the save starts, so a later SAVED moves lastSaveTime back to this
                // moment rather than to the finish time.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any putCache, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && cachesByKey != null ?
                cachesByKey.get(filename) : null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning true from onUnbind means Android calls onRebind for later binds instead of
        // onBind.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the id audio_cache must match the
        // one passed to the builder in getNotificationBuilder, and the channel is low importance
        // with no lock-screen content, badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Also covers the emptyCache sentinel, so the service never keeps working on that shared
        // empty map.
        if (cache == null || cache == AudioCacheMap.emptyCache) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Wired before the receivers are registered, so every state change they cause stamps
        // lastChangeTime and gets broadcast.
        cache.statusListener = statusListener;
        // Catches the five FileDownloader results; the category matches the CATEGORY_DEFAULT the
        // helpers are expected to add.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elreza.arsenalwallpaper1.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elreza.arsenalwallpaper1.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elreza.arsenalwallpaper1.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elreza.arsenalwallpaper1.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elreza.arsenalwallpaper1.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elreza.arsenalwallpaper1.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elreza.arsenalwallpaper1.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elreza.arsenalwallpaper1.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Cleared when the receiver is registered so a leftover name cannot block startSaver;
            // loadingFilename is handled the same way below.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elreza.arsenalwallpaper1.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elreza.arsenalwallpaper1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elreza.arsenalwallpaper1.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elreza.arsenalwallpaper1.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elreza.arsenalwallpaper1.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elreza.arsenalwallpaper1.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elreza.arsenalwallpaper1.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elreza.arsenalwallpaper1.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    String destPath = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.elreza.arsenalwallpaper1.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // A cancelled PendingIntent throws CanceledException, which is swallowed
                        // so the bookkeeping below still runs.
                        PendingIntent intentToSend = intent.getParcelableExtra("com.elreza.arsenalwallpaper1.extra.AUTOPLAY_INTENT");
                        if (intentToSend != null) {
                            try {
                                intentToSend.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // don't do anything
                            }
                        }
                    }
                    // Removing the key and lowering the counter happen only for tracked downloads,
                    // so a foreign result cannot end the notification early; the counter is
                    // clamped at zero before saving and removing the notification.
                    if (isPendingDownload(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(filename, destPath);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(filename, destPath);
                    }
                }
            } else if ("com.elreza.arsenalwallpaper1.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.KEY");
                if (filename != null && filename.length() > 0 &&
                        isPendingDownload(filename)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(filename);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.elreza.arsenalwallpaper1.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.KEY");
                if (filename != null && filename.length() > 0 &&
                        isPendingDownload(filename)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(filename);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is set to null, since startSaver hands this map to the saver; the
        // listeners are then cleared so a map still held in cachesByKey stops calling into this
        // destroyed service.
        saveCacheIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // True asks Android to call onRebind when a client binds again.
        return true;
    }

    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String tag = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.AUDIO_CACHE_FILENAME");
            boolean currentTag = tag != null &&
                    tag.equals(currentFilename);
            // Tracks the URI as pending without touching foregroundCount, since startDownload has
            // already counted it; adding a URI that is already in the set changes nothing.
            if ("com.elreza.arsenalwallpaper1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        (currentTag || cache.isDownloading(filename))) {
                    String destPath = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.TO_PATH");
                    cache.setState(filename, CacheItem.State.DOWNLOADING);
                    addPendingDownload(filename);
                    broadcastDownloading(filename, destPath);
                }
            }
            if ("com.elreza.arsenalwallpaper1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    // The URI is pinned and set DOWNLOADED before the autoplay intent fires, so
                    // whatever it starts finds the item ready.
                    if (currentTag || cache.isDownloading(filename)) {
                        String destPath = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.TO_PATH");
                        cache.setPinned(filename, true);
                        cache.setState(filename, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.elreza.arsenalwallpaper1.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent intentToSend = intent.getParcelableExtra("com.elreza.arsenalwallpaper1.extra.AUTOPLAY_INTENT");
                            if (intentToSend != null) {
                                try {
                                    intentToSend.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // don't do anything
                                }
                            }
                        }
                        // Read before the entry is removed, since isPendingDownload would be false
                        // afterwards.
                        boolean pending = currentTag || isPendingDownload(filename);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(filename, destPath);
                        if (pending) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!currentTag) {
                        // The download belongs to another cache file: let the updater record it there.
                        String destPath = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.TO_PATH");
                        // Runs even when the block above has also handled the URI, as long as the
                        // tag is not the current file; the original extras are copied and KEY,
                        // PATH and the tag are set, and the updater's reply comes back through
                        // AudioCacheUpdaterReceiver.
                        if (tag != null && !tag.isEmpty()) {
                            if (filename != null && !filename.isEmpty() &&
                                    destPath != null && !destPath.isEmpty()) {
                                Intent fwdIntent = new Intent("com.elreza.arsenalwallpaper1.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                                fwdIntent.putExtras(intent.getExtras());
                                fwdIntent.putExtra("com.elreza.arsenalwallpaper1.extra.AUDIO_CACHE_FILENAME", tag);
                                fwdIntent.putExtra("com.elreza.arsenalwallpaper1.extra.KEY", filename);
                                fwdIntent.putExtra("com.elreza.arsenalwallpaper1.extra.PATH", destPath);
                                ContextCompat.startForegroundService(AudioCacheService.this, fwdIntent);
                            }
                        }
                    }
                }
            } else if ("com.elreza.arsenalwallpaper1.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        (currentTag || cache.isDownloading(filename))) {
                    long progress = intent.getLongExtra("com.elreza.arsenalwallpaper1.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.elreza.arsenalwallpaper1.extra.TOTAL_BYTES", 0);
                    String destPath = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.TO_PATH");
                    // The file name shown is whatever follows the last slash, or backslash if
                    // there is none: /data/x/song.mp3 shows song.mp3, a path with no separator
                    // shows whole, and a null path shows an empty string.
                    String simpleName = "";
                    if (destPath != null) {
                        int fileIndex = destPath.lastIndexOf('/');
                        if (fileIndex < 0)
                            fileIndex = destPath.lastIndexOf('\\');
                        if (fileIndex >= 0)
                            simpleName = destPath.substring(fileIndex + 1);
                        else
                            simpleName = destPath;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(simpleName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Posting under the foreground id replaces the notification started in
                    // startDownload instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.elreza.arsenalwallpaper1.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        (currentTag || cache.isDownloading(filename))) {
                    cache.setState(filename, CacheItem.State.CANCELLED);
                    if (currentTag || isPendingDownload(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elreza.arsenalwallpaper1.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FROM_URI");
                if (filename != null && filename.length() > 0 &&
                        (currentTag || cache.isDownloading(filename))) {
                    cache.setState(filename, CacheItem.State.ERROR);
                    String errorMessage = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(filename, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (currentTag || isPendingDownload(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves only the current file, and only when a state change is newer than the last completed
     * save.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Saves whether or not anything changed; startSaver still ignores an empty name or a save
     * already running for the same name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    private void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.arsenalwallpaper1.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.arsenalwallpaper1.extra.FROM_URI", from);
        intent.putExtra("com.elreza.arsenalwallpaper1.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * After onDestroy the map is gone, so an empty item is returned instead.
     */
    public final CacheItem getItem(String filename) {
        if (cache != null) {
            return cache.getItem(filename);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isDownloading(String filename) {
        return cache != null && cache.isDownloading(filename);
    }

    public final boolean isCached(String filename) {
        return cache != null && cache.isCached(filename);
    }


    /**
     * These setters do nothing once the map has been released in onDestroy.
     */
    public final void setItemState(String filename, CacheItem.State state) {
        if (cache != null)
            cache.setState(filename, state);
    }

    public final void setItemProgress(String filename, int progress) {
        if (cache != null)
            cache.setProgress(filename, progress);
    }

    public final void setItemProgressAndState(String filename, int progress, CacheItem.State state) {
        if (cache != null)
            cache.setProgressAndState(filename, progress, state);
    }

    public final void setItemPinned(String filename, boolean pinned) {
        if (cache != null)
            cache.setPinned(filename, pinned);
    }

    /**
     * The string getters return an empty string once the map has been released.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final String getItemPath(String filename) {
        return cache != null ? cache.getItemPath(filename) : "";
    }

    public final String getItemFileName(String filename) {
        return cache != null ? cache.getItemFileName(filename) : "";
    }

    final boolean isPendingDownload(String filename) {
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
    }

    /**
     * ArraySet keeps one copy per URI, so a repeated add leaves a single entry.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(filename);
    }

    /**
     * Downloads without overwriting, autoplay or a pending intent.
     */
    public final boolean downloadItem(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is cached with its file present, or a download
     * was started; returns false with no map, an empty URI or no network.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                  PendingIntent pendingIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has gone missing falls through and downloads again; with
            // overwrite set the cache check is skipped.
            if (!overwrite && cache.isCached(fromUri)) {
                String destPath = cache.getItemPath(fromUri);
                if (new File(destPath).exists()) {
                    cache.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, destPath);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                // Setting QUEUED goes through statusListener, so the change is broadcast and the
                // map counts as changed.
                cache.setState(fromUri, CacheItem.State.QUEUED);
                String dirPath = cache.getDirectory();
                File dir = new File(dirPath);
                // mkdirs returns false when the directory already exists, and that result is not
                // checked.
                dir.mkdirs();
                // A fresh path is stored in the map first, and TO_PATH is read back from the map
                // so both refer to the same file.
                String toPath = cache.createItemPath(fromUri);
                cache.setItemPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elreza.arsenalwallpaper1.extra.FROM_URI", fromUri);
                intent.putExtra("com.elreza.arsenalwallpaper1.extra.TO_PATH", cache.getItemPath(fromUri));
                intent.putExtra("com.elreza.arsenalwallpaper1.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elreza.arsenalwallpaper1.extra.AUTOPLAY", autoplay);
                // Lets the downloader receiver match results to this file; if another file becomes
                // current before DOWNLOADED arrives, the result is forwarded to the updater
                // instead.
                intent.putExtra("com.elreza.arsenalwallpaper1.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.elreza.arsenalwallpaper1.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    intent.putExtra("com.elreza.arsenalwallpaper1.extra.AUTOPLAY_INTENT", pendingIntent);
                intent.putExtra("com.elreza.arsenalwallpaper1.extra.OVERWRITE", overwrite);
                ArrayList<String> invalidMimes = new ArrayList<>();
                invalidMimes.add("text/html");
                intent.putStringArrayListExtra("com.elreza.arsenalwallpaper1.extra.UNACCEPTABLE_MIME_TYPES", invalidMimes);
                // Counted and shown in the foreground before the downloader starts; the URI is
                // added to pendingDownloads after it starts.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Compares timestamps only, so with no change since the last completed save the result is
     * false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns false with no map, an empty name, no network or an uncached item; an empty stored
     * path returns true with nothing done.
     */
    public final boolean deleteItem(final String filename) {
        if (cache == null || filename == null || filename.length() == 0 ||
                !NetworkUtils.isAvailable() || !cache.isCached(filename))
            return false;
        final String toDelete = cache.getItemPath(filename);
        if (toDelete == null || toDelete.length() == 0) {
            return true; // nothing to delete
        } else if (new File(toDelete).exists()) {
            // The callback may run after the service has been destroyed, so it checks the map for
            // null before resetting the item.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        // The service may have been destroyed, and its map dropped, meanwhile.
                        if (cache != null) {
                            cache.setPinned(filename, false);
                            cache.setState(filename, CacheItem.State.READY);
                        }
                        broadcastDeleted(filename, toDelete);
                    } else {
                        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, toDelete));
                    }
                }
            });
            task.execute(toDelete);
        } else {
            cache.setPinned(filename, false);
            cache.setState(filename, CacheItem.State.READY);
        }
        return true;
    }

    /**
     * A second load of the file already loading is skipped; starting a load also clears the same
     * name from pendingLoadFilename.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.elreza.arsenalwallpaper1.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            if (filename.equals(pendingLoadFilename))
                pendingLoadFilename = "";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.elreza.arsenalwallpaper1.AudioCache.action.START")) {
        } else if (action.equals("com.elreza.arsenalwallpaper1.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FILENAME");
            // A SAVE_CACHE or LOAD_CACHE without FILENAME falls back to currentFilename, so an
            // intent with no extras acts on the current file.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, a cache whose last change came before the last save start
            // is not saved again.
            if (!intent.getBooleanExtra("com.elreza.arsenalwallpaper1.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
                saveCache(filename);
        } else if (action.equals("com.elreza.arsenalwallpaper1.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.elreza.arsenalwallpaper1.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elreza.arsenalwallpaper1.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FROM_URI"),
                    intent.getBooleanExtra("com.elreza.arsenalwallpaper1.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.elreza.arsenalwallpaper1.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.elreza.arsenalwallpaper1.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.elreza.arsenalwallpaper1.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Sent for both saver and loader cancellations; listeners tell them apart only by the
     * filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.arsenalwallpaper1.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.arsenalwallpaper1.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.arsenalwallpaper1.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.arsenalwallpaper1.extra.FROM_URI", filename);
        intent.putExtra("com.elreza.arsenalwallpaper1.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.arsenalwallpaper1.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.arsenalwallpaper1.extra.FROM_URI", filename);
        intent.putExtra("com.elreza.arsenalwallpaper1.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent by its enum name, for example DOWNLOADED, and the listener gets no other
     * data.
     */
    private void broadcastStatusChange(String filename, CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.arsenalwallpaper1.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.arsenalwallpaper1.extra.STATUS", state.name());
        intent.putExtra("com.elreza.arsenalwallpaper1.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent with an empty FILE when no filename or message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elreza.arsenalwallpaper1.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.arsenalwallpaper1.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.arsenalwallpaper1.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.arsenalwallpaper1.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.elreza.arsenalwallpaper1.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.arsenalwallpaper1.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.arsenalwallpaper1.extra.FROM_URI", from);
        intent.putExtra("com.elreza.arsenalwallpaper1.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.arsenalwallpaper1.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.arsenalwallpaper1.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once with the audio_cache channel id and kept ongoing and alert-once, so the frequent
     * progress reposts do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(
                            getApplicationContext(), "audio_cache"
                    );
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elreza.arsenalwallpaper1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.elreza.arsenalwallpaper1.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one and delete its file.
                        boolean merged = false;
                        // Merging a file into itself is skipped, and a missing registered map
                        // leaves everything as it was.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap loaded = getCache(filename);
                            if (loaded != null) {
                                loaded.deleteListener = deleteListener;
                                loaded.statusListener = statusListener;
                                if (loaded != cache && cache != null) {
                                    // The current map's entries are merged into the loaded one,
                                    // which then becomes the current map and is registered under
                                    // currentFilename.
                                    loaded.mergeFrom(cache);
                                }
                                cache = loaded;
                                putCache(currentFilename, cache);
                                // The merged file sits in the app's private files directory under
                                // its own name; it is deleted in the background, and
                                // DeleteCompletionHandler ignores the result.
                                File f = getFileStreamPath(filename);
                                String destPath = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new DeleteCompletionHandler(AudioCacheService.this, destPath));
                                    task.execute(destPath);
                                }
                                // The file is flagged as not found and its registry entry dropped,
                                // since its contents now live under the current name.
                                markNotFound(AudioCacheService.this, filename);
                                if (cachesByKey != null) {
                                    cachesByKey.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamped so the merged map is saved on the next saveCacheIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Runs before loadingFilename is cleared: if no map is registered under
                        // the name, switchToCache makes an empty one, and its startLoader call is
                        // skipped because the guard still holds this name.
                        switchToCache(filename, true);
                        if (filename.equals(pendingLoadFilename))
                            pendingLoadFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // The current cache was switched while this load ran: only free the slot.
                        loadingFilename = "";
                    }
                }
            } else if ("com.elreza.arsenalwallpaper1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FILENAME");
                // Only the load in the slot is reported and freed; a stale cancellation for
                // another file is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.elreza.arsenalwallpaper1.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FILENAME");
                // Merge loads only record the flag; a normal load of the file in the slot reports
                // an error and frees it.
                if (intent.getBooleanExtra("com.elreza.arsenalwallpaper1.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.elreza.arsenalwallpaper1.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FILENAME");
                if (!intent.getBooleanExtra("com.elreza.arsenalwallpaper1.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elreza.arsenalwallpaper1.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Uses the start time, so changes made while the save ran still count as
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.elreza.arsenalwallpaper1.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled or failed save leaves lastSaveTime alone, so the map still
                    // counts as changed.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.elreza.arsenalwallpaper1.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elreza.arsenalwallpaper1.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.arsenalwallpaper1.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.arsenalwallpaper1.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no registered map, an empty one is created, registered and loaded from its file;
     * otherwise the registered map is rewired to this service and, when allowReuse is set, the old
     * map's entries are merged into it before it becomes current.
     */
    final void switchToCache(String filename, boolean allowReuse) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            startLoader(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (allowReuse && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // Updated last, so startLoader above runs while the old name is still current.
        currentFilename = filename;
    }
}
