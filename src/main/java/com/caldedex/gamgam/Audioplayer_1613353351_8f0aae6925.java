package com.caldedex.gamgam;

import android.content.Intent;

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
        return new int[] {R.array.Audioplayer_1613353351_8f0aae6925_files, R.array.Audioplayer_1613353351_8f0aae6925_titles, R.array.Audioplayer_1613353351_8f0aae6925_descriptions, R.array.Audioplayer_1613353351_8f0aae6925_track_types};
    }

    @Override
    TaskCallbacks.ResultListener resultListener(AudioItem item) {
        return new Audioplayer_1613353351_8f0aae6925$16(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1613353351_8f0aae6925$17(this, item);
    }

    @Override
    Runnable ownInfo(AudioItem item) {
        return new Audioplayer_1613353351_8f0aae6925$18(this, item);
    }

    @Override
    Runnable infoError() {
        return new Audioplayer_1613353351_8f0aae6925$19(this);
    }
}
