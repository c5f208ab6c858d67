package com.caldedex.gamgam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and writes that file; then broadcasts SAVED with the extras it
 * received, or ERROR, or CANCELLED when stopped first.
 */
public class AudioCacheUpdater extends IntentService {
    static final int NOTIFICATION_ID = 3;
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.caldedex.gamgam.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String fileName = intent.getStringExtra("com.caldedex.gamgam.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.caldedex.gamgam.extra.KEY");
        Intent broadcast = new Intent("com.caldedex.gamgam.AudioCacheUpdater.broadcast.ERROR");
        if (stopped) {
            broadcast.setAction("com.caldedex.gamgam.AudioCacheUpdater.broadcast.CANCELLED");
        } else {
            try {
                // The registered map is updated when present, so the live cache sees the change.
                // Otherwise the file is read into a map that is written back but never registered.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                    try (InputStream in = openFileInput(fileName)) {
                        map.readFrom(in);
                    } catch (FileNotFoundException e) {
                        // No file yet: it is written with this one item.
                    }
                }
                // Each setter creates the item when absent, which can evict the least recently
                // used URL and delete its file.
                map.setDownloaded(key, true);
                // Only the file name is kept, because the map joins it with its own audio
                // directory to form the path.
                map.setFileName(key, new File(intent.getStringExtra("com.caldedex.gamgam.extra.PATH")).getName());
                try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    map.writeTo(out);
                }
                broadcast.setAction("com.caldedex.gamgam.AudioCacheUpdater.broadcast.SAVED");
                // SAVED carries every extra that was received. ERROR and CANCELLED carry only KEY.
                broadcast.putExtras(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Put after putExtras, so KEY is the one read at the start, whatever the outcome.
        broadcast.putExtra("com.caldedex.gamgam.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
