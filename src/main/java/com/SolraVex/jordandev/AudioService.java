/*
 * Keeps the playlist playback uses in one static volatile field that both callbacks overwrite, so
 * the latest call wins and every thread sees it.
 */
package com.SolraVex.jordandev;

/**
 * Stand-in for the app's player, which is not in these files: it keeps the playlist that the
 * playlist manager hands it as the one playback works from.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
