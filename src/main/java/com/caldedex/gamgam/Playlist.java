/*
 * Holds a playlist and two helpers around it. PlaylistBuilder fills one from parallel string
 * arrays. PlaylistStorage saves a playlist to an app-private JSON file with a timestamp and reads
 * it back. Both helpers expose volatile flags so another thread can cancel a running build, load
 * or save between tracks and poll its progress.
 */
package com.caldedex.gamgam;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A playlist: its descriptive fields and its tracks. */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String genre;
    public String author;
    public String date;
    public String image;
    public final List<AudioItem> tracks = new ArrayList<>();

    /** Builds a playlist from string arrays of track fields; cancel() stops it between tracks. */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE }

        public String description;
        public String album;
        public String artist;
        public String genre;
        public String author;
        public String date;
        public String image;
        private final Playlist playlist = new Playlist();
        /**
         * Volatile because isPending and isRunning are meant to be polled from threads other than
         * the one running addTracks.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /** Adds a track per file, with the title, description and track type at the same index. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // Cancellation is checked before each track. A cancelled run keeps the tracks added so
            // far and still ends in DONE.
            for (int i = 0; i < files.length && !cancelled; i++)
                playlist.tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(trackTypes, i)));
            state = State.DONE;
            return this;
        }

        /**
         * Pads a short array with "": with three files and two titles, the third track gets the
         * title "".
         */
        private static String at(String[] values, int i) {
            return i < values.length ? values[i] : "";
        }

        /**
         * Copies the descriptive fields at call time and returns the same Playlist instance each
         * time, so later builder changes need another build call.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.author = author;
            playlist.date = date;
            playlist.image = image;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads or writes a playlist in the app's file of a given name, with the time it was saved.
     * Setting cancelState to CANCELLED from another thread stops a load or save between tracks.
     */
    public static class PlaylistStorage {
        public enum CancelState { NONE, CANCELLED }

        /**
         * Volatile so a cancel from another thread is seen by the loops in load and save.
         */
        public volatile CancelState cancelState = CancelState.NONE;
        public long timestamp;
        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private boolean failed;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it can't be read. */
        public void load(Context context, String name) throws IOException {
            loading = true;
            // Set before any work, so an exception leaves hasFailed true; it is cleared only when
            // the method completes.
            failed = true;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at end of file, ending the copy loop.
                for (int count; (count = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, count);
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                Playlist read = new Playlist();
                // A fallback of null keeps absent playlist fields null instead of "".
                read.id = json.optString("id", null);
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.album = json.optString("album", null);
                read.artist = json.optString("artist", null);
                read.genre = json.optString("genre", null);
                read.author = json.optString("author", null);
                read.date = json.optString("date", null);
                read.image = json.optString("image", null);
                // A missing "tracks" array throws JSONException, which becomes an IOException
                // below.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Track fields use optString without a fallback, so a missing one reads as "".
                    read.tracks.add(new AudioItem(track.optString("title"), track.optString("path"), track.optString("description"), track.optString("trackType")));
                }
                // The timestamp is required and is stored before the cancel check, so a cancelled
                // load still updates it.
                timestamp = json.getLong("timestamp");
                // A cancelled load keeps no partial playlist: getPlaylist then returns null, yet
                // hasFailed reports false.
                playlist = isCancelled() ? null : read;
                failed = false;
            } catch (JSONException e) {
                // JSON errors are rewrapped as IOException, so callers handle one exception type;
                // FileNotFoundException from openFileInput passes through as is.
                throw new IOException("Unreadable playlist " + name, e);
            } finally {
                // Cleared on every exit so isLoading never stays true after an exception.
                loading = false;
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) {
            // Returns the playlist from the constructor or from the last completed load; null for
            // a storage created empty and never loaded.
            return playlist;
        }

        /** Writes the playlist to the file, with the current time. */
        public void save(Context context, String name) throws IOException {
            saving = true;
            failed = true;
            try {
                // org.json drops a key whose value is null, so a null field is left out and load
                // reads it back as null.
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("album", playlist.album).put("artist", playlist.artist)
                        .put("genre", playlist.genre).put("author", playlist.author).put("date", playlist.date).put("image", playlist.image);
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.tracks.size() && !isCancelled(); i++) {
                    AudioItem item = playlist.tracks.get(i);
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path).put("description", item.description).put("trackType", item.trackType));
                }
                // The timestamp is the time of writing, in milliseconds.
                json.put("tracks", tracks).put("timestamp", System.currentTimeMillis());
                // A cancelled save writes nothing, leaving any earlier file intact.
                if (!isCancelled()) {
                    // MODE_PRIVATE replaces the whole previous file contents.
                    try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Cleared also after a cancelled save, so hasFailed does not tell cancellation
                // apart from success.
                failed = false;
            } catch (JSONException e) {
                throw new IOException("Unable to write playlist " + name, e);
            } finally {
                saving = false;
            }
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}
