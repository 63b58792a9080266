/*
 * Keeps the latest playlist from the playlist manager in one volatile static. The loaded and
 * expanded hooks both overwrite the same field, and any thread reads the newest value.
 */
package com.brivoro.KatyPerryPopularSongs;

/**
 * Stand-in for the audio player service, which is not part of these files: it holds only the
 * hooks the playlist manager calls, each recording the playlist it is handed for the player.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
