package com.caldedex.gamgam;

/**
 * What a client bound to AudioCacheService can ask of the audio cache; keys are the audio URLs.
 */
public interface AudioCacheApi {
    /**
     * Receives the key and the new state. The listener is set through setStatusListener and
     * applies to the current cache.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }

    /** The listener that hears each status change of the current cache. */
    void setStatusListener(StatusListener listener);

    /**
     * Keys are the URLs given here. Every other method takes the same URL as its key.
     */
    boolean startDownload(String url);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    String getFilePath(String key);

    boolean isCached(String key);

    String getTempPath(String key);

    String getCacheDirectory();

    void setItemStatus(String key, CacheItem.State status);

    void setItemStatusWithProgress(String key, int progress, CacheItem.State status);

    void setCacheProgress(String key, int progress);

    void setItemFlag(String key, boolean flag);

    void setCurrentCache(String cacheName);

    void requestLoad(String fileName);
}
