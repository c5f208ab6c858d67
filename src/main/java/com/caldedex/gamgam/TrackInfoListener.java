package com.caldedex.gamgam;

/** Hears the track info read for a track, on the UI thread. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
