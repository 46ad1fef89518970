package com.alriren.com;

/**
 * The hooks of the audio player that the playlist manager calls. The player itself is not part of
 * this code: the hooks keep the playlist handed in as the player's playlist.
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
