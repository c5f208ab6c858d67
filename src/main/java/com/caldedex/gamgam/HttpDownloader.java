/*
 * Streams an HTTP response body to disk through a temporary ".part" file. The status and content
 * type are checked first. Progress is then reported to a listener every few bytes, and the
 * listener can stop the transfer. Only a transfer that was not stopped is moved over the target.
 * Every path out, including exceptions, removes the ".part" file and disconnects.
 */
package com.caldedex.gamgam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP. The body is written to a ".part" file beside the target and
 * renamed only once complete, so a stopped or failed transfer leaves no file that looks complete.
 */
final class HttpDownloader {
    interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /** Bytes between two onProgress calls. */
        int getProgressStep();

        /** Returns true to stop the transfer. */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    static void download(String uri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        File part = new File(to.getPath() + ".part");
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request, so the Accept header must be set before this
            // call.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + uri);
            String contentType = connection.getContentType();
            // Parameters are dropped before the check: "audio/mpeg; charset=x" becomes
            // "audio/mpeg". A missing Content-Type becomes "", which the caller's set can also
            // reject.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            // getContentLengthLong gives -1 when the server sends no length, so the listener may
            // receive -1.
            listener.setTotalBytes(connection.getContentLengthLong());
            // The step is clamped to at least 1, so a zero or negative step from the listener
            // still means reporting after each read.
            long step = Math.max(1, listener.getProgressStep());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long nextReport = step;
                int count;
                // Reading ends at end of stream, where read returns -1, or as soon as a progress
                // report asks to stop.
                while (!stopped && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Reports are spaced from the last report, not from fixed marks. With a step
                    // of 10000 and 8192-byte reads, the first report comes at 16384 and the next
                    // is due at 26384.
                    if (done >= nextReport) {
                        stopped = listener.onProgress(done);
                        nextReport = done + step;
                    }
                }
                // A last report with the final count lets the listener see the full size and still
                // refuse the file.
                if (!stopped)
                    stopped = listener.onProgress(done);
            }
            if (!stopped) {
                // The old target is removed first because renameTo may not replace an existing
                // file. A stopped transfer leaves any earlier target untouched.
                to.delete();
                if (!part.renameTo(to))
                    throw new IOException("Unable to write " + to);
            }
        } finally {
            // After a successful rename the ".part" file no longer exists, so this only removes
            // leftovers of a failed or stopped transfer.
            part.delete();
            connection.disconnect();
        }
    }
}
