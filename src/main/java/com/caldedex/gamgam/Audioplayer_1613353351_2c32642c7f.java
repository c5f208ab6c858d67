/*
 * Ties the generic player to its own PlaylistManager statics and R resources, and supplies the
 * four info callbacks. A tag read reaches TrackInfoResultListener, which hands the result to
 * withResult; that runs TrackInfoDialogListener or InfoErrorToast on the UI thread. This player
 * fills title, artist, album, genre, comment and description; it never sets infoDetails or
 * infoPath, so those stay empty and their lines never show.
 */
package com.caldedex.gamgam;

import android.content.Intent;
import android.widget.Toast;

/** An audio player screen over the playlist of Audioplayer_1613353351_2c32642c7f_PlaylistManager. */
public class Audioplayer_1613353351_2c32642c7f extends AudioPlayerActivity {
    @Override
    String actionPrefix() {
        return Audioplayer_1613353351_2c32642c7f_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1613353351_2c32642c7f_PlaylistManager.class;
    }

    @Override
    Intent loadIntent(String fileName) {
        // Used once in onCreate to ask the manager to load the saved playlist.
        return Audioplayer_1613353351_2c32642c7f_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1613353351_2c32642c7f_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        // Called when no saved playlist exists, before the EXPAND request fills it in.
        Audioplayer_1613353351_2c32642c7f_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    int playlistTitleRes() {
        return R.string.Audioplayer_1613353351_2c32642c7f_playlist_title;
    }

    @Override
    int playlistFileRes() {
        return R.string.Audioplayer_1613353351_2c32642c7f_playlist_file;
    }

    @Override
    int[] trackArrays() {
        // Order matters: AudioPlayerActivity sends these by index as files, titles, descriptions
        // and track types.
        return new int[] {R.array.Audioplayer_1613353351_2c32642c7f_files, R.array.Audioplayer_1613353351_2c32642c7f_titles, R.array.Audioplayer_1613353351_2c32642c7f_descriptions, R.array.Audioplayer_1613353351_2c32642c7f_track_types};
    }

    @Override
    TaskCallbacks.ResultListener resultListener(AudioItem item) {
        return new TrackInfoResultListener(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new TrackInfoDialogListener(this, item);
    }

    @Override
    Runnable ownInfo(AudioItem item) {
        return new OwnInfoDialog(this, item);
    }

    @Override
    Runnable infoError() {
        return new InfoErrorToast(this);
    }

    /**
     * Keeps the activity and the tapped item so the background result can be tied back to that
     * track.
     */
    static final class TrackInfoResultListener implements TaskCallbacks.ResultListener {
        final Audioplayer_1613353351_2c32642c7f activity;
        final AudioItem item;

        TrackInfoResultListener(Audioplayer_1613353351_2c32642c7f activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onResult(GetTrackInfoResult result) {
            this.activity.withResult(this.item, result);
        }

        @Override
        public final void onFailure(String message, int id) {
            // Only codes -3 and -1 keep the message; TrackInfoTask reports -1 when reading throws,
            // and any other code is ignored.
            switch (id) {
                case -3: 
                case -1: {
                    this.activity.trackInfoError = message;
                    break;
                }
            }
        }
    }

    static final class TrackInfoDialogListener implements TrackInfoListener {
        final Audioplayer_1613353351_2c32642c7f activity;
        final AudioItem item;

        TrackInfoDialogListener(Audioplayer_1613353351_2c32642c7f activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Closes the progress dialog and drops the old info dialog, so showDialog(2) below
            // rebuilds it from these fields.
            this.activity.removeDialog(3);
            this.activity.infobutton();
            this.activity.infoTitle = this.item.title;
            if (trackInfo != null) {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            // Cleared so the comment line always shows the playlist description.
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            // Must run after the fields above are set, since it fills only those still empty.
            this.activity.playlistinfo();
            this.activity.infoLoaded = true;
            this.activity.updateInfoDisplay();
            this.activity.showDialog(2);
        }
    }

    /**
     * Used for a track with no path, so no tags are read and playlist values fill the blanks.
     */
    static final class OwnInfoDialog implements Runnable {
        final Audioplayer_1613353351_2c32642c7f activity;
        final AudioItem item;

        OwnInfoDialog(Audioplayer_1613353351_2c32642c7f activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.infobutton();
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            this.activity.playlistinfo();
            this.activity.infoLoaded = true;
            this.activity.updateInfoDisplay();
            this.activity.showDialog(2);
        }
    }

    static final class InfoErrorToast implements Runnable {
        final Audioplayer_1613353351_2c32642c7f activity;

        InfoErrorToast(Audioplayer_1613353351_2c32642c7f activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Closes the progress dialog that showTrackInfo opened.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
