package com.caldedex.gamgam;

/**
 * What the PlaylistManagers tell the playback service. The playback service itself is not part of
 * this code, so this keeps the playlist it was last told of and no more.
 */
public class AudioService {
    /**
     * Volatile, so a playlist set on one thread is seen by reads on others.
     */
    static volatile Playlist playlist;

    /**
     * Loaded and expanded playlists are kept the same way: the last one wins.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
