/*
 * Drives the app's audio player screens the way a user reaches them. Each test builds the
 * launcher, taps one of its items, builds the activity that tap started from its intent, and runs
 * the services that activity queued so their broadcasts reach it. setUp runs AsyncTasks inline and
 * clears the static playlists of both playlist managers, so no test starts from a playlist left by
 * another. The tests check the playlist title and tracks, the load status stored after a first and
 * a second opening, and the track-info dialog for a tagged, an unreadable and a path-less track.
 */
package com.caldedex.gamgam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // With Runnable::run as the executor, an AsyncTask's background work runs inside the call
        // that executes it, so checks made right after a click see that work done.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both managers keep their playlist in static state that outlives a single test, so it is
        // reset before each one.
        Audioplayer_1613353351_8f0aae6925_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1613353351_2c32642c7f_PlaylistManager.setLoadedPlaylist(null);
    }

    /** Taps the launcher's item at position, opens the screen it starts and runs the services that screen starts. */
    private AudioPlayerActivity open(int position) throws Exception {
        RecyclerView items = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.list);
        items.getChildAt(position).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The screen's class is read from the intent rather than fixed, so one helper opens
        // whichever player the tapped item launches; the cast on the next line requires it to be
        // an AudioPlayerActivity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        AudioPlayerActivity player = (AudioPlayerActivity) Robolectric.buildActivity(screen, intent).setup().get();
        // Runs only after setup, so the services the player queued while being set up exist, and
        // their broadcasts reach the built activity.
        TestServer.runStartedServices(app);
        return player;
    }

    private static String trackTitle(AudioPlayerActivity player, int position) {
        // Reads the title from the tracks list's adapter rather than from a row view; the cast
        // assumes that adapter holds strings.
        return (String) ((ListView) player.findViewById(R.id.tracks)).getAdapter().getItem(position);
    }

    @Test
    public void aPlayerExpandsItsPlaylistFromResourcesOnceAndThenLoadsTheSavedOne() throws Exception {
        AudioPlayerActivity player = open(0);
        assertTrue(player instanceof Audioplayer_1613353351_8f0aae6925);
        assertEquals("Music playlist", ((TextView) player.findViewById(R.id.playlist_title)).getText().toString());
        assertEquals("Music 2", trackTitle(player, 1));
        // After the first opening the status is SAVED: the playlist was expanded from resources
        // and written out.
        assertEquals(LoadStatus.SAVED, Audioplayer_1613353351_8f0aae6925_PlaylistManager.readStatus(app));

        // Clearing only the in-memory playlist sends the second opening to storage, where it finds
        // the saved file, reports FRESH and shows the same second track.
        Audioplayer_1613353351_8f0aae6925_PlaylistManager.setCurrentPlaylist(null);
        player = open(0);
        assertEquals(LoadStatus.FRESH, Audioplayer_1613353351_8f0aae6925_PlaylistManager.readStatus(app));
        assertEquals("Music 2", trackTitle(player, 1));
    }

    /** A tagged track shows its tags, an unreadable one a toast and no dialog, one with no path its own fields. */
    private void showsTrackInfo(int position, String shownField) throws Exception {
        AudioPlayerActivity player = open(position);
        // Position 0 opens the player whose files come from
        // Audioplayer_1613353351_8f0aae6925_files, any other position the one using
        // Audioplayer_1613353351_2c32642c7f_files; the metadata stubs below are keyed by those
        // same paths.
        String[] files = app.getResources().getStringArray(position == 0 ? R.array.Audioplayer_1613353351_8f0aae6925_files : R.array.Audioplayer_1613353351_2c32642c7f_files);
        ListView tracks = player.findViewById(R.id.tracks);

        // An exception registered for the second file's data source makes the retriever fail on
        // it, which the player reports with the unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[1], new HashMap<>()), new IllegalArgumentException("unreadable"));
        tracks.performItemClick(null, 1, 1);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Only the progress dialog was shown: Robolectric's removeDialog forgets it without dismissing it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        DataSource tagged = DataSource.toDataSource(files[0], new HashMap<>());
        // The first file gets an artist, a genre and a duration of 185000 ms; 185000 ms is 185 s,
        // that is 3 min 5 s, the "Details: 3:05" the first player is expected to show.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");
        tracks.performItemClick(null, 0, 0);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(trackTitle(player, 0), shadowOf(info).getTitle().toString());
        assertTrue(shadowOf(info).getMessage().toString().contains("Artist: Ann\n"));
        assertTrue(shadowOf(info).getMessage().toString().contains(shownField));

        // The item with an empty string as its second argument is the track with no path: the
        // dialog is titled from the item itself and carries no Artist line.
        player.showTrackInfo(new AudioItem("Intro", "", "Spoken intro", "audio"));
        info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Intro", shadowOf(info).getTitle().toString());
        assertFalse(shadowOf(info).getMessage().toString().contains("Artist"));
    }

    @Test
    public void theMusicPlayerShowsTrackInfo() throws Exception {
        // The first player's message is expected to carry the formatted duration.
        showsTrackInfo(0, "Details: 3:05");
    }

    @Test
    public void theTalksPlayerShowsTrackInfo() throws Exception {
        // The second player's message is expected to carry the stubbed genre instead.
        showsTrackInfo(1, "Genre: Jazz");
    }
}
