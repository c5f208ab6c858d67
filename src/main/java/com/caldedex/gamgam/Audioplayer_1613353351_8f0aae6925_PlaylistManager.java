/*
 * Runs playlist load, expand, save and cancel requests as a background IntentService and reports
 * each outcome through local broadcasts. The intent action and extras select the work, and
 * onHandleIntent handles requests one at a time on a worker thread. A cancel takes effect at once
 * in onStartCommand, which flags the storage and builder objects that the worker is using. The
 * playlist last loaded or expanded is kept in a static field, so an expand needs a prior load or
 * setCurrentPlaylist, and a save writes that same playlist. Each step records a LoadStatus both in
 * a field and in private shared preferences, and readStatus and the is... helpers read it back
 * from any context.
 */
package com.caldedex.gamgam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass to load, expand and save playlist data.
 */
public class Audioplayer_1613353351_8f0aae6925_PlaylistManager extends IntentService {
    /**
     * Request actions read by onHandleIntent and onStartCommand. Each one is built from
     * getActionPrefix, which, being static, can run while these static fields are initialised.
     */
    final static String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    final static String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    final static String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    final static String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /** Action broadcasted to listeners when no playlist data has been loaded. */
   public final static String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action broadcasted when the current playlist data has been changed via the expand operation.
     * The playlist id can be retrieved via the extra field {@link extra#PLAYLIST_ID}
     * of the intent.
     */
    public final static String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Action broadcasted when the current playlist data has been saved to a resource file.
     * The name of the resource file can be retrieved via the extra field {@link extra#FILENAME}
     * of the intent.
     */
public final static String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /** Action broadcasted in case of an error. */
    public final static String ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    /**
     * Action broadcasted when a new playlist was loaded.
     * The playlist id can be retrieved via the extra field {@link extra#PLAYLIST_ID}
     * of the intent.
     */
public final static String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Keys for request and broadcast extras. The private constructor prevents instances, and the
     * keys use a different prefix from the action strings.
     */
    public static final class extra {
        private extra() {}

        /** Optional extra used if the playlist is saved/loaded
         * to/from a resources file. */
       public final static String
                FILENAME = "com.caldedex.gamgam.PlaylistManager" + ".extra.FILENAME";
        /**
         * The playlist id value of the playlist data that has
         * been edited. This extra is used for the ERROR action.
         */
public final static String
                PLAYLIST_ID =
                "com.caldedex.gamgam.PlaylistManager" + ".extra.PLAYLIST_ID";
        /**
         * The status of the playlist data that has
         * been edited. This extra is used for the ERROR action.
         */
public final static String
                STATUS = "com.caldedex.gamgam.PlaylistManager" + ".extra.STATUS";
        /**
         * The maximum age of the stored playlist data in milliseconds.
         * Default age: 1 day.
         */
public final static String
                MAX_AGE_MILLISECS =
                "com.caldedex.gamgam.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
        /** Optional extra used for expanding an existing playlist. This is the resource
         * id of the file list.*/
        public final static String FILES_RES_ID =
                "com.caldedex.gamgam.PlaylistManager" + ".extra.FILES_RES_ID";
        /** Optional extra used for expanding an existing playlist. This is the resource
         * id of the title list. */
       public final static String TITLES_RES_ID =
                "com.caldedex.gamgam.PlaylistManager" + ".extra.TITLES_RES_ID";
        /** Optional extra used for expanding an existing playlist. This is the resource
         * id of the description list. */
       public final static String DESCRIPTIONS_RES_ID =
                "com.caldedex.gamgam.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
        /** Optional extra used for expanding an existing playlist. This is the resource
         * id of the track type list. */
        public final static String TRACK_TYPES_RES_ID =
                "com.caldedex.gamgam.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
       /**
        * Boolean extra for EXPAND. When it is true and FILENAME is not the empty string, the
        * expanded playlist is saved under FILENAME after the EXPANDED broadcast.
        */
       public final static String SAVE_AFTER_EXPANDING =
                "com.caldedex.gamgam.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

    }

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. It is replaced after a successful load or expand,
     * and it is read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread. status holds the last value given to setStatus and
     * is sent in the STATUS extra.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistStorage playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;

    /**
     * Set in onCreate and used by every broadcast, so notifications stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1613353351_8f0aae6925_PlaylistManager() {
        super("Audioplayer_1613353351_8f0aae6925_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file name. MAX_AGE_MILLISECS is set explicitly, because
     * an intent without that extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String source) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1613353351_8f0aae6925_PlaylistManager.class);
        loadIntent.putExtra(extra.FILENAME, source);
        loadIntent.putExtra(extra.MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return(loadIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be in place before onHandleIntent runs, since every broadcast helper dereferences
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On shutdown, a load or save still in progress is marked cancelled through the storage's
        // cancelState, except while status is SAVING, so a save is not cut short. A running or
        // pending builder is cancelled as well.
        if (status != LoadStatus.SAVING && playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving()))
            playlistStorage.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD needs a non-empty FILENAME. Without MAX_AGE_MILLISECS the limit is 1000 * 60 *
            // 60 * 24 = 86,400,000 ms, which is one day.
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String source;
                long maxAgeMillis;
                source = intent.getStringExtra(extra.FILENAME);
                maxAgeMillis = intent.getLongExtra(extra.MAX_AGE_MILLISECS,
                        1000 * 60 /* secs */ * 60 /* mins */ * 24 /* hrs */);
                // A missing or empty source ends with ERROR_LOADING and an ERROR broadcast. That
                // broadcast has no FILENAME extra when source is null.
                if (source == null || "".equals(source)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(source, null);
                    return;
                }
                /* This is the actual loading*/
                Playlist playlist = loadPlaylist(source, maxAgeMillis);
                // Cancellation overrides the result. Even when a playlist came back, a CANCEL flag
                // or a cancelled storage or builder leads to CANCELLED_LOADING and an ERROR
                // broadcast carrying the file name.
                if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistBuilder != null
                        && playlistBuilder.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(source, null);
                    return;
                }
                if (null != playlist) {
                    /* send broadcast that playlist data is ready */
                    if (null != playlist) {
                        final Intent localIntent =
                                new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This playlist becomes the base for later EXPAND and SAVE requests.
                        currentPlaylist = playlist;
                        localIntent.putExtra(extra.FILENAME, source);
                        localIntent.putExtra(extra.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // loadPlaylist returned null, and STATUS tells receivers why: STALE, NOT_FOUND
                    // or ERROR_LOADING. It stays LOADING when storage reported failure without
                    // throwing.
                    final Intent localIntent =
                            new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(extra.STATUS, status.name());
                    localIntent.putExtra(extra.FILENAME, source);
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND rebuilds the current playlist with the same id, title, description,
                // album, artist and genre, plus tracks from four string-array resources named in
                // the extras. With no current playlist it ends in ERROR_EXPANDING and an ERROR
                // broadcast with neither file name nor id.
                setStatus(LoadStatus.EXPANDING);
                Playlist retList = null;
                if (null != currentPlaylist) {
                    String retId = currentPlaylist.id;
                    Resources r = getResources();
                    // A missing resource-id extra defaults to 0.
                    int files_res_id = intent.getIntExtra(extra.FILES_RES_ID,
                            0);
                    int titles_res_id = intent.getIntExtra(extra.TITLES_RES_ID,
                            0);
                    int description_res_id = intent.getIntExtra(extra.DESCRIPTIONS_RES_ID,
                            0);
                    int track_type_res_id = intent.getIntExtra(extra.TRACK_TYPES_RES_ID,
                            0);
                    String preferredName = intent
                            .getStringExtra(extra.FILENAME);
                    // A null FILENAME passes the empty-string test. So with SAVE_AFTER_EXPANDING
                    // set, savePlaylist is still called, and it then reports ERROR_SAVING.
                    boolean savePlaylist = !("".equals(preferredName)) &&
                            intent.getBooleanExtra(extra.SAVE_AFTER_EXPANDING,
                                    false);

                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (null != currentPlaylist && null != r) {
                        // Kept in a field so that onStartCommand and onDestroy can cancel it while
                        // addTracks and build are running.
                        playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (null != playlistBuilder) {
                            String tracks[] = r.getStringArray(files_res_id);
                            String titles[] = r
                                    .getStringArray(titles_res_id);
                            String descriptions[] = r
                                    .getStringArray(description_res_id);
                            String track_types[] = r
                                    .getStringArray(track_type_res_id);

                            playlistBuilder.description = currentPlaylist.description;
                            playlistBuilder.album = currentPlaylist.album;
                            playlistBuilder.artist = currentPlaylist.artist;
                            playlistBuilder.genre = currentPlaylist.genre;

                            // The arrays are passed in file, title, description, type order. A
                            // null result from build leads to ERROR_EXPANDING below.
                            retList = playlistBuilder.addTracks(tracks,
                                    titles, descriptions, track_types).build();
                        }
                    }
                    // A builder cancelled during the build overrides its result. retId keeps the
                    // id from before the expand for the ERROR broadcast.
                    if (null != playlistBuilder && playlistBuilder.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, retId);
                        return;
                    }
                    if (null != retList) {
                        setStatus(LoadStatus.EXPANDED);
                        // The audio service is told about the new playlist before the EXPANDED
                        // broadcast goes out and before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(retList);
                        /* send broadcast that new playlist is ready */
                        if (null != retList) {
                            final Intent localIntent =
                                    new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = retList;
                            localIntent.putExtra(extra.PLAYLIST_ID,
                                    currentPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // receivers see SAVED or ERROR only after EXPANDED.
                        if (savePlaylist) {
                            /* save the expanded playlist under the given file name */
                            savePlaylist(retList, preferredName);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, retId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes currentPlaylist under FILENAME. A null playlist or a missing name
                // ends in ERROR_SAVING inside savePlaylist.
                setStatus(LoadStatus.SAVING);
                String source;
                source = intent.getStringExtra(extra.FILENAME);
                savePlaylist(currentPlaylist, source);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it. This
        // lets a CANCEL reach a request that the worker thread is still handling. The CANCEL
        // intent is still passed on to the queue, where onHandleIntent does nothing with it.
        final String action = intent != null ? intent.getAction() : null;
        if (action != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistStorage != null)
                playlistStorage.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
            if (playlistBuilder != null)
                playlistBuilder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads playlist data from the given file. Data older than maxAgeMillis is
     * treated as stale; a value of 0 or less disables the age check.
     *
     * @return the loaded playlist, or null if none could be loaded
     */
    private Playlist loadPlaylist(String source, long maxAgeMillis) {
        // A fresh storage object is made for each load. It is stored in the field so that a cancel
        // can reach it while load() runs.
        playlistStorage = new Playlist.PlaylistStorage();
        if (null != playlistStorage) {
            Playlist ret;
            try {
                ret = null;
                // now is read before load, so the time spent reading the file does not count
                // toward the data's age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, source);
                if (playlistStorage.isCancelled()) {
                    return null;
                }
                // A failure reported without an exception returns null and leaves the status at
                // LOADING.
                if (playlistStorage.hasFailed()) {
                    return null;
                }
                // Example with the default limit: data stored two days earlier gives diff
                // 172,800,000 > 86,400,000, so the result is STALE and null. A timestamp in the
                // future gives a negative diff and is also STALE. With maxAgeMillis 0 both checks
                // are skipped.
                long diff = now - playlistStorage.timestamp;
                if (0 < maxAgeMillis && (0 > diff || diff > maxAgeMillis)) {
                    setStatus(LoadStatus.STALE);
                    return null;
                } else {
                    ret = playlistStorage.getPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(ret);
                }
                return ret;
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Writes the playlist through a new storage object held in playlistStorage, so a cancel can
     * reach the save. On success it broadcasts SAVED with the name; on failure it broadcasts ERROR
     * with the status.
     */
    private void savePlaylist(Playlist playlist, String preferredName) {
        // A null playlist or a null or empty name is rejected before any storage object is
        // created.
        if (null == playlist || null == preferredName || "".equals(preferredName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(preferredName, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        playlistStorage = new Playlist.PlaylistStorage(playlist);
        if (null != playlistStorage) {
            try {
                playlistStorage.save(this, preferredName);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(preferredName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(preferredName, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent localIntent =
                new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(extra.FILENAME, fileName);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Every failure and cancellation goes out as ACTION_ERROR, with the current status name in
     * STATUS. FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow for
     * either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent localIntent =
                new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(extra.STATUS, status.name());
        if (null != filename)
            localIntent.putExtra(extra.FILENAME, filename);
        if (null != playlistId)
            localIntent.putExtra(extra.PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }

    public static String getActionPrefix() {
        return "com.caldedex.gamgam.Audioplayer_1613353351_8f0aae6925.PlaylistManager.";
    }

  static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the field and the stored copy in step. Because every status change passes through
     * here, readStatus sees the latest step of whichever service instance ran last.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * commit writes synchronously on the calling thread, so the status is stored before the
     * broadcast that follows it is sent.
     */
    private void writeStatus(String name, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.caldedex.gamgam.Audioplayer_1613353351_8f0aae6925.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != prefs) {
            // We need an Editor object to make preference changes.
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(name, status.name());
                // Commit the edits!
                editor.commit();
            }
        }
    }

    /**
     * Reads back the name that setStatus stored under "STATUS" in the same preferences file. It
     * returns UNKNOWN when nothing has been stored yet.
     */
    static LoadStatus readStatus(ContextWrapper wrapper) {
        LoadStatus ret = LoadStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.caldedex.gamgam.Audioplayer_1613353351_8f0aae6925.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != prefs) {
            final String name = "STATUS";
            if (prefs.contains(name))
                ret = LoadStatus.valueOf(prefs.getString(name,
                        LoadStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * True while a LOAD or EXPAND request is between its first status and its outcome, going by
     * the stored value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.EXPANDING;
    }
}
