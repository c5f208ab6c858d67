/*
 * Runs one playlist screen; the concrete player supplies the manager service, resources and info
 * callbacks. onCreate registers for the manager's four broadcasts and asks it to load the saved
 * playlist. A loaded or expanded playlist fills the list, a missing one is built from resource
 * arrays and then expanded, and an error shows a toast. Tapping a track reads its tags on a
 * background task; the player's listeners then copy fields into the info strings here, which
 * onCreateDialog(2) turns into the info dialog.
 */
package com.caldedex.gamgam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * An audio player screen: its playlist's title over the list of its tracks, loaded through its own
 * PlaylistManager, and the track info of a tapped track. Each player names its manager, playlist
 * and callback classes.
 */
public abstract class AudioPlayerActivity extends Activity {
    /**
     * Prefix of the extra keys the manager reads, such as FILES_RES_ID.
     */
    private static final String EXTRA = "com.caldedex.gamgam.PlaylistManager.extra.";

    /**
     * Filled by the players' listeners and playlistinfo, and read when dialog 2 is built; an empty
     * or null value leaves its line out.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoDetails = "";
    String infoComment = "";
    String infoPath = "";
    String infoDescription = "";
    /**
     * Last failure message stored by the players' result listeners.
     */
    String trackInfoError;
    boolean infoLoaded;

    private TextView playlistTitle;
    private ListView trackList;
    /**
     * Snapshot of the playlist's tracks in list order, so a tapped position picks the track shown
     * there.
     */
    private List<AudioItem> tracks = new ArrayList<>();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only actions with this prefix, so stripping it leaves strings such
            // as broadcast.ERROR.
            String action = intent.getAction().substring(actionPrefix().length());
            if (action.equals("broadcast.PLAYLIST_NOT_LOADED")) {
                // Nothing saved yet: the playlist is built from the resources and saved for next time.
                setCurrentPlaylist(new Playlist.PlaylistBuilder(playlistFile(), getString(playlistTitleRes())).build());
                // Indexes 0 to 3 are files, titles, descriptions and track types, the order
                // trackArrays returns.
                int[] arrays = trackArrays();
                startService(new Intent(actionPrefix() + "action.EXPAND", null, AudioPlayerActivity.this, managerClass())
                        .putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", playlistFile()));
            } else if (action.equals("broadcast.ERROR")) {
                Toast.makeText(context, getString(R.string.playlist_error, intent.getStringExtra(EXTRA + "STATUS")), Toast.LENGTH_LONG).show();
            } else {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both redraw from the manager's current
                // playlist.
                showTracks();
            }
        }
    };

    abstract String actionPrefix();

    abstract Class<?> managerClass();

    abstract Intent loadIntent(String fileName);

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract int playlistTitleRes();

    abstract int playlistFileRes();

    /** The string arrays of the tracks' files, titles, descriptions and track types. */
    abstract int[] trackArrays();

    abstract TaskCallbacks.ResultListener resultListener(AudioItem item);

    abstract TrackInfoListener trackInfoListener(AudioItem item);

    /** Shows the info dialog with the track's own fields. */
    abstract Runnable ownInfo(AudioItem item);

    /** Tells that the track info could not be read. */
    abstract Runnable infoError();

    private String playlistFile() {
        return getString(playlistFileRes());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        playlistTitle = findViewById(R.id.playlist_title);
        trackList = findViewById(R.id.tracks);
        trackList.setOnItemClickListener((parent, view, position, id) -> showTrackInfo(tracks.get(position)));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(actionPrefix() + "broadcast." + action);
        // A broadcast matches only if the filter lists each of its categories, so this admits
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the manager's reply cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showTracks() {
        Playlist playlist = currentPlaylist();
        // A null playlist, as before anything has loaded, gives an empty list and, through
        // updateInfoDisplay, an empty title.
        tracks = playlist != null ? new ArrayList<>(playlist.tracks) : new ArrayList<AudioItem>();
        List<String> titles = new ArrayList<>();
        for (AudioItem track : tracks)
            titles.add(track.title);
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        updateInfoDisplay();
    }

    /** Reads the track's tags in the background while dialog 3 shows; a track with no path shows its own fields. */
    void showTrackInfo(AudioItem item) {
        if (item.path == null || item.path.length() == 0) {
            ownInfo(item).run();
            return;
        }
        showDialog(3);
        // The task's listener reaches back to withResult, which moves the result onto the UI
        // thread.
        new TrackInfoTask(resultListener(item)).execute(item.path);
    }

    /**
     * Static, so it keeps only the listener it is given; both callbacks run on the background
     * thread.
     */
    static final class TrackInfoTask extends AsyncTask<String, Void, Void> {
        private final TaskCallbacks.ResultListener listener;

        TrackInfoTask(TaskCallbacks.ResultListener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(String... paths) {
            GetTrackInfoResult result = null;
            try {
                result = GetTrackInfoResult.read(paths[0]);
            } catch (RuntimeException e) {
                // On failure the listener gets code -1 with the message and then onResult(null)
                // below, which for the players ends in the error toast; a null message becomes the
                // text null.
                listener.onFailure(String.valueOf(e.getMessage()), -1);
            }
            listener.onResult(result);
            return null;
        }
    }

    /** Hands the track info to the player's listener on the UI thread, or tells that there is none. */
    void withResult(AudioItem item, final GetTrackInfoResult result) {
        if (result != null) {
            final TrackInfoListener listener = trackInfoListener(item);
            // The info fields and dialogs are touched only from the UI thread this way.
            runOnUiThread(() -> listener.onTrackInfo(result.trackInfo));
        } else {
            runOnUiThread(infoError());
        }
    }

    /** Drops the previous info dialog, so the next is built from the new fields. */
    void infobutton() {
        // Managed dialogs are cached by id, so without this showDialog(2) would reuse the old
        // text.
        removeDialog(2);
    }

    /** Fills the info fields left empty from the current playlist. */
    void playlistinfo() {
        Playlist playlist = currentPlaylist();
        if (playlist == null) return;
        // Example: a track with no artist tag shows the playlist's artist, while a tagged artist
        // is kept.
        if (isEmpty(infoArtist)) infoArtist = playlist.artist;
        if (isEmpty(infoAlbum)) infoAlbum = playlist.album;
        if (isEmpty(infoGenre)) infoGenre = playlist.genre;
        if (isEmpty(infoComment)) infoComment = playlist.description;
    }

    /** Shows the current playlist's title above the list. */
    void updateInfoDisplay() {
        Playlist playlist = currentPlaylist();
        playlistTitle.setText(playlist != null ? playlist.title : "");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        if (id == 2) {
            StringBuilder message = new StringBuilder();
            // values and labels are parallel arrays: with only artist and album set, the message
            // is two label-and-value lines, and trim drops the final newline.
            String[] values = {infoArtist, infoAlbum, infoGenre, infoDetails, infoComment, infoPath, infoDescription};
            int[] labels = {R.string.label_artist, R.string.label_album, R.string.label_genre, R.string.label_details,
                    R.string.label_comment, R.string.label_path, R.string.label_description};
            for (int i = 0; i < values.length; i++)
                if (!isEmpty(values[i]))
                    message.append(getString(labels[i])).append(": ").append(values[i]).append('\n');
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(message.toString().trim())
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        // Other ids go to the platform default.
        return super.onCreateDialog(id);
    }
}
