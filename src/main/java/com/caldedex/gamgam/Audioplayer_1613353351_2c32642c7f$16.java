package com.caldedex.gamgam;

/**
 * Result listener for a track info request for one item.
 */
final class Audioplayer_1613353351_2c32642c7f$16
implements TaskCallbacks.ResultListener {
    final Audioplayer_1613353351_2c32642c7f activity;
    final AudioItem item;

    Audioplayer_1613353351_2c32642c7f$16(Audioplayer_1613353351_2c32642c7f audioplayer_1613353351_2c32642c7f, AudioItem audioItem) {
        this.activity = audioplayer_1613353351_2c32642c7f;
        this.item = audioItem;
    }

    @Override
    public final void onResult(GetTrackInfoResult result) {
        this.activity.withResult(this.item, result);
    }

    @Override
    public final void onFailure(String message, int id) {
        // Only ids -3 and -1 keep the message for the activity; other failure ids are ignored.
        switch (id) {
            case -3: 
            case -1: {
                this.activity.trackInfoError = message;
                break;
            }
        }
    }
}
