/*
 * Deletes each given path on a background thread and reports one combined result to a callback on
 * the main thread. A path that no longer exists counts as deleted, so the result is false only
 * when some existing file could not be removed.
 */
package com.caldedex.gamgam;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and reports on the main thread whether all are gone. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCompletionCallback {
        void onDeleteComplete(boolean success);
    }

    private final DeleteCompletionCallback callback;

    public FileDeleter(DeleteCompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // The non-short-circuit &= still tries every later path after a failure. The delete is
            // skipped for a missing file, which keeps success unchanged.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread; the callback is called even when some deletions failed.
        callback.onDeleteComplete(success);
    }
}
