package com.caldedex.gamgam;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast that the track info could not be obtained.
 */
final class Audioplayer_1613353351_8f0aae6925$19
  implements Runnable
{
  final Audioplayer_1613353351_8f0aae6925 owner;

  Audioplayer_1613353351_8f0aae6925$19(Audioplayer_1613353351_8f0aae6925 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
