package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the playlists the PlaylistManager services hand over, by id, for the player screens. The
 * services call it from their worker threads, hence the concurrent map.
 */
final class AudioService {
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<String, Playlist>();

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        register(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        register(playlist);
    }

    /**
     * Returns the playlist last handed over under this id, or null.
     */
    static Playlist getPlaylist(String id) {
        return id == null ? null : playlists.get(id);
    }

    private static void register(Playlist playlist) {
        if (playlist != null && playlist.id != null)
            playlists.put(playlist.id, playlist);
    }
}
