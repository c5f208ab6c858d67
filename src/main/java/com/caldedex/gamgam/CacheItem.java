package com.caldedex.gamgam;

/** One cached URL: the name of its file in the cache folder, whether it is downloaded, and its state. */
public class CacheItem {
    public enum State { UNKNOWN, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public boolean downloaded;
    public int progress;
    public State state = State.READY;

    /** The item of a key that is not in the cache. */
    public static CacheItem empty() {
        CacheItem item = new CacheItem();
        item.state = State.UNKNOWN;
        return item;
    }
}
