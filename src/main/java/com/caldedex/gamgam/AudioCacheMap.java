/*
 * Keeps per-URL CacheItems in an access-ordered LinkedHashMap: each get or put moves that URL to
 * the young end, and once the map holds more than maxSize entries it evicts from the old end.
 * Setters create missing items through item(), so any setter can evict another URL and delete that
 * URL's downloaded file. Every operation except the path helpers locks the map itself, and merge
 * takes the two maps' locks one after the other. writeTo and readFrom give a binary form that
 * keeps URL order, file name and downloaded flag.
 */
package com.caldedex.gamgam;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio URLs, at most maxSize of them: adding one more drops the least recently used,
 * and deletes its downloaded file. Each status change goes to statusListener.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onFileDeleted(String url, String path, boolean success);
    }

    /**
     * With maxSize 0 every put is evicted at once, so item() hands back a fresh CacheItem that is
     * never stored and EMPTY stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final int maxSize;
    /**
     * Access order is on: with maxSize 2 holding A then B, reading A and then adding C evicts B,
     * the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Only a named, fully downloaded file is deleted; the entry is dropped either way, and
            // the callback hears whether the delete succeeded.
            if (size() <= maxSize) return false;
            CacheItem item = eldest.getValue();
            if (item.downloaded && item.fileName.length() > 0) {
                String path = pathOf(item);
                boolean success = new File(path).delete();
                if (deleteCallback != null) deleteCallback.onFileDeleted(eldest.getKey(), path, success);
            }
            return true;
        }
    };

    AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Creates and stores the item when it is missing, which may evict the eldest entry.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    synchronized boolean hasItem(String url) {
        // containsKey is not an access, so this leaves the eviction order unchanged.
        return items.containsKey(url);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields CacheItem.empty() and, unlike the setters, adds nothing to the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.State getStatus(String key) {
        return getItem(key).state;
    }

    synchronized void setStatus(String url, CacheItem.State state) {
        CacheItem item = item(url);
        // The listener fires only on a real change, so setting the same state twice reports once.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) statusListener.onStatusChanged(url, state);
        }
    }

    synchronized void setStatusWithProgress(String key, int progress, CacheItem.State state) {
        item(key).progress = progress;
        setStatus(key, state);
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    synchronized void setFileName(String url, String fileName) {
        item(url).fileName = fileName;
    }

    synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        return item != null ? pathOf(item) : "";
    }

    /** Where a download of the URL is written until it is complete. */
    synchronized String getTempPath(String url) {
        String path = getFilePath(url);
        // A URL with no entry or no file name gives an empty string rather than a bare .part.
        return path.length() > 0 ? path + ".part" : "";
    }

    /** The app's audio folder on external storage, the same for every map. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.caldedex.gamgam/files/audio").getPath();
    }

    /** A new unique file name keeping the extension of the URL's path. */
    String createFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        // For a URL path ending in song.mp3 this gives a random UUID followed by .mp3; with no
        // dot, or no path segment, it gives just the UUID.
        return UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "");
    }

    /** Takes the items this map lacks, and the downloaded files of those the other has downloaded. */
    void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Copying under the other map's lock and then working under this one means the two locks
        // are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                // A new URL takes the other map's state, progress, file name and flag; an existing
                // URL takes only file name and flag, and only when the other has the file and this
                // one does not.
                if (mine == null) {
                    mine = item(entry.getKey());
                    mine.state = theirs.state;
                    mine.progress = theirs.progress;
                } else if (!theirs.downloaded || mine.downloaded) {
                    continue;
                }
                mine.fileName = theirs.fileName;
                mine.downloaded = theirs.downloaded;
            }
        }
    }

    synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: entry count, then for each entry the URL and file name in modified UTF-8 and the
        // downloaded flag, written eldest first so readFrom rebuilds the same LRU order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().fileName);
            out.writeBoolean(entry.getValue().downloaded);
        }
        out.flush();
    }

    synchronized void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = item(in.readUTF());
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            // State and progress are not stored, so the state is rebuilt from the flag alone.
            item.state = item.downloaded ? CacheItem.State.DOWNLOADED : CacheItem.State.READY;
        }
    }
}
