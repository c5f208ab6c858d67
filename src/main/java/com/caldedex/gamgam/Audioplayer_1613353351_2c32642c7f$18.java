package com.caldedex.gamgam;

/**
 * Fallback that shows dialog 2 with only the item's own title and description.
 */
final class Audioplayer_1613353351_2c32642c7f$18
implements Runnable {
    final Audioplayer_1613353351_2c32642c7f activity;
    final AudioItem item;

    Audioplayer_1613353351_2c32642c7f$18(Audioplayer_1613353351_2c32642c7f audioplayer_1613353351_2c32642c7f, AudioItem audioItem) {
        this.activity = audioplayer_1613353351_2c32642c7f;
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
