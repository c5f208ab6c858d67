package com.caldedex.gamgam;

/**
 * Fills the activity's info fields for one item and shows dialog 2 once info arrives.
 */
final class Audioplayer_1613353351_2c32642c7f$17
implements TrackInfoListener {
    final Audioplayer_1613353351_2c32642c7f activity;
    final AudioItem item;

    Audioplayer_1613353351_2c32642c7f$17(Audioplayer_1613353351_2c32642c7f audioplayer_1613353351_2c32642c7f, AudioItem audioItem) {
        this.activity = audioplayer_1613353351_2c32642c7f;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dropped before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.infobutton();
        this.activity.infoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and genre.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.playlistinfo();
        this.activity.infoLoaded = true;
        this.activity.updateInfoDisplay();
        this.activity.showDialog(2);
    }
}
