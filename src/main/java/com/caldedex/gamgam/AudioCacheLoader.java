/*
 * Runs one load per intent on the IntentService worker thread. It reads the private app file named
 * by the FILENAME extra into a fresh map sized by AudioCacheService.getMaxCacheSize() and
 * registers that map with AudioCacheService. It then sends a local broadcast whose action ends
 * with the result word, copying MERGE_AND_DELETE onto it, or false when that flag is absent.
 */
package com.caldedex.gamgam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into a new cache map, registers it with AudioCacheService under
 * that name, then broadcasts LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when stopped first.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile; it is
     * checked only before the file is opened.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.caldedex.gamgam.extra.FILENAME");
        String result;
        if (stopped) {
            result = "CANCELLED";
        } else {
            try (InputStream in = openFileInput(fileName)) {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                map.readFrom(in);
                // Reached only after a complete read, so a map that failed halfway is not
                // registered.
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.caldedex.gamgam.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caldedex.gamgam.extra.FILENAME", fileName);
        broadcast.putExtra("com.caldedex.gamgam.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.caldedex.gamgam.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
