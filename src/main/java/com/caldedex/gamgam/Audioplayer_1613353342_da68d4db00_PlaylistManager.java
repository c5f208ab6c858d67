/*
 * Loads, expands and saves playlists on an IntentService worker thread, records each step's status
 * in shared preferences, and reports outcomes through local broadcasts. Callers send LOAD, EXPAND
 * or SAVE intents, and onHandleIntent handles them one at a time. CANCEL is also caught in
 * onStartCommand on the main thread, so it can flag the storage object or builder that the worker
 * is using. A successful load or expand stores the playlist in a static field that later EXPAND
 * and SAVE intents act on, and notifies AudioService. Other components check progress through the
 * static status readers, which read the preference rather than the instance field.
 */
package com.caldedex.gamgam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1613353342_da68d4db00_PlaylistManager extends IntentService {
	
	private static final String PKGNAME		= "com.caldedex.gamgam.Audioplayer_1613353342_da68d4db00.PlaylistManager";
	/**
	 * The preferences file has a fixed name, so readStatus called from any context reads the same
	 * file that setStatus writes.
	 */
	private static final String PREFS		= PKGNAME;
	private static final String ACTION_PREFIX 		= PKGNAME + ".";
	public static String getActionPrefix()	{ return ACTION_PREFIX; }
	static final String ACTION_LOAD					= ACTION_PREFIX + "action.LOAD";
	static final String ACTION_CANCEL				= ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_EXPAND				= ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE					= ACTION_PREFIX + "action.SAVE";
	
	private static final String BROADCAST_PREFIX		= ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED		= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED		= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED		= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR					= BROADCAST_PREFIX + "ERROR";
	
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX				= "com.caldedex.gamgam.PlaylistManager.extra.";
	static final String EXTRA_FILENAME						= EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID					= EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID					= EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID					= EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID			= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS						= EXTRA_PREFIX + "STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PREF_STATUS	= "STATUS";
	
	/**
	 * Static so it outlives each service instance, because an IntentService stops once its queue
	 * empties. A later EXPAND or SAVE must still find the playlist stored by an earlier run.
	 */
	private static Playlist currentPlaylist;	
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;	
	/**
	 * Replaced by loadPlaylist and savePlaylist on the worker thread, and read on the main thread
	 * so that CANCEL and onDestroy can flag it.
	 */
	private volatile com.caldedex.gamgam.Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Only ever set to true, so once a CANCEL arrives every later intent handled by this instance
	 * takes its cancelled path.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A max age of 0 turns off the staleness check, which applies only when maxAge > 0. An intent
	 * without this extra gets the one-day default (86400000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1613353342_da68d4db00_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	

	public Audioplayer_1613353342_da68d4db00_PlaylistManager() {
		super("Audioplayer_1613353342_da68d4db00_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		if(i != null) {
			String action = i.getAction();
			// The cancel has to be handled here because the worker runs intents one after another,
			// and a queued CANCEL would only be seen after the current work had finished. It is
			// still passed to super, but no branch of onHandleIntent matches it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(i, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent i) {
		if(i != null) {
			String action = i.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);	
				String filename = i.getStringExtra(EXTRA_FILENAME);
				long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;

				if(filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					// Three cancel signals are checked: the service flag, the storage object's own
					// state, and a builder left over from an earlier EXPAND in this instance.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(playlist != null) {
							postLoad(playlist, filename);
						}
						else {
							// status should have been set already
							Intent i2 = new Intent();
							i2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i2.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name lets receivers tell STALE, NOT_FOUND and
							// ERROR_LOADING apart. If the storage object reported failure without
							// throwing, the status is still LOADING.
							i2.putExtra(EXTRA_STATUS, status.name());
							i2.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i2);
						}
					}
					else {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Expansion works on whatever playlist the last load or expand stored; with none,
				// the last else below reports an error with no id.
				Playlist partialPlaylist = currentPlaylist;
				Playlist playlist = null;
				if(partialPlaylist != null) {
					String partialPlaylistId = partialPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing, and getStringArray
					// throws Resources.NotFoundException for an id that does not exist.
					int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = i.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off even when it is requested. A null
					// filename does not, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.id);
					}
					else {
						if(partialPlaylist != null) {
							Resources resources = getResources();
							if(resources != null) {
								// The builder is seeded with the partial playlist's id and title,
								// and its description, genre, author and image are copied over.
								// The expanded playlist therefore keeps its identity, while its
								// tracks come from the four parallel resource arrays.
								expander = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.title);
								if(expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = partialPlaylist.description;
									expander.genre = partialPlaylist.genre;
									expander.author = partialPlaylist.author;
									expander.image = partialPlaylist.image;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Checked after the build because a CANCEL can flag the builder while
					// addTracks or build is running.
					if(expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylistId);
					}
					else {
						if(playlist != null) {
							setStatus(LoadStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
						}
						if(playlist != null) {
							Intent i2 = new Intent();
							i2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i2.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so a receiver
							// that calls getCurrentPlaylist with the broadcast id finds the
							// expanded playlist.
							currentPlaylist = playlist;
							i2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i2);
							if(save) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, partialPlaylistId);
						}
					}
				}
				else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. When there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Returns a playlist only when the status ends as FRESH. Otherwise it returns null, with the
	 * status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged when the storage object
	 * reports cancellation or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new com.caldedex.gamgam.Playlist.PlaylistStorage();
		if(loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					// cancelled or loading failure, status should have been set already
				}
				else {
					// Age is the load start time minus the timestamp stored with the file. For
					// example, with maxAge 86400000, a file stamped 90000000 ms before the start
					// is STALE. A negative age, meaning a timestamp later than the start, is also
					// STALE.
					long duration = start - loader.timestamp; 
					if(maxAge > 0 && (duration < 0 || duration > maxAge)) {
						setStatus(LoadStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(LoadStatus.SAVING);
			// A new storage object holding the playlist replaces loader, so a CANCEL that arrives
			// during the save targets the save.
			loader = new com.caldedex.gamgam.Playlist.PlaylistStorage(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}

	}
	
	private void broadcastPlaylistSaved(String filename) {	
		// Broadcast Playlist saved
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);						
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void postLoad(Playlist playlist, String filename) {
		if(playlist != null) {
			// Broadcast Playlist loaded
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);						
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast error
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);						
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so every caller sets the status before
		// calling this.
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes on the calling thread before returning, so a reader in another
				// component sees the status as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the field and the preference in step. The field feeds the broadcasts, and the
	 * preference feeds the static readers.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status); 
	}

	static LoadStatus readStatus(ContextWrapper cw) {
		LoadStatus status = LoadStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if(prefs != null) {
			// With no stored entry the result is UNKNOWN. valueOf throws IllegalArgumentException
			// if the stored text is not a LoadStatus name.
			if(prefs.contains(PREF_STATUS)) {
				String txtStatus = prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name());
				status = LoadStatus.valueOf(txtStatus);
			}
		}
		
		return status;
	}

	static boolean isLoading(ContextWrapper cw) {
		LoadStatus status = readStatus(cw);
		// EXPANDING counts as loading.
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		LoadStatus status = readStatus(cw);
		return status == LoadStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper cw) {
		LoadStatus status = readStatus(cw);
		// EXPANDING also counts as saving, even when no save follows the expansion.
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components replace the playlist that later EXPAND and SAVE intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the storage object is left alone, so tearing the service down
		// does not abort a save. A load that is still running is cancelled.
		if(status != LoadStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;	
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
