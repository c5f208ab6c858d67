package com.caldedex.gamgam;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name, then broadcasts
 * SAVED, or ERROR, or CANCELLED when the service was stopped first.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Kept distinct from the updater's id 3, so each service has its own foreground notification.
     */
    static final int NOTIFICATION_ID = 2;
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** What the cache's helper services show while they are in the foreground. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_notify_sync).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.caldedex.gamgam.extra.FILENAME");
        // The map is looked up under the same name as the file it is written to.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        // Stopping is checked only before writing. An unregistered name falls through to ERROR.
        if (stopped) {
            result = "CANCELLED";
        } else if (map != null) {
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.caldedex.gamgam.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caldedex.gamgam.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
