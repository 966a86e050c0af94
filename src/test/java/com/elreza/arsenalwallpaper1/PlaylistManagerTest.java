/*
 * Drives the playlist manager service with load, expand, save and cancel intents. It checks the
 * local broadcasts the service sends with their STATUS extras, the playlist it makes current, and
 * the status it keeps in shared preferences. A receiver registered before each test collects the
 * broadcasts that run() then returns. Later tests call the status readers, PlaylistStore and
 * PlaylistExpander directly.
 */
package com.elreza.arsenalwallpaper1;

import static com.elreza.arsenalwallpaper1.Audioplayer_1589629425_5263235607_PlaylistManager.*;
import static com.elreza.arsenalwallpaper1.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions are A + "action." + name, and broadcasts are A + "broadcast." + name.
     */
    private static final String A = getActionPrefix();
    /**
     * Extra keys are this prefix plus a name such as FILENAME or STATUS.
     */
    private static final String X = "com.elreza.arsenalwallpaper1.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every broadcast the receiver sees, in delivery order; run clears it before each batch.
     */
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp()
    {
        // The current playlist is reset through static members on the manager and AudioService, so
        // each test starts with none.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        // An intent filter must list every category an intent carries, so this lets broadcasts
        // with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for(String s : new String[]{"ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED"}) {
            filter.addAction(A + "broadcast." + s);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                got.add(intent);
            }
        }, filter);
    }

    // Starts one service with the intents as Android does, drains its worker, then delivers broadcasts.
    private List<Intent> run(Intent... intents)
    {
        got.clear();
        ServiceController<Audioplayer_1589629425_5263235607_PlaylistManager> service =
                Robolectric.buildService(Audioplayer_1589629425_5263235607_PlaylistManager.class).create();
        for(int i = 0; i < intents.length; i++) {
            // startId counts from 1 as Android assigns it, and flags 0 marks a normal first
            // delivery.
            service.withIntent(intents[i]).startCommand(0, i + 1);
        }
        for(Looper looper : ShadowLooper.getAllLoopers()) {
            if(looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    private static Intent intent(String action, String filename)
    {
        // A null filename still puts the extra, which then holds null.
        return new Intent(A + "action." + action).putExtra(X + "FILENAME", filename);
    }

    private static void expect(List<Intent> got, String action, PlaylistStatus status)
    {
        // Only the first broadcast is checked, and its STATUS extra carries the PlaylistStatus
        // name.
        assertEquals(A + "broadcast." + action, got.get(0).getAction());
        assertEquals(status.name(), got.get(0).getStringExtra(X + "STATUS"));
    }

    private static Playlist playlist()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Mix");
        expander.album = "Al";
        expander.artist = "Ar";
        expander.artwork = "w.png";
        return expander.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{"d"}, new String[]{"audio"}).build();
    }

    @Test
    public void loadGivesSavedPlaylistOrSaysWhyNot() throws Exception
    {
        new Playlist.PlaylistStore(playlist()).save(app, "p");
        Intent loaded = run(createLoadIntent(app, "p")).get(0);
        assertEquals(A + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p", loaded.getStringExtra(X + "FILENAME"));
        assertEquals("p1", loaded.getStringExtra(X + "PLAYLIST_ID"));
        // A successful load makes the same object current on the manager and on AudioService, and
        // stores FRESH.
        assertEquals("p1", getCurrentPlaylist().id);
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertEquals(FRESH, readStatus(app));

        // An empty filename is an error, while a filename with no file is reported as not found.
        expect(run(intent("LOAD", "")), "ERROR", ERROR_LOADING);
        expect(run(intent("LOAD", "missing")), "PLAYLIST_NOT_LOADED", NOT_FOUND);
        // Sleeping 10 ms makes the saved file older than the 1 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(10);
        expect(run(intent("LOAD", "p").putExtra(X + "MAX_AGE_MILLISECS", 1L)), "PLAYLIST_NOT_LOADED", STALE);
    }

    @Test
    public void expandAddsResourceTracksAndSaves()
    {
        Intent expand = intent("EXPAND", "e").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        // With no current playlist, expanding fails instead of creating a playlist.
        expect(run(expand), "ERROR", ERROR_EXPANDING);

        setCurrentPlaylist(playlist());
        List<Intent> out = run(expand);
        assertEquals(A + "broadcast.PLAYLIST_EXPANDED", out.get(0).getAction());
        assertEquals("p1", out.get(0).getStringExtra(X + "PLAYLIST_ID"));
        // SAVE_AFTER_EXPANDING makes a saved broadcast follow the expanded one and writes file e.
        assertEquals(A + "broadcast.PLAYLIST_SAVED", out.get(1).getAction());
        assertTrue(app.getFileStreamPath("e").exists());
        List<Playlist.Track> tracks = getCurrentPlaylist().tracks;
        // One track from playlist() plus the resource arrays' entries gives 3, so the arrays hold
        // two, and the last one is checked field by field.
        assertEquals(3, tracks.size());
        Playlist.Track t = tracks.get(2);
        assertEquals("track2.mp3 Track 2 Second track audio", t.file + " " + t.title + " " + t.description + " " + t.trackType);
    }

    @Test
    public void saveWritesWhatLoadGivesBack()
    {
        setCurrentPlaylist(playlist());
        expect(run(intent("SAVE", "")), "ERROR", ERROR_SAVING);
        assertEquals(A + "broadcast.PLAYLIST_SAVED", run(intent("SAVE", "s")).get(0).getAction());

        // Clearing the current playlist first shows that the loaded one comes from the file.
        setCurrentPlaylist(null);
        run(createLoadIntent(app, "s"));
        Playlist p = getCurrentPlaylist();
        Playlist.Track t = p.tracks.get(0);
        assertEquals(1, p.tracks.size());
        // Every field that was written is read back and joined with spaces into one comparison.
        assertEquals("p1 Mix Al Ar w.png a.mp3 A d audio", p.id + " " + p.title + " " + p.album + " " + p.artist + " "
                + p.artwork + " " + t.file + " " + t.title + " " + t.description + " " + t.trackType);
    }

    @Test
    public void loadAfterCancelEndsCancelled() throws Exception
    {
        new Playlist.PlaylistStore(playlist()).save(app, "p");
        // CANCEL comes first, then LOAD on the same service, so the load ends as CANCELLED_LOADING
        // and nothing becomes current.
        expect(run(intent("CANCEL", null), createLoadIntent(app, "p")), "ERROR", CANCELLED_LOADING);
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void statusReadersFollowStoredStatus()
    {
        assertEquals(UNKNOWN, readStatus(app));
        // The preferences file is named by A without its last character, and STATUS holds the enum
        // name.
        SharedPreferences prefs = app.getSharedPreferences(A.substring(0, A.length() - 1), 0);
        // Statuses are written straight into the preferences, so the readers are checked without
        // running the service.
        for(PlaylistStatus s : new PlaylistStatus[]{LOADING, EXPANDING, SAVING, SAVED}) {
            prefs.edit().putString("STATUS", s.name()).commit();
            assertEquals(s, readStatus(app));
            // Only EXPANDING makes isExpanding true, and it also counts as both loading and
            // saving.
            assertEquals(s == EXPANDING, isExpanding(app));
            assertEquals(s == LOADING || s == EXPANDING, isLoadingOrExpanding(app));
            assertEquals(s == SAVING || s == EXPANDING, isSavingOrExpanding(app));
        }
    }

    @Test
    public void unreadableFileFailsAndIsNotLoaded() throws Exception
    {
        try(OutputStream out = app.openFileOutput("bad", 0)) {
            out.write("not a playlist".getBytes());
        }
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "bad");
        assertEquals(Playlist.PlaylistStore.State.FAILED, store.state);
        // Through the service, the same unreadable file is reported as not loaded with status
        // LOADING.
        expect(run(createLoadIntent(app, "bad")), "PLAYLIST_NOT_LOADED", LOADING);
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void cancelledStoreAndExpanderStop() throws Exception
    {
        new Playlist.PlaylistStore(playlist()).save(app, "p");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // A store marked CANCELLED before load still reports cancelled afterwards, and a Playlist
        // built from it has no tracks.
        store.state = Playlist.PlaylistStore.State.CANCELLED;
        store.load(app, "p");
        assertTrue(store.isCancelled());
        assertTrue(new Playlist(store, app).tracks.isEmpty());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Mix");
        // Cancelling the expander before addTracks makes it add nothing and stay cancelled.
        expander.cancel();
        assertTrue(expander.addTracks(new String[]{"f"}, new String[]{"t"}, new String[]{"d"}, new String[]{"a"}).tracks.isEmpty());
        assertTrue(expander.isCancelled());
    }
}
