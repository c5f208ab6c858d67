package com.caldedex.gamgam;

/**
 * On track info arrival, closes dialog 3, fills the owner's info fields and shows dialog 2.
 */
final class Audioplayer_1613353351_8f0aae6925$17
  implements TrackInfoListener
{
  final Audioplayer_1613353351_8f0aae6925 owner;
  final AudioItem item;

  Audioplayer_1613353351_8f0aae6925$17(Audioplayer_1613353351_8f0aae6925 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.infobutton();
    this.owner.infoTitle = this.item.title;
    // Without info, artist, album and details are emptied so values from a previous item are not
    // shown.
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoDetails = trackInfo.details;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoDetails = "";
    }
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.path;
    this.owner.playlistinfo();
    // Set before showDialog so the flag is already true when the dialog is created.
    this.owner.infoLoaded = true;
    this.owner.updateInfoDisplay();
    this.owner.showDialog(2);
  }
}
