/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is recorded as a LoadStatus, both in a
 * field and in private shared preferences, so other components can poll it through the static
 * readers. A LOAD reads a file through Playlist.PlaylistStorage and keeps the result in a static
 * field. An EXPAND rebuilds that kept playlist with tracks from four string-array resources and
 * can then save it, and a SAVE writes the kept playlist to a file. A CANCEL intent is acted on in
 * onStartCommand, so it reaches the task already running instead of waiting behind it in the
 * queue.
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

public class Audioplayer_1613353351_2c32642c7f_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile. Once
   * set, it stays true for the rest of this service instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistStorage fileTask;
  /**
   * Static, so it outlives a single service instance. It is replaced by a successful LOAD or
   * EXPAND or by setLoadedPlaylist, and EXPAND and SAVE both act on whatever it currently holds.
   */
  private static Playlist loadedPlaylist;
  private volatile LoadStatus status = LoadStatus.UNKNOWN;

  public Audioplayer_1613353351_2c32642c7f_PlaylistManager()
  {
    super("Audioplayer_1613353351_2c32642c7f_PlaylistManager");
  }

  static Intent buildLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.caldedex.gamgam.Audioplayer_1613353351_2c32642c7f.PlaylistManager.action.LOAD", null, context, Audioplayer_1613353351_2c32642c7f_PlaylistManager.class);
    intent.putExtra("com.caldedex.gamgam.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist. An intent that lacks this
    // extra gets the one-day default in onHandleIntent instead.
    intent.putExtra("com.caldedex.gamgam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, cancelled, failed or throws. Status tells these apart:
   * STALE, NOT_FOUND or ERROR_LOADING, while a cancelled or failed task without an exception
   * leaves the caller's LOADING in place.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    this.fileTask = new Playlist.PlaylistStorage();
    Playlist playlist = null;
    if (this.fileTask != null)
    {
      LoadStatus errorStatus;
      try
      {
        // The clock is read before loading, so the time spent reading the file does not count
        // toward its age.
        long now = System.currentTimeMillis();
        this.fileTask.load(this, fileName);
        if ((!this.fileTask.isCancelled()) && (!this.fileTask.hasFailed()))
        {
          // For example, with maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds
          // maxAge, the status becomes STALE and null is returned without building a playlist.
          long age = now - this.fileTask.timestamp;
          // a positive maxAge rejects files older than it, or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(LoadStatus.STALE);
            return playlist;
          }
          playlist = this.fileTask.getPlaylist(this);
          setStatus(LoadStatus.FRESH);
          // AudioService hears about the playlist here, before onHandleIntent sends the
          // PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        errorStatus = LoadStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = LoadStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  static LoadStatus readStatus(ContextWrapper context)
  {
    // Reads the same preferences file and key that persistStatus writes. The stored text must be a
    // LoadStatus constant name for valueOf to map it.
    SharedPreferences preferences = context.getSharedPreferences("com.caldedex.gamgam.Audioplayer_1613353351_2c32642c7f.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      return LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
    return LoadStatus.UNKNOWN;
  }

  public static String getActionPrefix()
  {
    return "com.caldedex.gamgam.Audioplayer_1613353351_2c32642c7f.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or a null or empty name skips the save and falls through to ERROR_SAVING and
    // an error broadcast.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(LoadStatus.SAVING);
      this.fileTask = new Playlist.PlaylistStorage(playlist);
      if (this.fileTask == null)
        return;
      try
      {
        this.fileTask.save(this, fileName);
        setStatus(LoadStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(LoadStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(LoadStatus newStatus)
  {
    this.status = newStatus;
    // Each change is written through, so the static readers in other components see the same value
    // as this instance.
    persistStatus("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.caldedex.gamgam.Audioplayer_1613353351_2c32642c7f.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.caldedex.gamgam.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void persistStatus(String key, LoadStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.caldedex.gamgam.Audioplayer_1613353351_2c32642c7f.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor == null)
        return;
      editor.putString(key, value.name());
      // commit writes synchronously, so the stored status is current before any broadcast that
      // follows it.
      editor.commit();
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.caldedex.gamgam.Audioplayer_1613353351_2c32642c7f.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries whatever status is current, so callers set the error status before calling this.
    intent.putExtra("com.caldedex.gamgam.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.caldedex.gamgam.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.caldedex.gamgam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == LoadStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context)
  {
    LoadStatus currentStatus = readStatus(context);
    return (currentStatus == LoadStatus.LOADING) || (currentStatus == LoadStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    LoadStatus currentStatus = readStatus(context);
    // EXPANDING counts as saving as well as loading, so during an expand both isLoading and
    // isSaving return true.
    return (currentStatus == LoadStatus.SAVING) || (currentStatus == LoadStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Storage work is not cancelled while the status is SAVING, so a save already underway runs to
    // completion. A running load is marked cancelled.
    if ((this.status != LoadStatus.SAVING) && (this.fileTask != null) && ((this.fileTask.isLoading()) || (this.fileTask.isSaving())))
      this.fileTask.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.caldedex.gamgam.Audioplayer_1613353351_2c32642c7f.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(LoadStatus.LOADING);
        String fileName = intent.getStringExtra("com.caldedex.gamgam.PlaylistManager.extra.FILENAME");
        // Without the extra, files older than one day (86400000 ms) are rejected as stale.
        long maxAge = intent.getLongExtra("com.caldedex.gamgam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Checked after loading because a CANCEL may arrive from the main thread while the file
          // is being read. Any cancellation turns the result into CANCELLED_LOADING, even if a
          // playlist was read.
          if ((!this.cancelled) && ((this.fileTask == null) || (!this.fileTask.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.caldedex.gamgam.Audioplayer_1613353351_2c32642c7f.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is kept only after the cancellation check passes, so a cancelled
                // load leaves the previous playlist in place.
                loadedPlaylist = playlist;
                loadedIntent.putExtra("com.caldedex.gamgam.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.caldedex.gamgam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.caldedex.gamgam.Audioplayer_1613353351_2c32642c7f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.caldedex.gamgam.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.caldedex.gamgam.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(LoadStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // A null or empty file name never reaches storage.
        setStatus(LoadStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.caldedex.gamgam.Audioplayer_1613353351_2c32642c7f.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(LoadStatus.EXPANDING);
        // EXPAND works on the playlist kept by an earlier LOAD or setLoadedPlaylist. When there is
        // none, it ends with ERROR_EXPANDING and no playlist id.
        Playlist currentPlaylist = loadedPlaylist;
        if (currentPlaylist != null)
        {
          String playlistId = currentPlaylist.id;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra("com.caldedex.gamgam.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.caldedex.gamgam.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.caldedex.gamgam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.caldedex.gamgam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.caldedex.gamgam.PlaylistManager.extra.FILENAME");
          // A missing name is null, which is not equal to "", so the flag can still be set.
          // savePlaylist then rejects the null name with ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.caldedex.gamgam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          }
          else if (currentPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
              if (this.expander != null)
              {
                // The four ids come from intent extras that default to 0, so the sender must
                // supply ids of real string-array resources.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Only the metadata copied here carries over. The tracks come entirely from the
                // resource arrays.
                this.expander.description = currentPlaylist.description;
                this.expander.image = currentPlaylist.image;
                this.expander.author = currentPlaylist.author;
                this.expander.date = currentPlaylist.date;
                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // This catches a cancel that arrived while addTracks or build was running, so no
          // expanded playlist is published.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(LoadStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.caldedex.gamgam.Audioplayer_1613353351_2c32642c7f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.caldedex.gamgam.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save runs after the EXPANDED broadcast, so listeners see the expanded playlist
            // before SAVING, then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(LoadStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(LoadStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.caldedex.gamgam.Audioplayer_1613353351_2c32642c7f.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(LoadStatus.SAVING);
        // Saves the statically kept playlist. If nothing has been loaded, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.caldedex.gamgam.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread, so it can flag the storage task and the builder that the worker
    // thread is using at that moment.
    if ((intent != null) && ("com.caldedex.gamgam.Audioplayer_1613353351_2c32642c7f.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.fileTask != null)
        this.fileTask.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued. It later reaches onHandleIntent, which
    // matches none of its actions.
    return super.onStartCommand(intent, flags, startId);
  }
}
