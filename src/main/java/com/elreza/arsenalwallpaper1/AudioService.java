package com.elreza.arsenalwallpaper1;

import android.text.TextUtils;

/**
 * Told by the playlist manager of each fresh or expanded playlist; holds the playlist the player
 * would play.
 */
public class AudioService
{
    /**
     * The playlist last loaded; null until the first load.
     */
    static Playlist playlist;

    public static void onPlaylistLoaded(Playlist playlist)
    {
        // Any loaded playlist replaces the current one, whatever its id.
        AudioService.playlist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist)
    {
        // Only an expansion of the playlist being played replaces it.
        if(AudioService.playlist != null && TextUtils.equals(AudioService.playlist.id, playlist.id)) {
            AudioService.playlist = playlist;
        }
    }
}
