package com.caldedex.gamgam;

/** What a background task reports to its caller. */
interface TaskCallbacks {
    interface ResultListener {
        /** The task's result, null when it failed. */
        void onResult(GetTrackInfoResult result);

        void onFailure(String message, int code);
    }
}
