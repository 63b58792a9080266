/*
 * Runs PlaylistManager's actions synchronously: expanding a playlist from resource arrays, saving
 * it and loading it back. It also covers the broadcasts and stored status for stale, missing,
 * nameless, playlist-less and cancelled requests. Each request builds and creates the service with
 * its intent and calls onHandleIntent directly. Afterwards the test checks the stored status as
 * read through readStatus, isBusy and isLoading.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PlaylistManagerTest extends ServiceTestBase {
    /**
     * Actions and broadcasts are named under this prefix; extras use the different EXTRA prefix
     * below.
     */
    private static final String MANAGER = "com.brivoro.KatyPerryPopularSongs.Audioplayer_1597886615_be187ab1ce.PlaylistManager.";
    private static final String EXTRA = "com.brivoro.KatyPerryPopularSongs.PlaylistManager.extra.";

    /**
     * Handles the intent on the test thread by calling onHandleIntent directly, then calls idle()
     * so its broadcasts reach the listeners before the caller checks them.
     */
    private PlaylistManager handle(Intent intent) {
        PlaylistManager manager =
                Robolectric.buildService(PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        idle();
        return manager;
    }

    private Intent save(String filename) {
        return new Intent(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String filename, long maxAgeMillis) {
        return new Intent(MANAGER + "action.LOAD")
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    @Test
    public void expandsSavesAndLoads() throws Exception {
        Playlist first = new Playlist.PlaylistExpander("p1", "Songs").build();
        first.metadata = new JSONObject().put("genre", "pop");
        PlaylistManager.setCurrentPlaylist(first);
        List<Intent> events = listen(MANAGER + "broadcast.PLAYLIST_EXPANDED",
                MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.PLAYLIST_LOADED");
        // Expanding from the four resource arrays with SAVE_AFTER_EXPANDING must broadcast
        // EXPANDED then SAVED, leave the status SAVED, give two tracks and share the resulting
        // playlist object with AudioService.
        handle(new Intent(MANAGER + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", events.get(0).getAction());
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", events.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        assertEquals(2, PlaylistManager.getCurrentPlaylist().tracks.size());
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        // Loading the saved file must restore the id, name, metadata and each track's title and
        // file into AudioService.playlist.
        handle(PlaylistManager.createLoadIntent(app, "playlist"));
        assertEquals("playlist", events.get(2).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", events.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = AudioService.playlist;
        assertEquals("Songs", loaded.name);
        assertEquals("pop", loaded.metadata.getString("genre"));
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertArrayEquals(titles, new String[] {loaded.tracks.get(0).title, loaded.tracks.get(1).title});
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[1], loaded.tracks.get(1).file);
    }

    @Test
    public void loadReportsStaleMissingAndNamelessFiles() throws Exception {
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p2", "Old").build());
        handle(save("old"));
        // The 10 ms wait makes the saved file older than the 1 ms max age allowed next, so that
        // load ends STALE.
        Thread.sleep(10);
        List<Intent> notLoaded = listen(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        List<Intent> errors = listen(MANAGER + "broadcast.ERROR");
        handle(load("old", 1));
        handle(load("missing", 0));
        // An empty name is reported on ERROR as ERROR_LOADING, while the missing file gives
        // NOT_FOUND on NOT_LOADED.
        handle(load("", 0));
        assertEquals("STALE", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", notLoaded.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutPlaylistAndCancelledLoadEndInErrors() {
        PlaylistManager.setCurrentPlaylist(null);
        List<Intent> errors = listen(MANAGER + "broadcast.ERROR");
        // Saving with no current playlist ends ERROR_SAVING and leaves the manager not busy.
        handle(save("none"));
        assertEquals("ERROR_SAVING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(PlaylistManager.isBusy(app));

        Intent load = load("none", 0);
        PlaylistManager manager =
                Robolectric.buildService(PlaylistManager.class, load).create().get();
        // CANCEL arrives before the load is handled, so the load ends CANCELLED_LOADING and no
        // longer counts as loading.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(load);
        idle();
        assertEquals("CANCELLED_LOADING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
        assertFalse(PlaylistManager.isLoading(app));

        // Writing STATUS straight into the manager's preferences, named by the prefix without its
        // trailing dot, shows that isLoading and isBusy read that stored value and count EXPANDING
        // as both.
        app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isLoading(app));
        assertTrue(PlaylistManager.isBusy(app));
    }
}
