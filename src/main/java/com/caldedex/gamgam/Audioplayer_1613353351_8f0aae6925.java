/*
 * Ties the generic player to its own PlaylistManager statics and R resources, with the same four
 * info callbacks as the other player. Its dialog differs: artist, album and details come from the
 * tags, and the tapped track's path is shown. Genre is never cleared here, so playlistinfo sets it
 * from the playlist only while it is empty. Description is never set, so no description line
 * appears.
 */
package com.caldedex.gamgam;

import android.content.Intent;
import android.widget.Toast;

/** An audio player screen over the playlist of Audioplayer_1613353351_8f0aae6925_PlaylistManager. */
public class Audioplayer_1613353351_8f0aae6925 extends AudioPlayerActivity {
    @Override
    String actionPrefix() {
        return Audioplayer_1613353351_8f0aae6925_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1613353351_8f0aae6925_PlaylistManager.class;
    }

    @Override
    Intent loadIntent(String fileName) {
        // Builds the request onCreate sends to load the saved playlist.
        return Audioplayer_1613353351_8f0aae6925_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1613353351_8f0aae6925_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1613353351_8f0aae6925_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int playlistTitleRes() {
        return R.string.Audioplayer_1613353351_8f0aae6925_playlist_title;
    }

    @Override
    int playlistFileRes() {
        return R.string.Audioplayer_1613353351_8f0aae6925_playlist_file;
    }

    @Override
    int[] trackArrays() {
        // Order matters: these are sent by index as files, titles, descriptions and track types.
        return new int[] {R.array.Audioplayer_1613353351_8f0aae6925_files, R.array.Audioplayer_1613353351_8f0aae6925_titles, R.array.Audioplayer_1613353351_8f0aae6925_descriptions, R.array.Audioplayer_1613353351_8f0aae6925_track_types};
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

    static final class TrackInfoResultListener implements TaskCallbacks.ResultListener {
        final Audioplayer_1613353351_8f0aae6925 owner;
        final AudioItem item;

        TrackInfoResultListener(Audioplayer_1613353351_8f0aae6925 activity, AudioItem audioItem) {
            this.owner = activity;
            this.item = audioItem;
        }

        @Override
        public final void onResult(GetTrackInfoResult result) {
            this.owner.withResult(this.item, result);
        }

        @Override
        public final void onFailure(String message, int code) {
            // Codes -3 and -1 keep the message; others are dropped.
            if ((code == -3) || (code == -1))
                this.owner.trackInfoError = message;
        }
    }

    static final class TrackInfoDialogListener implements TrackInfoListener {
        final Audioplayer_1613353351_8f0aae6925 owner;
        final AudioItem item;

        TrackInfoDialogListener(Audioplayer_1613353351_8f0aae6925 activity, AudioItem audioItem) {
            this.owner = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Closes the progress dialog and drops the cached info dialog before its fields are
            // refilled.
            this.owner.removeDialog(3);
            this.owner.infobutton();
            this.owner.infoTitle = this.item.title;
            if (trackInfo != null) {
                this.owner.infoArtist = trackInfo.artist;
                this.owner.infoAlbum = trackInfo.album;
                this.owner.infoDetails = trackInfo.details;
            } else {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoDetails = "";
            }
            this.owner.infoComment = "";
            // The path appears as its own line in dialog 2.
            this.owner.infoPath = this.item.path;
            // Runs after the fields are set, since it fills only empty ones.
            this.owner.playlistinfo();
            this.owner.infoLoaded = true;
            this.owner.updateInfoDisplay();
            this.owner.showDialog(2);
        }
    }

    static final class OwnInfoDialog implements Runnable {
        final Audioplayer_1613353351_8f0aae6925 owner;
        final AudioItem item;

        OwnInfoDialog(Audioplayer_1613353351_8f0aae6925 activity, AudioItem audioItem) {
            this.owner = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            this.owner.infobutton();
            // updateInfoDisplay reads only the playlist title, so calling it before the fields
            // change gives the same display.
            this.owner.updateInfoDisplay();
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoDetails = "";
            this.owner.infoComment = "";
            // Here the path is null or empty, since showTrackInfo runs this only then, so no path
            // line shows.
            this.owner.infoPath = this.item.path;
            this.owner.playlistinfo();
            this.owner.infoLoaded = true;
            this.owner.showDialog(2);
        }
    }

    static final class InfoErrorToast implements Runnable {
        final Audioplayer_1613353351_8f0aae6925 owner;

        InfoErrorToast(Audioplayer_1613353351_8f0aae6925 activity) {
            this.owner = activity;
        }

        @Override
        public final void run() {
            // Closes the progress dialog before telling that no track info was read.
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
