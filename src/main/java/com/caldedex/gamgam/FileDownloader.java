/*
 * Downloads the file named by a start intent's extras on the IntentService worker thread and
 * reports each stage as a local broadcast carrying that intent's extras. onHandleIntent reads the
 * request, and downloadFile holds a Wi-Fi lock around HttpDownloader.download. A
 * DownloadProgressListener turns progress callbacks into PROGRESS broadcasts. CANCEL intents are
 * acted on in onStartCommand on the main thread, which flags the running download through the
 * shared volatile fields and the listener's own flag; the worker checks that flag after the
 * download returns to choose CANCELLED over DOWNLOADED.
 */
package com.caldedex.gamgam;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * It broadcasts result messages when complete.
 */
public class FileDownloader extends IntentService {

    /**
     * URL and timestamp of the download most recently started by onHandleIntent; onStartCommand
     * reads them from the main thread to match a CANCEL request, hence volatile.
     */
    private volatile String fromUri;
    private volatile long lastTimestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download so onStartCommand and onDestroy can reach the one currently
     * running.
     */
    volatile DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri != null && toPath != null) {

            File toFile = new File(toPath);
            // When toPath is a directory the file name is guessed from the URL; the
            // IllegalArgumentException for an unguessable name is not caught here.
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                toFile = new File(toFile, fileName);
            }
            // With overwrite false an existing file is returned untouched, and onHandleIntent then
            // reports it as DOWNLOADED with no DOWNLOADING or PROGRESS broadcast.
            if (!overwrite && toFile.exists()) return toFile;

            WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock l = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if(l != null) {
                    // Not reference counted, so the single release in finally frees the lock; an
                    // acquire that throws UnsupportedOperationException is logged and the download
                    // goes on without the lock.
                    l.setReferenceCounted(false);
                    try {
                        l.acquire();
                    } catch(UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                broadcastDownloading(fromUri, toFile.getAbsolutePath(), intent);
                // The listener gets its own copy of the intent so PROGRESS broadcasts carry the
                // request's extras.
                progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
                return null;
            } finally {
                if(l != null && l.isHeld()) {
                    l.release();
                }
            }
        }
        return null;
    }

    /**
     * Each broadcast helper copies the request's extras first and then puts its own, so keys such
     * as FROM_URI and TO_PATH override same-named extras from the caller while the rest pass
     * through.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intentToSend = new Intent();
        intentToSend.setAction("com.caldedex.gamgam.FileDownloader.broadcast.DOWNLOADING");
        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            intentToSend.putExtras(originalIntent.getExtras());

        intentToSend.putExtra("com.caldedex.gamgam.extra.FROM_URI", fromUri);
        intentToSend.putExtra("com.caldedex.gamgam.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intentToSend);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intentToSend = new Intent();
        intentToSend.setAction("com.caldedex.gamgam.FileDownloader.broadcast.PROGRESS");
        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            intentToSend.putExtras(originalIntent.getExtras());

        intentToSend.putExtra("com.caldedex.gamgam.extra.FROM_URI", fromUri);
        intentToSend.putExtra("com.caldedex.gamgam.extra.PROGRESS_BYTES", progressBytes);
        intentToSend.putExtra("com.caldedex.gamgam.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intentToSend);
    }

    private void broadcastComplete(String fromUri, String toPath, Intent originalIntent) {
        Intent intentToSend = new Intent();
        intentToSend.setAction("com.caldedex.gamgam.FileDownloader.broadcast.DOWNLOADED");
        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            intentToSend.putExtras(originalIntent.getExtras());

        intentToSend.putExtra("com.caldedex.gamgam.extra.FROM_URI", fromUri);
        intentToSend.putExtra("com.caldedex.gamgam.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intentToSend);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intentToSend = new Intent();
        intentToSend.setAction("com.caldedex.gamgam.FileDownloader.broadcast.CANCELLED");
        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            intentToSend.putExtras(originalIntent.getExtras());

        intentToSend.putExtra("com.caldedex.gamgam.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intentToSend);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intentToSend = new Intent();
        intentToSend.setAction("com.caldedex.gamgam.FileDownloader.broadcast.ERROR");
        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            intentToSend.putExtras(originalIntent.getExtras());

        intentToSend.putExtra("com.caldedex.gamgam.extra.FROM_URI", fromUri);
        intentToSend.putExtra("com.caldedex.gamgam.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intentToSend);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast is sent; onCreate runs before the first onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so the listener's next onProgress
        // returns true.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand and only queued to keep the service's start ids.
        if ("com.caldedex.gamgam.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        fromUri = intent.getStringExtra("com.caldedex.gamgam.extra.FROM_URI");
        // Kept for onStartCommand, which ignores a CANCEL whose timestamp is older than this one.
        lastTimestamp = intent.getLongExtra("com.caldedex.gamgam.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.caldedex.gamgam.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.caldedex.gamgam.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.caldedex.gamgam.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE extra defaults to true, so existing files are replaced unless the
        // caller opts out.
        boolean overwrite = intent.getBooleanExtra("com.caldedex.gamgam.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the file result, so a cancelled download reports CANCELLED even when
        // downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (file != null)
            broadcastComplete(fromUri, file.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.caldedex.gamgam.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.caldedex.gamgam.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.caldedex.gamgam.extra.TIMESTAMP", 0);

                // A cancel is skipped only when both timestamps are nonzero and the cancel is
                // older, e.g. a cancel stamped 100 against a download started at 200; a zero on
                // either side passes this check.
                boolean cancel = true;
                if (timestamp != 0 && lastTimestamp != 0 && timestamp < lastTimestamp)
                    cancel = false;

                // A null FROM_URI cancels whatever is running; otherwise the URI must be nonempty
                // and equal the current one, so an empty string never cancels.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancel)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpDownloader progress callbacks to PROGRESS broadcasts for one download and
     * reports cancellation back through onProgress.
     */
    final class DownloadProgressListener implements HttpDownloader.ProgressListener {

        private Intent originalIntent;
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            // Used for the step size and each PROGRESS broadcast; e.g. a 100 MB total gives a 5 MB
            // step, while 10 MB or a never-set total of 0 gives the 2 MB floor.
            this.totalBytes = totalBytes;
        }

        // Report progress every 5% of the total, but at least every 2 MB.
        @Override
        public int getProgressStep() { return Math.max((int) (totalBytes * 0.05), 2097152); }

        @Override
        public boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS is sent, and returning true hands the cancel back
            // to HttpDownloader.download.
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }
    }
}
