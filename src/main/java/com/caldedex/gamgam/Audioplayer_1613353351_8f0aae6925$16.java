package com.caldedex.gamgam;

/**
 * Result listener bound to one audio item; the result goes to the owning activity with that item.
 */
final class Audioplayer_1613353351_8f0aae6925$16
  implements TaskCallbacks.ResultListener
{
  final Audioplayer_1613353351_8f0aae6925 owner;
  final AudioItem item;

  Audioplayer_1613353351_8f0aae6925$16(Audioplayer_1613353351_8f0aae6925 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResult(GetTrackInfoResult result)
  {
    this.owner.withResult(this.item, result);
  }

  @Override
  public final void onFailure(String message, int code)
  {
    // Only codes -3 and -1 store the message; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.owner.trackInfoError = message;
  }
}
