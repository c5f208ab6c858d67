package com.caldedex.gamgam;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audioplayer_1613353351_2c32642c7f$19
implements Runnable {
    final Audioplayer_1613353351_2c32642c7f activity;

    Audioplayer_1613353351_2c32642c7f$19(Audioplayer_1613353351_2c32642c7f audioplayer_1613353351_2c32642c7f) {
        this.activity = audioplayer_1613353351_2c32642c7f;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
