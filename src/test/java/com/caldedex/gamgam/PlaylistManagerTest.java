/*
 * Exercises the playlist manager services by calling onHandleIntent or onStartCommand directly and
 * listening to their local broadcasts, whose action name and STATUS extra last() folds into one
 * string such as "PLAYLIST_NOT_LOADED NOT_FOUND". Playlists are written with
 * Playlist.PlaylistStorage under a file name in app storage, and a manager reads them back into a
 * playlist it holds through static accessors. Expanding takes four string-array resource ids from
 * intent extras; the tests point all four at the platform's emailAddressTypes array, so the four
 * tracks it adds are known values. roundTrip runs one flow against any of the three managers,
 * given its action prefix, handler, load intent and setter.
 */
package com.caldedex.gamgam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.caldedex.gamgam.PlaylistManager.extra.";
    /**
     * Actions and broadcasts of the first manager are named by appending to this prefix, as listen
     * and expand do.
     */
    private static final String PREFIX = Audioplayer_1613353351_8f0aae6925_PlaylistManager.getActionPrefix();
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> heard;
    /**
     * JUnit makes a new test instance per test, so each test gets its own created service, while
     * the playlist reached through the static accessors is shared across them.
     */
    private final Audioplayer_1613353351_8f0aae6925_PlaylistManager manager = Robolectric.buildService(Audioplayer_1613353351_8f0aae6925_PlaylistManager.class).create().get();

    private void listen(String prefix) {
        // Must be called before the first request, since heard only collects broadcasts delivered
        // after registration.
        heard = TestServer.listen(app, prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    /** The last broadcast's action and STATUS. */
    private String last() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = heard.get(heard.size() - 1);
        // The regex drops everything up to the last dot, so "...broadcast.PLAYLIST_LOADED" becomes
        // "PLAYLIST_LOADED"; a missing STATUS extra shows as the word null.
        return intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist playlist(String title) {
        // A one-track playlist with id "id-" plus the title, built from parallel one-element
        // arrays whose first holds the path.
        return new Playlist.PlaylistBuilder("id-" + title, title).addTracks(new String[] {"/music/a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"0"}).build();
    }

    private static Intent expand(String prefix, String fileName) {
        // SAVE_AFTER_EXPANDING has the manager write the expanded playlist under FILENAME, which
        // is why the last broadcast after an expand is PLAYLIST_SAVED.
        Intent intent = new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", fileName);
        for (String key : new String[] {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"})
            intent.putExtra(EXTRA + key, android.R.array.emailAddressTypes);
        return intent;
    }

    @Test
    public void loadOfASavedPlaylistMakesItCurrent() throws Exception {
        listen(PREFIX);
        new Playlist.PlaylistStorage(playlist("Saved")).save(app, "saved");
        manager.onHandleIntent(Audioplayer_1613353351_8f0aae6925_PlaylistManager.createLoadIntent(app, "saved"));
        // A plain load carries no STATUS extra, hence null.
        assertEquals("PLAYLIST_LOADED null", last());
        Playlist current = Audioplayer_1613353351_8f0aae6925_PlaylistManager.getCurrentPlaylist();
        assertEquals("Saved", current.title);
        assertEquals("/music/a.mp3", current.tracks.get(0).path);
    }

    @Test
    public void aMissingFileIsNotFound() {
        listen(PREFIX);
        manager.onHandleIntent(Audioplayer_1613353351_8f0aae6925_PlaylistManager.createLoadIntent(app, "none"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
        // The status is also stored, where readStatus finds it after the broadcast.
        assertEquals(LoadStatus.NOT_FOUND, Audioplayer_1613353351_8f0aae6925_PlaylistManager.readStatus(app));
    }

    @Test
    public void aPlaylistSavedMoreThanADayAgoIsStale() throws Exception {
        listen(PREFIX);
        new Playlist.PlaylistStorage(playlist("Old")).save(app, "old");
        Path file = app.getFileStreamPath("old").toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file)));
        // Moves the saved timestamp back two days, 2 × 86,400,000 ms; being more than a day old
        // makes the load report STALE instead of loading.
        Files.write(file, json.put("timestamp", System.currentTimeMillis() - 2 * 86_400_000L).toString().getBytes());
        // The load intent is built by hand from the prefix, action.LOAD and the FILENAME extra.
        manager.onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "old"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
    }

    @Test
    public void expandAddsTheResourceTracksAndSavesAPlaylistThatLoadsBack() {
        listen(PREFIX);
        // Expanding needs a current playlist to add to; this one is empty and titled Songs.
        Audioplayer_1613353351_8f0aae6925_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("p", "Songs").build());
        manager.onHandleIntent(expand(PREFIX, "expanded"));
        assertEquals("PLAYLIST_SAVED null", last());
        // emailAddressTypes gives four tracks, checked through AudioService.playlist.
        assertEquals(4, AudioService.playlist.tracks.size());
        // PLAYLIST_EXPANDED is the first broadcast, ahead of the PLAYLIST_SAVED that comes last.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", heard.get(0).getAction());
        // Clearing the current playlist first means the tracks must come back from the saved file:
        // the fourth track's path is the array's entry at index 3.
        Audioplayer_1613353351_8f0aae6925_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(Audioplayer_1613353351_8f0aae6925_PlaylistManager.createLoadIntent(app, "expanded"));
        Playlist loaded = Audioplayer_1613353351_8f0aae6925_PlaylistManager.getCurrentPlaylist();
        assertEquals("Songs", loaded.title);
        assertEquals(app.getResources().getStringArray(android.R.array.emailAddressTypes)[3], loaded.tracks.get(3).path);
    }

    @Test
    public void expandWithNoCurrentPlaylistIsAnError() {
        listen(PREFIX);
        Audioplayer_1613353351_8f0aae6925_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to expand, so the manager reports
        // ERROR_EXPANDING.
        manager.onHandleIntent(expand(PREFIX, "x"));
        assertEquals("ERROR ERROR_EXPANDING", last());
    }

    @Test
    public void saveWithNoNameIsAnError() {
        listen(PREFIX);
        Audioplayer_1613353351_8f0aae6925_PlaylistManager.setCurrentPlaylist(playlist("Unnamed"));
        // A SAVE with no FILENAME extra fails with ERROR_SAVING even though a current playlist
        // exists.
        manager.onHandleIntent(new Intent(PREFIX + "action.SAVE"));
        assertEquals("ERROR ERROR_SAVING", last());
    }

    @Test
    public void cancelDuringALoadReportsCancelledLoading() throws Exception {
        listen(PREFIX);
        new Playlist.PlaylistStorage(playlist("Saved")).save(app, "saved");
        Audioplayer_1613353351_8f0aae6925_PlaylistManager.setCurrentPlaylist(null);
        // A CANCEL delivered before the load makes that load end as CANCELLED_LOADING, both
        // broadcast and stored, with the current playlist still null.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audioplayer_1613353351_8f0aae6925_PlaylistManager.createLoadIntent(app, "saved"));
        assertEquals("ERROR CANCELLED_LOADING", last());
        assertEquals(LoadStatus.CANCELLED_LOADING, Audioplayer_1613353351_8f0aae6925_PlaylistManager.readStatus(app));
        assertNull(Audioplayer_1613353351_8f0aae6925_PlaylistManager.getCurrentPlaylist());
    }

    /** Not found, then expanded from resources and saved, then loaded back: the flow a player runs. */
    private void roundTrip(String prefix, Consumer<Intent> manager, Intent load, Consumer<Playlist> setCurrent) {
        listen(prefix);
        manager.accept(load);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
        setCurrent.accept(new Playlist.PlaylistBuilder("p", "Songs").build());
        manager.accept(expand(prefix, "trip"));
        assertEquals("PLAYLIST_SAVED null", last());
        assertEquals(4, AudioService.playlist.tracks.size());
        // Clearing through the manager's own setter makes the final load read the trip file back.
        setCurrent.accept(null);
        manager.accept(load);
        assertEquals("PLAYLIST_LOADED null", last());
    }

    @Test
    public void theSecondPlayersManagerLoadsExpandsAndSaves() {
        // The second manager names its accessors getLoadedPlaylist, setLoadedPlaylist and
        // buildLoadIntent, which is why roundTrip takes the handler, load intent and setter as
        // parameters.
        Audioplayer_1613353351_2c32642c7f_PlaylistManager other = Robolectric.buildService(Audioplayer_1613353351_2c32642c7f_PlaylistManager.class).create().get();
        roundTrip(Audioplayer_1613353351_2c32642c7f_PlaylistManager.getActionPrefix(), other::onHandleIntent,
                Audioplayer_1613353351_2c32642c7f_PlaylistManager.buildLoadIntent(app, "trip"), Audioplayer_1613353351_2c32642c7f_PlaylistManager::setLoadedPlaylist);
        assertEquals(4, Audioplayer_1613353351_2c32642c7f_PlaylistManager.getLoadedPlaylist().tracks.size());
    }

    @Test
    public void theThirdManagerLoadsExpandsAndSaves() {
        Audioplayer_1613353342_da68d4db00_PlaylistManager other = Robolectric.buildService(Audioplayer_1613353342_da68d4db00_PlaylistManager.class).create().get();
        roundTrip(Audioplayer_1613353342_da68d4db00_PlaylistManager.getActionPrefix(), other::onHandleIntent,
                Audioplayer_1613353342_da68d4db00_PlaylistManager.createLoadIntent(app, "trip"), Audioplayer_1613353342_da68d4db00_PlaylistManager::setCurrentPlaylist);
        // After the round trip the loaded playlist is the saved one with all four expanded tracks.
        assertEquals(4, Audioplayer_1613353342_da68d4db00_PlaylistManager.getCurrentPlaylist().tracks.size());
    }
}
