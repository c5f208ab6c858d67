package com.caldedex.gamgam;

import android.content.Intent;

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
        return Audioplayer_1613353351_2c32642c7f_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1613353351_2c32642c7f_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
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
        return new int[] {R.array.Audioplayer_1613353351_2c32642c7f_files, R.array.Audioplayer_1613353351_2c32642c7f_titles, R.array.Audioplayer_1613353351_2c32642c7f_descriptions, R.array.Audioplayer_1613353351_2c32642c7f_track_types};
    }

    @Override
    TaskCallbacks.ResultListener resultListener(AudioItem item) {
        return new Audioplayer_1613353351_2c32642c7f$16(this, item);
    }

    @Override
    TrackInfoListener trackInfoListener(AudioItem item) {
        return new Audioplayer_1613353351_2c32642c7f$17(this, item);
    }

    @Override
    Runnable ownInfo(AudioItem item) {
        return new Audioplayer_1613353351_2c32642c7f$18(this, item);
    }

    @Override
    Runnable infoError() {
        return new Audioplayer_1613353351_2c32642c7f$19(this);
    }
}
