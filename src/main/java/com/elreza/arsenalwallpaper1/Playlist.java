/*
 * Holds a playlist description with final fields and two helpers around it. PlaylistStore reads a
 * playlist from, or writes it to, an app-private UTF-8 JSON file. Its progress is tracked in a
 * volatile state that another thread may set to CANCELLED, and a Playlist is then built from the
 * loaded store. PlaylistExpander appends tracks from four parallel arrays and builds a new
 * Playlist from its own list. Loading and expanding check for cancellation between steps and
 * return early, leaving the state CANCELLED.
 */
package com.elreza.arsenalwallpaper1;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of audio tracks, loaded from and saved to an app-private JSON file by its
 * PlaylistStore and grown from resource arrays by its PlaylistExpander.
 */
public class Playlist
{
    public final String id;
    public final String title;
    public final String album;
    public final String artist;
    public final String artwork;
    /**
     * The reference is final but the list is the one handed in, not a copy, so a store or expander
     * still holding it shares it.
     */
    public final List<Track> tracks;

    Playlist(String id, String title, String album, String artist, String artwork, List<Track> tracks)
    {
        this.id = id;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.artwork = artwork;
        this.tracks = tracks;
    }

    /**
     * Copies the store's fields; after a cancelled or failed load some may still be null and the
     * track list may be partial.
     */
    public Playlist(PlaylistStore store, Context context)
    {
        this(store.id, store.title, store.album, store.artist, store.artwork, store.tracks);
    }

    public static class Track
    {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Loads a playlist (PlaylistStore()) or saves one (PlaylistStore(Playlist)).
     */
    public static class PlaylistStore
    {
        public enum State
        {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        // Set to CANCELLED by the manager on the main thread.
        public volatile State state = State.PENDING;
        // When the playlist was saved, in milliseconds since the epoch.
        public long timestamp;
        private String id;
        private String title;
        private String album;
        private String artist;
        private String artwork;
        private List<Track> tracks = new ArrayList<>();

        public PlaylistStore()
        {
        }

        /**
         * Shares the playlist's track list rather than copying it; save only reads from it.
         */
        public PlaylistStore(Playlist playlist)
        {
            this.id = playlist.id;
            this.title = playlist.title;
            this.album = playlist.album;
            this.artist = playlist.artist;
            this.artwork = playlist.artwork;
            this.tracks = playlist.tracks;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * The file is opened before the state moves, so a missing file throws
         * FileNotFoundException with the state still PENDING. Only PENDING advances to RUNNING, so
         * a store cancelled beforehand stays CANCELLED.
         */
        public void load(Context context, String filename) throws IOException
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            if(state == State.PENDING) {
                state = State.RUNNING;
            }
            StringBuilder text = new StringBuilder();
            try {
                String line;
                while((line = reader.readLine()) != null) {
                    // Checked once per line; returning here still closes the reader through
                    // finally, leaves the text unparsed and the state CANCELLED.
                    if(isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
            }
            finally {
                reader.close();
            }

            try {
                JSONObject json = new JSONObject(text.toString());
                // timestamp and tracks are required: if either is missing, a JSONException sets
                // FAILED. The other fields fall back to null.
                timestamp = json.getLong("timestamp");
                id = json.optString("id", null);
                title = json.optString("title", null);
                album = json.optString("album", null);
                artist = json.optString("artist", null);
                artwork = json.optString("artwork", null);
                JSONArray array = json.getJSONArray("tracks");
                // Tracks are appended to the store's list, which starts empty for a new store.
                for(int i = 0; i < array.length(); i++) {
                    if(isCancelled()) {
                        return;
                    }
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                // Reached only once every track is read; a cancel seen in the loop returns first
                // and leaves CANCELLED.
                state = State.FINISHED;
            }
            catch(JSONException e) {
                state = State.FAILED;
            }
        }

        /**
         * Sets RUNNING without checking for cancellation, and never checks it afterwards. The
         * timestamp written is the save time, which load reads back.
         */
        public void save(Context context, String filename) throws IOException
        {
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();
            String text;
            try {
                // put leaves out a null value, and load reads a missing one back as null.
                JSONArray array = new JSONArray();
                for(Track track : tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                text = new JSONObject().put("timestamp", timestamp).put("id", id).put("title", title)
                        .put("album", album).put("artist", artist).put("artwork", artwork)
                        .put("tracks", array).toString();
            }
            catch(JSONException e) {
                // Wrapped so callers deal with one exception type; the state then stays RUNNING.
                throw new IOException(e);
            }

            // Writing starts only after the whole JSON text is built, so a JSON failure leaves the
            // old file untouched; MODE_PRIVATE replaces any existing content.
            Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                writer.write(text);
            }
            finally {
                writer.close();
            }
            state = State.FINISHED;
        }
    }

    /**
     * Adds tracks to a playlist's track list and builds the expanded playlist.
     */
    public static class PlaylistExpander
    {
        public enum State
        {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        // Cancelled by the manager on the main thread.
        public volatile State state = State.PENDING;
        /**
         * Public fields set directly by the caller; build passes this list itself, not a copy, to
         * the new Playlist.
         */
        public List<Track> tracks = new ArrayList<>();
        public String album;
        public String artist;
        public String artwork;
        private final String id;
        private final String title;

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * May be called from another thread; because state is volatile, addTracks sees it at its
         * next per-track check.
         */
        public void cancel()
        {
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * The four arrays are read by the same index, so each must be at least as long as files.
         * If files has 3 entries and titles only 2, an ArrayIndexOutOfBoundsException ends the
         * call at i = 2 after two tracks were added. After FINISHED a further call appends tracks
         * and the state stays FINISHED. A cancelled expander adds nothing.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            if(state == State.PENDING) {
                state = State.RUNNING;
            }
            for(int i = 0; i < files.length; i++) {
                if(isCancelled()) {
                    return this;
                }
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Only RUNNING moves on, so a cancel arriving after the last loop check stays
            // CANCELLED.
            if(state == State.RUNNING) {
                state = State.FINISHED;
            }
            return this;
        }

        public Playlist build()
        {
            // id and title are fixed at construction; album, artist, artwork and the track list
            // are read now, so changes made to them before this call take effect.
            return new Playlist(id, title, album, artist, artwork, tracks);
        }
    }
}
