package com.caldedex.gamgam;

/**
 * Shows dialog 2 with only title and path, all other info fields emptied.
 */
final class Audioplayer_1613353351_8f0aae6925$18
  implements Runnable
{
  final Audioplayer_1613353351_8f0aae6925 owner;
  final AudioItem item;

  Audioplayer_1613353351_8f0aae6925$18(Audioplayer_1613353351_8f0aae6925 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed first so it does not stay open under the info dialog.
    this.owner.removeDialog(3);
    this.owner.infobutton();
    this.owner.updateInfoDisplay();
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoDetails = "";
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.path;
    this.owner.playlistinfo();
    this.owner.infoLoaded = true;
    this.owner.showDialog(2);
  }
}
