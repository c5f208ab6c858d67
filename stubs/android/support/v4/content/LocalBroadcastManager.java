/*
 * Stand-in for the support library's LocalBroadcastManager (Google's repository can't be reached
 * here): broadcasts inside the app, matched against each receiver's IntentFilter and delivered on
 * the main thread.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps receivers with their filters and posts each matching broadcast to the main thread.
 * Delivery is skipped if the receiver was unregistered before the post runs.
 */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A fresh instance with no receivers replaces the old one whenever the application context
        // differs, whereas the support library keeps one instance for the whole process.
        if (instance == null || instance.appContext != appContext)
            instance = new LocalBroadcastManager(appContext);
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.computeIfAbsent(receiver, r -> new ArrayList<>()).add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Queues the intent for every receiver whose filter matches it; true when one does. */
    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
            for (IntentFilter filter : entry.getValue()) {
                if (filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    final BroadcastReceiver receiver = entry.getKey();
                    mainHandler.post(() -> deliver(receiver, intent));
                    matched = true;
                    break;
                }
            }
        }
        return matched;
    }

    private void deliver(BroadcastReceiver receiver, Intent intent) {
        synchronized (this) {
            if (!receivers.containsKey(receiver)) return;
        }
        receiver.onReceive(appContext, intent);
    }
}
