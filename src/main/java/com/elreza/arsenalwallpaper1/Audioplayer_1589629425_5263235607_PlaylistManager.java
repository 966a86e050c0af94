/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The loaded playlist is kept in a static field, so
 * expand and save work on whatever the last successful load or expand left there. Every status
 * change goes both to a volatile field, used for this instance's broadcasts, and to private shared
 * preferences, so other components can poll progress through readStatus. A cancel request is acted
 * on in onStartCommand on the main thread, which sets flags that the worker checks before
 * expanding and after loading or expanding.
 */
package com.elreza.arsenalwallpaper1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands, and saves playlists.
 */
public class Audioplayer_1589629425_5263235607_PlaylistManager extends IntentService
{

    /**
     * The playlist that is currently loaded.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns the store and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the value last written to preferences by setStatus; broadcasts read it to report why
     * a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request in onStartCommand; onHandleIntent checks it after a load and before
     * an expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1589629425_5263235607_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1589629425_5263235607_PlaylistManager");
    }

    //=== Static Methods =======================================================

    /**
     * Creates an intent to start this service and load the specified playlist.
     *
     * @param context  a Context object
     * @param filename the playlist file to load
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent aimed at this service, with no data URI, so only this class receives
        // it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589629425_5263235607_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist (it only runs when the age
        // is above 0), so any playlist that loads counts as FRESH whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix()
    {
        // The action and broadcast constants below all begin with this string, so a receiver can
        // match them by prefix; the extra keys use a shorter prefix and do not.
        return "com.elreza.arsenalwallpaper1.Audioplayer_1589629425_5263235607" + ".PlaylistManager.";
    }

    /*
     * package
     */static Playlist getCurrentPlaylist()
    {
        // Null until a load or expand succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    //--- Static package methods ---------------------------------------------

    /*
     * package
     */static boolean isExpanding(ContextWrapper context)
    {
        // These checks read preferences, not the field, so they show the last status any instance
        // wrote, even after the service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*
     * package
     */static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * package
     */static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * package
     */static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Stays UNKNOWN when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PLAYLIST_STATUS)) {
            // The stored text is the enum name written by putStatus; text that is not a
            // PlaylistStatus name makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /*
     * package
     */static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audioplayer_1589629425_5263235607_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    //--- Private methods ----------------------------------------------------

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets a receiver tell which step failed, for example ERROR_SAVING versus
        // CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when known, so receivers must allow either extra
        // to be missing.
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here because onCreate runs before any onHandleIntent call, and every broadcast path
        // uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A store is cancelled only while no save is under way, so a save in progress is left to
        // finish; a load store that is pending or running is marked cancelled.
        if(this.status != PlaylistStatus.SAVING && this.playlistStore != null
           && (this.playlistStore.state == Playlist.PlaylistStore.State.PENDING
               || this.playlistStore.state == Playlist.PlaylistStore.State.RUNNING)) {
            this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        if(this.playlistExpander != null && (this.playlistExpander.state == Playlist.PlaylistExpander.State.PENDING
                                             || this.playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            this.playlistExpander.cancel();
        }

        // The superclass then shuts down the worker thread's looper.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The system can deliver a null intent when it restarts the service; there is nothing to
        // do then.
        if(intent == null)
            return;

        final String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
            // Written before the work starts, so pollers see LOADING while the file is read.
            setStatus(PlaylistStatus.LOADING);

            // Load the playlist store.

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing, playlists older than a day count as stale;
            // createLoadIntent always supplies 0 instead.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            // A null or empty filename goes straight to ERROR_LOADING; with null the error
            // broadcast has no filename extra.
            if(filename != null && !"".equals(filename)) {
                // loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING,
                // or leaves LOADING when the store failed or was cancelled.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins over the result: a playlist that did load is dropped and
                // CANCELLED_LOADING is broadcast instead.
                if(this.cancelled || this.playlistStore != null && this.playlistStore.isCancelled()
                   || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

                else if(playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast goes out, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets receivers tell a STALE playlist from a NOT_FOUND or
                    // unreadable one.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }

        else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expand the current playlist.

            final Playlist currentPlaylist = Audioplayer_1589629425_5263235607_PlaylistManager.currentPlaylist;
            if(currentPlaylist != null) {
                // Kept because error broadcasts must name the playlist the expansion started from.
                String originalPlaylistId = currentPlaylist.id;
                // A missing resource id extra gives 0, which names no resource, so getStringArray
                // would throw Resources.NotFoundException; callers must supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set, savePlaylist
                // is still called and then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                                             && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                // A cancel that arrived before expansion starts is reported here and the expansion
                // is skipped.
                if(this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                }

                else {
                    Resources resources = getResources();
                    if(resources != null) {
                        // A new expander per request, kept in the field so a cancel or onDestroy
                        // can stop it while addTracks runs.
                        this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The expander starts from the current playlist's tracks and metadata
                        // before the four resource arrays are added and build produces the new
                        // playlist.
                        this.playlistExpander.tracks = currentPlaylist.tracks;
                        this.playlistExpander.album = currentPlaylist.album;
                        this.playlistExpander.artist = currentPlaylist.artist;
                        this.playlistExpander.artwork = currentPlaylist.artwork;

                        newPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // A cancel before the expansion was reported above; this catches one during it.
                if(newPlaylist != null && this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }

                else if(newPlaylist != null) {
                    // Order matters: AudioService is told with the playlist from before expansion,
                    // and only then is the static playlist replaced and the new id broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(newPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Saving runs after the expanded broadcast, so the final status becomes SAVED
                    // or ERROR_SAVING instead of EXPANDED.
                    if(saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                }

                else if(!this.cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }

            else {
                // With no loaded playlist there is nothing to expand; the error carries neither
                // filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }

        else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Save the current playlist.

            final Playlist currentPlaylist = Audioplayer_1589629425_5263235607_PlaylistManager.currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null current playlist or null or empty filename ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(currentPlaylist, filename);
        }

        else if(ACTION_CANCEL.equals(action)) {
            // Do nothing.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while the worker is still busy with an earlier load or expansion.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if(this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }

            if(this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels whatever store or expander is
            // still pending or running.
            stopSelf();
        }

        // The superclass queues the intent for onHandleIntent, where a cancel then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;

        // A new store per load, kept in the field so a cancel request or onDestroy can mark it
        // cancelled.
        this.playlistStore = new Playlist.PlaylistStore();
        try {
            // The clock is read before loading, so the age is measured from when loading began.
            long currentTime = System.currentTimeMillis();
            this.playlistStore.load(this, filename);
            // In both cases the result stays null and the status stays LOADING.
            if(this.playlistStore.isCancelled() || this.playlistStore.state == Playlist.PlaylistStore.State.FAILED) {
                // Cancelled or failed: no playlist.
            }
            else {
                long playlistAge = currentTime - this.playlistStore.timestamp;
                // Example with a one-day limit of 86,400,000 ms: a file stamped two days earlier
                // is 172,800,000 ms old and counts as STALE; a timestamp in the future gives a
                // negative age and is stale too.
                if(maxAgeMillisecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                }

                else {
                    result = new Playlist(this.playlistStore, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the new playlist before onHandleIntent broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                }
            }
        }
        catch(FileNotFoundException e) {
            // This catch must come before the IOException one, since FileNotFoundException is a
            // subclass and Java rejects a catch that a broader one above would make unreachable.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {

                // Stores the enum name, which readStatus parses back with valueOf.
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call right after setStatus sees the
                // new value.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist currentPlaylist, String filename)
    {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING.
        if(currentPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field; onDestroy leaves it uncancelled because the status is SAVING.
            this.playlistStore = new Playlist.PlaylistStore(currentPlaylist);
            try {
                this.playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report below, which runs for bad input and failed
                // writes alike.
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus value)
    {
        // The field feeds this instance's broadcasts; the preferences copy serves other components
        // that poll.
        this.status = value;
        putStatus(PLAYLIST_STATUS, value);
    }

    //=== Constants ============================================================

    //--- Action effects ------------------------------------------------------

    static final private String ACTION_ERROR = "com.elreza.arsenalwallpaper1.Audioplayer_1589629425_5263235607.PlaylistManager.broadcast.ERROR";
    /**
     * These outcome actions, with ACTION_ERROR, are sent through LocalBroadcastManager, so only
     * receivers registered with it in this app's process get them.
     */
    static final private String ACTION_PLAYLIST_EXPANDED = "com.elreza.arsenalwallpaper1.Audioplayer_1589629425_5263235607.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final private String ACTION_PLAYLIST_LOADED = "com.elreza.arsenalwallpaper1.Audioplayer_1589629425_5263235607.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final private String ACTION_PLAYLIST_NOT_LOADED = "com.elreza.arsenalwallpaper1.Audioplayer_1589629425_5263235607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final private String ACTION_PLAYLIST_SAVED = "com.elreza.arsenalwallpaper1.Audioplayer_1589629425_5263235607.PlaylistManager.broadcast.PLAYLIST_SAVED";

//---------------------------------------------------------------------------

    //-- Actions ------------------------------------------------------------

    static final private String ACTION_CANCEL = "com.elreza.arsenalwallpaper1.Audioplayer_1589629425_5263235607.PlaylistManager.action.CANCEL";
    /**
     * Request actions dispatched by onHandleIntent; ACTION_CANCEL does its work in onStartCommand
     * instead.
     */
    static final private String ACTION_EXPAND = "com.elreza.arsenalwallpaper1.Audioplayer_1589629425_5263235607.PlaylistManager.action.EXPAND";
    static final private String ACTION_LOAD = "com.elreza.arsenalwallpaper1.Audioplayer_1589629425_5263235607.PlaylistManager.action.LOAD";
    static final private String ACTION_SAVE = "com.elreza.arsenalwallpaper1.Audioplayer_1589629425_5263235607.PlaylistManager.action.SAVE";

//---------------------------------------------------------------------------

    //-- Extras -------------------------------------------------------------

    static final private String EXTRA_DESCRIPTIONS_RES_ID = "com.elreza.arsenalwallpaper1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final private String EXTRA_FILENAME = "com.elreza.arsenalwallpaper1.PlaylistManager.extra.FILENAME";
    static final private String EXTRA_FILES_RES_ID = "com.elreza.arsenalwallpaper1.PlaylistManager.extra.FILES_RES_ID";
    static final private String EXTRA_MAX_AGE_MILLISECS = "com.elreza.arsenalwallpaper1.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final private String EXTRA_PLAYLIST_ID = "com.elreza.arsenalwallpaper1.PlaylistManager.extra.PLAYLIST_ID";
    static final private String EXTRA_SAVE_AFTER_EXPANDING = "com.elreza.arsenalwallpaper1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final private String EXTRA_STATUS = "com.elreza.arsenalwallpaper1.PlaylistManager.extra.STATUS";
    static final private String EXTRA_TITLES_RES_ID = "com.elreza.arsenalwallpaper1.PlaylistManager.extra.TITLES_RES_ID";
    static final private String EXTRA_TRACK_TYPES_RES_ID = "com.elreza.arsenalwallpaper1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A preferences key in the PREFERENCES_NAME file, not an intent extra.
     */
    static final private String PLAYLIST_STATUS = "STATUS";

    //-- Preferences --------------------------------------------------------

    static final private String PREFERENCES_NAME = "com.elreza.arsenalwallpaper1.Audioplayer_1589629425_5263235607.PlaylistManager";
}
