/*
 * Robolectric tests that drive AudioCacheService end to end against a local HttpServer. setUp
 * clears the published caches, runs AsyncTask work inline, starts the server and the service, and
 * records every AudioCache broadcast in sent. Robolectric only records started services, so pump
 * plays the system's part, starting each recorded service and draining its worker looper until
 * none remain. One call therefore runs a whole chain of loader, downloader, updater and saver.
 * Each test arranges maps or files, triggers the service by method or command intent, pumps, then
 * checks broadcasts, map state and files.
 */
package com.elreza.arsenalwallpaper1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String X = "com.elreza.arsenalwallpaper1.extra.";
    /**
     * Body for every non-HTML path. The download test checks that the saved file equals it byte
     * for byte and that the notification's progress maximum equals its length.
     */
    private static final byte[] AUDIO = new byte[20000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> sent = new ArrayList<>();
    private HttpServer server;
    private String base;
    private AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        // Clears the published map under each name the tests use, so each test starts with none of
        // them published.
        for (String name : new String[] {"c", "a", "b", "small", "saved", "other"})
            AudioCacheService.putCache(name, null);
        // AsyncTask background work then runs inline on the thread that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Serves AUDIO as audio/mpeg, *.html as text/html, /missing* as 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            byte[] body = p.endsWith(".html") ? "<html/>".getBytes() : AUDIO;
            x.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The code is chosen by prefix, so /missing.mp3 gets 404 with a full audio body; the
            // content type is chosen by suffix.
            x.sendResponseHeaders(p.startsWith("/missing") ? 404 : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        // Port 0 at creation let the system pick a free port, which is read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        svc = Robolectric.buildService(AudioCacheService.class).create().get();
        IntentFilter filter = new IntentFilter();
        // Only the service's AudioCache broadcasts are recorded in sent; FileDownloader's own
        // broadcasts use other actions and are left out.
        for (String a : "DOWNLOADING DOWNLOADED ERROR SAVED LOADED DELETED ALREADY_IN_CACHE".split(" "))
            filter.addAction("com.elreza.arsenalwallpaper1.AudioCache.broadcast." + a);
        listen(filter, (c, i) -> sent.add(i));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    interface Receiver {
        void onReceive(Context c, Intent i);
    }

    private void listen(IntentFilter filter, Receiver r) {
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                r.onReceive(c, i);
            }
        }, filter);
    }

    /**
     * Matches by action suffix; since sent holds only AudioCache broadcasts, got("SAVED") finds
     * just the service's SAVED replies.
     */
    private List<Intent> got(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : sent)
            if (i.getAction().endsWith(".broadcast." + action))
                found.add(i);
        return found;
    }

    private static Intent cmd(String action) {
        return new Intent("com.elreza.arsenalwallpaper1.AudioCache.action." + action);
    }

    // Plays Android: runs each recorded service intent until none remain.
    private void pump() throws Exception {
        // The main looper is idled before each check, so broadcasts posted by the previous service
        // can start further services; the loop ends on the first pass that finds none.
        for (Intent i; ; run(i)) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((i = shadowOf(app).getNextStartedService()) == null)
                return;
        }
    }

    private void run(Intent i) throws Exception {
        // Builds a fresh instance of the recorded component class and delivers the intent through
        // onStartCommand; an IntentService queues it on its own worker looper, which the next loop
        // drains.
        Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i)
                .create().startCommand(0, 1);
        // Idling every looper but the main one runs onHandleIntent of any IntentService just
        // started.
        for (Looper l : ShadowLooper.getAllLoopers())
            if (l != Looper.getMainLooper())
                shadowOf(l).idle();
    }

    /**
     * Puts a real file at the path the map would choose for uri and marks the entry DOWNLOADED
     * there, so isCached(uri) holds.
     */
    private static File cached(AudioCacheMap map, String uri, String content) throws Exception {
        File f = new File(map.createItemPath(uri));
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
        map.setItemPath(uri, f.getPath());
        map.setState(uri, CacheItem.State.DOWNLOADED);
        return f;
    }

    /**
     * Writes map to the app-private file the loader and the service read; mode 0 is MODE_PRIVATE.
     */
    private void write(AudioCacheMap map, String filename) throws Exception {
        try (OutputStream out = app.openFileOutput(filename, 0)) {
            map.write(out);
        }
    }

    @Test
    public void bindGivesServiceAnsweringFromCurrentMap() throws Exception {
        // The cast and assertSame show that the binder hands back the very service instance.
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) svc.onBind(new Intent())).getService();
        String u = base + "x/song.mp3", q = base + "q.mp3";
        File f = cached(svc.cache, u, "a");
        // QUEUED makes q downloading but not cached, while u is cached and not downloading.
        bound.setItemState(q, CacheItem.State.QUEUED);
        assertSame(svc, bound);
        assertTrue(bound.isCached(u));
        assertFalse(bound.isCached(q));
        assertTrue(bound.isDownloading(q));
        assertFalse(bound.isDownloading(u));
        assertEquals(CacheItem.State.DOWNLOADED, bound.getItem(u).state);
        assertEquals(f.getPath(), bound.getItemPath(u));
        assertEquals(f.getName(), bound.getItemFileName(u));
        assertEquals(f.getParent(), bound.getCacheDirectory());
    }

    @Test
    public void switchToSavedCacheLoadsItAndMergesMeanwhileItems() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(8, null);
        cached(saved, "k", "a");
        write(saved, "saved");
        // saved is not published, so this switch starts a loader; the test checks that m, set
        // before pump, is still there after LOADED.
        svc.switchToCache("saved", false);
        svc.setItemState("m", CacheItem.State.QUEUED);
        pump();
        assertEquals("saved", got("LOADED").get(0).getStringExtra(X + "FILENAME"));
        assertTrue(svc.isCached("k"));
        assertTrue(svc.isDownloading("m"));

        // Switched away while a load runs: its LOADED still frees that file for the next load.
        AudioCacheService.putCache("b", new AudioCacheMap(8, null));
        write(saved, "a");
        svc.switchToCache("a", false);
        svc.switchToCache("b", false);
        pump();
        // getNextStartedService is non-null only if this command started a loader for a.
        svc.onStartCommand(cmd("LOAD_CACHE").putExtra(X + "FILENAME", "a"), 0, 1);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFetchesNotifiesAutoplaysAndSaves() throws Exception {
        // c is published beforehand, so the switch uses that map directly.
        AudioCacheService.putCache("c", new AudioCacheMap(8, null));
        svc.switchToCache("c", false);
        String u = base + "song.mp3", html = base + "page.html", missing = base + "missing.mp3";
        // A broadcast with action play; the test later finds it as the first broadcast sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        svc.onStartCommand(cmd("DOWNLOAD").putExtra(X + "FROM_URI", u).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        assertEquals(CacheItem.State.QUEUED, svc.getItem(u).state);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification[] shown = new Notification[1];
        // Captures the download notification while PROGRESS broadcasts arrive, so its progress
        // maximum can be checked afterwards.
        listen(new IntentFilter("com.elreza.arsenalwallpaper1.FileDownloader.broadcast.PROGRESS"),
                (c, i) -> shown[0] = shadowOf(nm).getNotification(R.id.audio_download_notification));
        // One pump runs the downloader, then the map update, the save of c and the autoplay
        // broadcast.
        pump();
        assertEquals(1, got("DOWNLOADING").size());
        assertEquals(u, got("DOWNLOADED").get(0).getStringExtra(X + "FROM_URI"));
        assertEquals(CacheItem.State.DOWNLOADED, svc.getItem(u).state);
        assertTrue(svc.getItem(u).pinned);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(svc.getItemPath(u)).toPath()));
        assertEquals(AUDIO.length, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("c", got("SAVED").get(0).getStringExtra(X + "FILENAME"));
        assertTrue(AudioCacheMap.read(app.openFileInput("c")).isCached(u));

        // html is refused by its content type and missing by its 404; both end as ERROR entries,
        // and the refused body leaves no file.
        svc.downloadItem(html);
        svc.downloadItem(missing);
        pump();
        assertEquals(2, got("ERROR").size());
        assertEquals(CacheItem.State.ERROR, svc.getItem(html).state);
        assertEquals(CacheItem.State.ERROR, svc.getItem(missing).state);
        assertFalse(new File(svc.getItemPath(html)).exists());
    }

    @Test
    public void cachedUriIsAlreadyInCacheUnlessOverwritten() throws Exception {
        String u = base + "song.mp3";
        File f = cached(svc.cache, u, "old");
        // The file exists and the entry is cached, so this request ends in ALREADY_IN_CACHE.
        svc.onStartCommand(cmd("DOWNLOAD").putExtra(X + "FROM_URI", u), 0, 1);
        pump();
        assertEquals(u, got("ALREADY_IN_CACHE").get(0).getStringExtra(X + "FROM_URI"));
        // This request replaces the file's old content with AUDIO, as the assertion checks.
        svc.startDownload(u, true, false, null);
        pump();
        assertArrayEquals(AUDIO, Files.readAllBytes(f.toPath()));
        // No foreground slot was left taken by the ALREADY_IN_CACHE request.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileOrResetsEntryWhoseFileIsGone() throws Exception {
        String u = base + "song.mp3", gone = base + "gone.mp3";
        File f = cached(svc.cache, u, "a");
        // gone keeps its entry and path, but its file is removed before any request.
        cached(svc.cache, gone, "b").delete();
        svc.setItemPinned(u, true);
        svc.setItemPinned(gone, true);
        svc.onStartCommand(cmd("DELETE").putExtra(X + "FROM_URI", u), 0, 1);
        // deleteItem returns true at once for gone, and the DELETED count below shows that only u
        // is reported, while both entries end unpinned and READY.
        assertTrue(svc.deleteItem(gone));
        pump();
        assertFalse(f.exists());
        assertEquals(1, got("DELETED").size());
        assertEquals(u, got("DELETED").get(0).getStringExtra(X + "FROM_URI"));
        for (String key : new String[] {u, gone}) {
            assertFalse(svc.getItem(key).pinned);
            assertEquals(CacheItem.State.READY, svc.getItem(key).state);
        }

        // A deletion that ends after the service is destroyed is still reported.
        f = cached(svc.cache, u, "a");
        svc.deleteItem(u);
        // Destroyed before pump lets the pending deletion finish.
        svc.onDestroy();
        pump();
        assertFalse(f.exists());
        assertEquals(2, got("DELETED").size());
    }

    @Test
    public void saveCacheAndLoadCache() throws Exception {
        AudioCacheService.putCache("c", new AudioCacheMap(8, null));
        svc.switchToCache("c", false);
        svc.setItemState("k", CacheItem.State.QUEUED);
        // With no FILENAME, SAVE_CACHE writes the current cache, c.
        svc.onStartCommand(cmd("SAVE_CACHE"), 0, 1);
        pump();
        assertEquals(1, got("SAVED").size());
        assertTrue(AudioCacheMap.read(app.openFileInput("c")).isDownloading("k"));
        // Right after a save with no change since, ONLY_IF_CHANGED starts no saver.
        svc.onStartCommand(cmd("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        // A change made while a save runs is saved by the next save of changes.
        svc.onStartCommand(cmd("SAVE_CACHE"), 0, 1);
        // The short sleep separates the next change in time from the save requested just before
        // it.
        Thread.sleep(2);
        svc.setItemState("n", CacheItem.State.QUEUED);
        pump();
        svc.onStartCommand(cmd("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 1);
        pump();
        // Three saves: the first, the plain one, and the ONLY_IF_CHANGED one that picks up n.
        assertEquals(3, got("SAVED").size());
        svc.onStartCommand(cmd("LOAD_CACHE"), 0, 1);
        pump();
        assertEquals("c", got("LOADED").get(0).getStringExtra(X + "FILENAME"));
        assertTrue(svc.isDownloading("k"));
        // Loading a file that does not exist ends in a single ERROR broadcast.
        svc.onStartCommand(cmd("LOAD_CACHE").putExtra(X + "FILENAME", "none"), 0, 1);
        pump();
        assertEquals(1, got("ERROR").size());
    }

    @Test
    public void mergeAndDeleteJoinsOtherCacheFile() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setState("x", CacheItem.State.QUEUED);
        write(other, "other");
        svc.setItemState("y", CacheItem.State.QUEUED);
        // Runs the loader directly with MERGE_AND_DELETE. The test checks that x from the file
        // joins the service's y, that the file is deleted and that notfound_other is set.
        run(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "other")
                .putExtra(X + "MERGE_AND_DELETE", true));
        pump();
        assertEquals(1, got("LOADED").size());
        assertTrue(svc.isDownloading("x"));
        assertTrue(svc.isDownloading("y"));
        assertFalse(app.getFileStreamPath("other").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other", false));
    }

    @Test
    public void downloadOfAnotherCacheIsRecordedByUpdater() throws Exception {
        AudioCacheService.putCache("a", new AudioCacheMap(8, null));
        AudioCacheService.putCache("b", new AudioCacheMap(8, null));
        svc.switchToCache("a", false);
        String u = base + "song.mp3";
        // The switch to b happens before pump runs the download, so the finished download belongs
        // to a, which is no longer current; a's saved file ends up recording it.
        svc.downloadItem(u);
        svc.switchToCache("b", false);
        pump();
        CacheItem item = AudioCacheMap.read(app.openFileInput("a")).getItem(u);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(u, got("DOWNLOADED").get(0).getStringExtra(X + "FROM_URI"));
        assertTrue(new File(item.path).exists());
    }

    @Test
    public void evictionDropsLeastRecentlyUsedAndReportsDelete() throws Exception {
        // With a size limit of 2, a third and a fourth entry each force one eviction.
        AudioCacheService.putCache("small", new AudioCacheMap(2, null));
        svc.switchToCache("small", false);
        File fa = cached(svc.cache, "a", "a");
        File fb = cached(svc.cache, "b", "b");
        // b keeps its entry and path but loses its file, so evicting b reports an ERROR with
        // unable_to_delete_file rather than DELETED.
        fb.delete();
        svc.getItem("a"); // now used more recently than b
        svc.setItemState("c", CacheItem.State.QUEUED);
        assertTrue(fa.exists());
        // Order after the getItem call above is b, a. Adding c evicted b, leaving a, c. Adding d
        // now leaves a, c, d, so a, the oldest unpinned entry, goes, its file is deleted and its
        // path reads back empty.
        svc.setItemState("d", CacheItem.State.QUEUED);
        pump();
        assertFalse(fa.exists());
        assertEquals("", svc.getItemPath("a"));
        assertEquals("a", got("DELETED").get(0).getStringExtra(X + "FROM_URI"));
        assertEquals(app.getString(R.string.unable_to_delete_file, fb.getPath()),
                got("ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void mapRules() {
        // map holds two entries at most, so the eviction step below is exact: k pinned, then l and
        // m added, and l is the one dropped.
        AudioCacheMap map = new AudioCacheMap(2, null), other = new AudioCacheMap(8, null);
        // merge: other's entry wins for the same key
        map.setState("k", CacheItem.State.QUEUED);
        other.setState("k", CacheItem.State.ERROR);
        map.mergeFrom(other);
        assertEquals(CacheItem.State.ERROR, map.getItem("k").state);
        // a pinned entry survives eviction though least recently used
        map.setPinned("k", true);
        map.setState("l", CacheItem.State.QUEUED);
        map.setState("m", CacheItem.State.QUEUED);
        assertTrue(map.getItem("k").pinned);
        assertFalse(map.isDownloading("l"));
        assertTrue(map.isDownloading("m"));
        // item paths keep the URI's file name and differ between URIs
        String p1 = map.createItemPath("http://h/1/a.mp3"), p2 = map.createItemPath("http://h/2/a.mp3");
        // Same last segment under different URIs: both end in a.mp3, but their UUID parts differ.
        assertTrue(p1.endsWith("a.mp3") && p2.endsWith("a.mp3") && !p1.equals(p2));
    }

    @Test
    public void downloaderKeepsExistingFileUnlessOverwriting() throws Exception {
        // missing.mp3 answers 404, so only a request that really fetches can fail.
        String u = base + "missing.mp3";
        File f = new File(svc.cache.createItemPath(u));
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "kept".getBytes());
        // A plain download finds the file present and records it as DOWNLOADED without fetching.
        svc.downloadItem(u);
        pump();
        assertEquals(CacheItem.State.DOWNLOADED, svc.getItem(u).state);
        assertTrue(f.exists());
        // The overwriting request fetches and gets 404, so the downloader deletes the existing
        // file and the entry ends in ERROR.
        svc.startDownload(u, true, false, null);
        pump();
        assertEquals(CacheItem.State.ERROR, svc.getItem(u).state);
        assertFalse(f.exists());
    }
}
