package com.caldedex.gamgam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	private NotificationManager notificationManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Outside listener set through setStatusListener; it is told of each status change after the
	 * STATUS_CHANGE broadcast has gone out.
	 */
	private AudioCacheApi.StatusListener clientListener;
	/**
	 * Name of the file the current map belongs to, empty until a switch sets it; download() and
	 * cancelDownload() send it with each request so replies can be matched against it.
	 */
	private String currentCacheName = "";
	/**
	 * A file to load once the running save replies; every saver reply starts the loader for it and
	 * then clears it.
	 */
	private String queuedCacheName = "";
	/**
	 * Milliseconds of the last successful save and the last change; hasUnsavedChanges() compares
	 * the two.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Downloads holding the service in the foreground; raised by startForegroundNotification and
	 * lowered as pending downloads resolve, clamped so it never stays below zero.
	 */
	private int activeDownloads;

	/**
	 * A reply is acted on when its cache file name is the current one or the current map already
	 * holds the URL; a missing cache file name extra makes currentFile false.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int resolution = 0;
			String action = intent.getAction();
			String cacheFileName;
			String result;
			String url;
			String message;
			String fileName;
			boolean currentFile;
			boolean autoplay;
			
			cacheFileName = intent.getStringExtra("com.caldedex.gamgam.extra.AUDIO_CACHE_FILENAME");
			// Example: the current cache is "a" and a reply names "b"; currentFile is false, so
			// the reply only updates this map if the URL is already in it, and a DOWNLOADED reply
			// is also forwarded to propagateChange for "b".
			currentFile = (cacheFileName != null && cacheFileName.equals(currentCacheName));
			if("com.caldedex.gamgam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				url = intent.getStringExtra("com.caldedex.gamgam.extra.FROM_URI");
				// The URL is marked pending so the later DOWNLOADED, CANCELLED or ERROR reply
				// resolves it, and so download() returns early for it meanwhile.
				if(url != null && url.length() > 0 && (currentFile || cacheMap.hasItem(url))) {
					result = intent.getStringExtra("com.caldedex.gamgam.extra.TO_PATH");
					cacheMap.setStatus(url, CacheItem.State.DOWNLOADING);
					addPending(url);
					broadcastDownloading(url, result);
				}
			}
			if("com.caldedex.gamgam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				url = intent.getStringExtra("com.caldedex.gamgam.extra.FROM_URI");
				if(url != null && url.length() > 0) {
					if(currentFile || cacheMap.hasItem(url)) {
						result = intent.getStringExtra("com.caldedex.gamgam.extra.TO_PATH");
						cacheMap.setDownloaded(url, true);
						cacheMap.setStatus(url, CacheItem.State.DOWNLOADED);
						autoplay = intent.getBooleanExtra("com.caldedex.gamgam.extra.AUTOPLAY", false);
						// The autoplay intent travelled from download() through the downloader and
						// back; a cancelled one is ignored.
						if(autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.caldedex.gamgam.extra.AUTOPLAY_INTENT");
							if(pendingIntent != null) {
								try {
									pendingIntent.send();
								}
								catch(PendingIntent.CanceledException e) {
								}
							}
						}
						// resolution marks that this reply ends a download counted in
						// activeDownloads; a reply for another cache file about a URL that is not
						// pending leaves the count alone.
						if(currentFile || isPending(url)) {
							resolution = 1;
						}
						// The set is dropped when it empties, and isPending and addPending treat
						// null as empty.
						if(pendingUrls != null) {
							pendingUrls.remove(url);
							if(pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(url, result);
						// When the last counted download ends, a changed map is saved and the
						// foreground state is left with its notification removed.
						if(resolution > 0) {
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
					// A reply for another cache file goes to the updater with all of its original
					// extras, so that file records the download too.
					if(!currentFile) {
						result = intent.getStringExtra("com.caldedex.gamgam.extra.TO_PATH");
						propagateChange(cacheFileName, url, result, intent);
					}
				}
			}
			if("com.caldedex.gamgam.FileDownloader.broadcast.PROGRESS".equals(action)) {
				url = intent.getStringExtra("com.caldedex.gamgam.extra.FROM_URI");
				if(url != null && url.length() > 0) {
					if(currentFile || cacheMap.hasItem(url)) {
						// Byte counts arrive as longs and are cast to int for the notification
						// progress bar.
						long progress = intent.getLongExtra("com.caldedex.gamgam.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.caldedex.gamgam.extra.TOTAL_BYTES", 0);
						fileName = intent.getStringExtra("com.caldedex.gamgam.extra.TO_PATH");
						result = "";
						if(fileName != null) {
							result = fileName;
							// Only the last path segment is shown: "/data/x/song.mp3" gives
							// "song.mp3"; a backslash is looked for only when no slash is found.
							int offset = result.lastIndexOf('/');
							if(offset < 0) {
								offset = result.lastIndexOf('\\');
							}
							if(offset >= 0) {
								result = result.substring(offset + 1);
							}
						}
						// The shared builder is updated in place, and notifying with the download
						// notification id replaces the one foreground notification rather than
						// adding another.
						Notification notification = getNotificationBuilder().setContentText(result).setProgress((int) total, (int) progress, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			// A cancel sets the status and may release the pending URL, but sends no broadcast of
			// its own here.
			if("com.caldedex.gamgam.FileDownloader.broadcast.CANCELLED".equals(action)) {
				url = intent.getStringExtra("com.caldedex.gamgam.extra.FROM_URI");
				if(url != null && url.length() > 0) {
					if(currentFile || cacheMap.hasItem(url)) {
						cacheMap.setStatus(url, CacheItem.State.CANCELLED);
						if(currentFile || isPending(url)) {
							resolution = 1;
						}
						if(resolution > 0) {
							if(pendingUrls != null) {
								pendingUrls.remove(url);
								if(pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if("com.caldedex.gamgam.FileDownloader.broadcast.ERROR".equals(action)) {
				url = intent.getStringExtra("com.caldedex.gamgam.extra.FROM_URI");
				if(url != null && url.length() > 0) {
					if(currentFile || cacheMap.hasItem(url)) {
						cacheMap.setStatus(url, CacheItem.State.ERROR);
						// A message from the downloader is passed on; without one a bare error is
						// broadcast.
						message = intent.getStringExtra("com.caldedex.gamgam.extra.ERROR_MESSAGE");
						if(message != null && message.length() > 0) {
							broadcastErrorMessage(message);
						}
						else {
							broadcastError();
						}
						if(currentFile || isPending(url)) {
							resolution = 1;
						}
						if(resolution > 0) {
							if(pendingUrls != null) {
								pendingUrls.remove(url);
								if(pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A saver reply counts only when its file name equals saverFilename; each outcome clears that
	 * name so the same file can be saved again, then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.caldedex.gamgam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String result = intent.getStringExtra("com.caldedex.gamgam.extra.FILENAME");
				if(result != null && result.equals(saverFilename)) {
					// Only a successful save moves lastSaveTime, so after a cancelled or failed
					// save hasUnsavedChanges() still reports the change.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(result);
					saverFilename = "";
					if(queuedCacheName != null && queuedCacheName.length() > 0) {
						startLoader(queuedCacheName);
						queuedCacheName = "";
					}
				}
			} else if("com.caldedex.gamgam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String result = intent.getStringExtra("com.caldedex.gamgam.extra.FILENAME");
				if(result != null && result.equals(saverFilename)) {
					broadcastCancelled(result);
					saverFilename = "";
					if(queuedCacheName != null && queuedCacheName.length() > 0) {
						startLoader(queuedCacheName);
						queuedCacheName = "";
					}
				}
			} else if("com.caldedex.gamgam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String result = intent.getStringExtra("com.caldedex.gamgam.extra.FILENAME");
				if(result != null && result.equals(saverFilename)) {
					broadcastError();
					saverFilename = "";
					if(queuedCacheName != null && queuedCacheName.length() > 0) {
						startLoader(queuedCacheName);
						queuedCacheName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles two kinds of load: a plain load of the current file, and a merge-and-delete load
	 * started by requestLoad, told apart by the MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.caldedex.gamgam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String result = intent.getStringExtra("com.caldedex.gamgam.extra.FILENAME");
				if(result != null && result.length() > 0) {
					// For merge-and-delete the map registered under the loaded name is merged
					// through mergeThenSave; when the name is the current one or no map was
					// registered, nothing happens.
					boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.gamgam.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete) {
						if(result.length() > 0 && !result.equals(currentCacheName)) {
							AudioCacheMap map = AudioCacheService.getCacheMap(result);
							if(map != null) {
								mergeThenSave(result, map);
								return;
							}
						}
						// just return, already in the current cache map, or something went wrong.
						return;
					}
					// Only a load of the current cache file updates our data.
					if(result.equals(currentCacheName)) {
						// switchCache picks up the map registered under this name and merges the
						// current entries into it when it is a different map.
						switchCache(result, true);
						if(result.equals(queuedCacheName)) {
							queuedCacheName = "";
						}
						// Stamping a change makes the next saveCacheIfChanged write the loaded and
						// merged result.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(result);
						// Cleared last: while loaderFilename still holds this name, a startLoader
						// call for it from inside switchCache is ignored.
						loaderFilename = "";
					}
				}
			}
			if("com.caldedex.gamgam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String result = intent.getStringExtra("com.caldedex.gamgam.extra.FILENAME");
				if(result != null && result.equals(loaderFilename)) {
					broadcastCancelled(result);
					loaderFilename = "";
				}
			}
			if("com.caldedex.gamgam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.caldedex.gamgam.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.gamgam.extra.MERGE_AND_DELETE", false);
				if(mergeAndDelete) {
					// A missing merge source is remembered in preferences, so requestLoad will not
					// ask for it again.
					setNotFound(AudioCacheService.this, filename);
				} else {
					if(filename != null && filename.equals(loaderFilename)) {
						broadcastError();
						loaderFilename = "";
					}
				}
			}
			if("com.caldedex.gamgam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String result = intent.getStringExtra("com.caldedex.gamgam.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.gamgam.extra.MERGE_AND_DELETE", false);
				// Merge-and-delete errors are dropped and never touch loaderFilename.
				if(!mergeAndDelete) {
					if(result != null && result.equals(loaderFilename)) {
						broadcastError();
						loaderFilename = "";
					}
				}

			}
		}
	}
	
	/**
	 * Handles replies from the updater started by propagateChange; KEY carries the URL, and a
	 * reply for a URL pending here resolves it like a downloader reply would.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int resolution = 0;
			String action = intent.getAction();
			String key;
			String path;

			if("com.caldedex.gamgam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.caldedex.gamgam.extra.KEY");
				if(key != null && key.length() > 0) {
					path = intent.getStringExtra("com.caldedex.gamgam.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.caldedex.gamgam.extra.AUTOPLAY", false);
					// Autoplay is fired here for downloads that were forwarded to another cache
					// file.
					if(autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.caldedex.gamgam.extra.AUTOPLAY_INTENT");
						if(pendingIntent != null) {
							try {
								pendingIntent.send();
							}
							catch(PendingIntent.CanceledException e) {
							}
						}
					}
					if(isPending(key)) {
						resolution = 1;
						if(pendingUrls != null) {
							pendingUrls.remove(key);
							if(pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
					else {
						// Clients hear of the download even when this service was not waiting on
						// the URL.
						broadcastDownloaded(key, path);
					}
				}
			}
			if("com.caldedex.gamgam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.caldedex.gamgam.extra.KEY");
				if(key != null && key.length() > 0 && isPending(key)) {
					resolution = 1;
					if(pendingUrls != null) {
						pendingUrls.remove(key);
						if(pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					if(resolution > 0) {
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if("com.caldedex.gamgam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.caldedex.gamgam.extra.KEY");
				if(key != null && key.length() > 0 && isPending(key)) {
					resolution = 1;
					if(pendingUrls != null) {
						pendingUrls.remove(key);
						if(pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					if(resolution > 0) {
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Preference keys join NOT_FOUND_KEY, this separator and a cache file name, as "notfound_"
	 * followed by the name.
	 */
	static final String KEY_SEPARATOR = "_";
	static final String NOT_FOUND_KEY = "notfound";
	static final int NOTIFICATION_ID = R.id.audio_download_notification;
	/**
	 * Channel created in onCreate on Android O and later and used by getNotificationBuilder.
	 */
	static final String CHANNEL_ID = "audio_cache";
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheMap cacheMap;
	/**
	 * File the saver is writing, empty when idle; startSaver skips a name equal to it.
	 */
	private String saverFilename;
	/**
	 * File the loader is reading for a plain load, empty when idle; startLoader skips a name equal
	 * to it and the loader replies are matched against it.
	 */
	private String loaderFilename;
	/**
	 * URLs whose downloads this service started or saw begin and has not yet resolved; null
	 * whenever empty.
	 */
	private Set<String> pendingUrls;
	/**
	 * Set in onCreate; every broadcast helper sends through it, so none may run before onCreate.
	 */
	LocalBroadcastManager localBroadcaster;
	private AudioCacheMap.DeleteCallback deleteCallback;
	{	
		// The delete callback given to every map reports each deletion as a DELETED broadcast or
		// as a file ERROR naming the path.
		deleteCallback = new AudioCacheMap.DeleteCallback() {
			@Override
			public void onFileDeleted(String url, String path, boolean success) {
				if(success) {
					broadcastDeleted(url, path);
				} else {
					broadcastFileError(url, getString(R.string.unable_to_delete_file, path));
				}
			}
		};
		// A map exists from construction; onCreate replaces it only when it is null or the shared
		// EMPTY map.
		cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
	}
	/**
	 * Attached to each map made current: every status change stamps lastChangeTime, is broadcast,
	 * then goes to the client listener if one is set.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.State state) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, state);
			if(clientListener != null) {
				clientListener.onStatusChanged(key, state);
			}
		}
	};	
	/**
	 * Maps by cache file name, shared by all instances and created on first put; a
	 * ConcurrentHashMap rejects null keys and values, so putCacheMap removes instead of storing a
	 * null map.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	public AudioCacheService()
	{
	}
	
	/**
	 * Capacity passed to every new AudioCacheMap.
	 */
	static int getMaxCacheSize()
	{
		return 1024;
	}
	
	/**
	 * Each broadcast helper sends a local intent in the default category, so a receiver's filter
	 * must also list that category to match.
	 */
	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.caldedex.gamgam.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.gamgam.extra.FILENAME", fileName);
		localBroadcaster.sendBroadcast(intent);
	}

	void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.caldedex.gamgam.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.gamgam.extra.FILENAME", fileName);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.caldedex.gamgam.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.gamgam.extra.FILENAME", fileName);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Leaves FILE empty, unlike broadcastFileError, which names the item; all three error helpers
	 * share the ERROR action.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.caldedex.gamgam.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.gamgam.extra.FILE", "");
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastFileError(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.caldedex.gamgam.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.gamgam.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.caldedex.gamgam.extra.FILE", file);
		localBroadcaster.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.caldedex.gamgam.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.gamgam.extra.ERROR_MESSAGE", message);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.caldedex.gamgam.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.gamgam.extra.FROM_URI", url);
		intent.putExtra("com.caldedex.gamgam.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.caldedex.gamgam.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.gamgam.extra.FROM_URI", url);
		intent.putExtra("com.caldedex.gamgam.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(intent);
	}

	void broadcastDownloading(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.caldedex.gamgam.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.gamgam.extra.FROM_URI", url);
		intent.putExtra("com.caldedex.gamgam.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Sent by download() in place of a transfer when the cached file is still present.
	 */
	private void notifyAlreadyInCache(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.caldedex.gamgam.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.gamgam.extra.FROM_URI", url);
		intent.putExtra("com.caldedex.gamgam.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * The state travels as its enum name and FILE holds the item key.
	 */
	void broadcastStatusChange(String fileName, CacheItem.State status)
	{
		Intent intent = new Intent();
		intent.setAction("com.caldedex.gamgam.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.gamgam.extra.STATUS", status.name());
		intent.putExtra("com.caldedex.gamgam.extra.FILE", fileName);
		localBroadcaster.sendBroadcast(intent);
	}

	// Asks the cache updater to mark the item as downloaded in another cache file.
	private void propagateChange(String cacheFileName, String key, String path, Intent source)
	{
		// Nothing is sent unless file name, key and path are all non-empty; the source extras are
		// copied first so the three extras set after them win over any of the same name.
		if(cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent intent = new Intent("com.caldedex.gamgam.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if(source != null) {
				intent.putExtras(source.getExtras());
			}
			intent.putExtra("com.caldedex.gamgam.extra.AUDIO_CACHE_FILENAME", cacheFileName);
			intent.putExtra("com.caldedex.gamgam.extra.KEY", key);
			intent.putExtra("com.caldedex.gamgam.extra.PATH", path);
			// ContextCompat starts it as a foreground service on Android O and later, which
			// obliges the updater to call startForeground soon after starting.
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Registers the map for a name, or unregisters it when the map is null; null or empty names
	 * are ignored.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap cacheMap)
	{
		if(fileName != null && fileName.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if(cacheMaps != null) {
				if(cacheMap != null) {
					cacheMaps.put(fileName, cacheMap);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}
	
	/**
	 * Returns null for empty names or before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		AudioCacheMap map = null;
		if(fileName != null && fileName.length() > 0 && cacheMaps != null) {
			map = cacheMaps.get(fileName);
		}
		return(map);
	}

	/**
	 * apply() updates the preferences in memory at once and writes them to disk in the background.
	 */
	private static void setNotFound(Context context, String fileName)
	{
		if(fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					String key = NOT_FOUND_KEY + KEY_SEPARATOR + fileName;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the key setNotFound writes; false for null or empty names or an unset key.
	 */
	static boolean isNotFound(Context context, String fileName)
	{
		boolean notFound = false;
		if(fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if(prefs != null) {
				String key = NOT_FOUND_KEY + KEY_SEPARATOR + fileName;
				notFound = prefs.getBoolean(key, false);
			}

		}
		return(notFound);
	}

	/**
	 * Each call raises the count and reasserts the foreground notification; the matching
	 * decrements are in the receivers.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(NOTIFICATION_ID, notification);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Every bind hands out a new ServiceBinder around this service.
		return(new ServiceBinder<AudioCacheService>(this));
	}
	
	@Override
	public void onCreate()
	{
		// Sets up the broadcaster, notification channel, current map and four receivers; each
		// receiver is made and registered only if not already present, and the saver and loader
		// names start empty, meaning idle.
		super.onCreate();
		IntentFilter filter;
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Low importance, hidden on the lock screen, no badge, lights or vibration, so
			// download progress shows quietly.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,	getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// Configure the notification channel.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
		}
		// Attaching the listener here makes status changes of the initial map stamp lastChangeTime
		// and reach clients.
		cacheMap.statusListener = statusListener;
		if(downloaderReceiver == null) {
			filter = new IntentFilter("com.caldedex.gamgam.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.caldedex.gamgam.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.caldedex.gamgam.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.caldedex.gamgam.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.caldedex.gamgam.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				localBroadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}
		if(saverReceiver == null) {
			filter = new IntentFilter("com.caldedex.gamgam.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.caldedex.gamgam.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.caldedex.gamgam.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcaster.registerReceiver(saverReceiver, filter);
				saverFilename = "";
			}
		}
		if(loaderReceiver == null) {
			filter = new IntentFilter("com.caldedex.gamgam.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.caldedex.gamgam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.caldedex.gamgam.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.caldedex.gamgam.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcaster.registerReceiver(loaderReceiver, filter);
				loaderFilename = "";
			}
		}
		if(updaterReceiver == null) {
			filter = new IntentFilter("com.caldedex.gamgam.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.caldedex.gamgam.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.caldedex.gamgam.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				localBroadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action; for save and load an empty FILENAME falls back to
		// currentCacheName. START_NOT_STICKY keeps the system from restarting the service with a
		// null intent after killing it.
		String action = intent.getAction();

		if(action.equals("com.caldedex.gamgam.AudioCache.action.START")) {
		}
		else if(action.equals("com.caldedex.gamgam.AudioCache.action.SAVE_CACHE")) {
			boolean doSave;
			String fileName = intent.getStringExtra("com.caldedex.gamgam.extra.FILENAME");
			if((fileName == null || fileName.length() <= 0) && currentCacheName != null && currentCacheName.length() > 0) {
				fileName = currentCacheName;
			}
			// With ONLY_IF_CHANGED the save is skipped when no change is newer than the last save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.caldedex.gamgam.extra.ONLY_IF_CHANGED", false);
			if(onlyIfChanged) {
				doSave = hasUnsavedChanges();
				if(doSave) {
					saveCache(fileName);
				}
			} else {
				saveCache(fileName);
			}
		}
		else if(action.equals("com.caldedex.gamgam.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.caldedex.gamgam.extra.FILENAME");
			if((fileName == null || fileName.length() <= 0) && currentCacheName != null && currentCacheName.length() > 0) {
				fileName = currentCacheName;
			}
			startLoader(fileName);
		}
		else if(action.equals("com.caldedex.gamgam.AudioCache.action.SET_ITEM")) {
			// Not handled.
		}
		else if(action.equals("com.caldedex.gamgam.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.caldedex.gamgam.extra.FROM_URI");
			boolean overWrite = intent.getBooleanExtra("com.caldedex.gamgam.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.caldedex.gamgam.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.gamgam.extra.AUTOPLAY_INTENT");
			// The caller's OVERWRITE becomes download()'s refresh flag: download again even if
			// already cached.
			download(url, overWrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.caldedex.gamgam.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.caldedex.gamgam.extra.FROM_URI");
			deleteCache(url);
		}
		return(Service.START_NOT_STICKY);
	}
	
	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers go first so no reply arrives during teardown; the saver started below is
		// therefore no longer heard from here.
		if(downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saverFilename = "";
		}
		if(loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFilename = "";
		}
		if(updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// startSaver registers the map in the static table, which keeps it reachable after the
		// service is gone; clearing the callbacks then stops that map from calling back into this
		// service.
		saveCacheIfChanged();
		if(cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return(true);
	}
	
	private void saveCacheIfChanged()
	{
		// Saves under currentCacheName; startSaver ignores the call while that name is empty.
		boolean doSave = hasUnsavedChanges();
		if(doSave) {
			startSaver(currentCacheName, cacheMap);
		}
	}
	
	private boolean hasUnsavedChanges()
	{
		// Example: a change at 5000 ms after a save at 4000 ms gives true; a save finishing at
		// 6000 ms then gives false.
		return(lastChangeTime > lastSaveTime);
	}
	
	private void saveCache(String fileName)
	{
		startSaver(fileName, cacheMap);
	}
	
	private void startSaver(String fileName, AudioCacheMap map)
	{
		Intent intent;
		
		// Registers the map under the name so the saver can fetch it, records the name as in
		// progress and starts the saver; a second request for the same file while it is in
		// progress is dropped, not queued.
		if(fileName != null && fileName.length() > 0 && map != null && !fileName.equals(saverFilename)) {
			intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.putCacheMap(fileName, map);
			intent.putExtra("com.caldedex.gamgam.extra.FILENAME", fileName);
			saverFilename = fileName;
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}
	
	final void startLoader(String fileName)
	{
		Intent intent;

		// Started with a plain startService, unlike the saver and updater, which are started as
		// foreground services; a request for the file already loading is dropped.
		if(fileName != null && fileName.length() > 0 && !fileName.equals(loaderFilename)) {
			intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.caldedex.gamgam.extra.FILENAME", fileName);
			loaderFilename = fileName;
			startService(intent);
			if(fileName.equals(queuedCacheName)) {
				queuedCacheName = "";
			}
		}

	}

	// See also mergeThenSave().
	private void switchCache(String fileName, boolean merge)
	{
		// A registered map is reused as is. Otherwise a new map is made current at once, with the
		// current entries merged in if asked, and the loader fills it later through the LOADED
		// broadcast.
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		if(map == null) {
			// There wasn't an existing cache map for the given file, so create one.
			AudioCacheMap previous = cacheMap;
			cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
			if(merge && previous != null) {
				cacheMap.merge(previous);
			}
			cacheMap.statusListener = statusListener;
			AudioCacheService.putCacheMap(fileName, cacheMap);
			// The loader is started only for a newly made map; its LOADED reply calls switchCache
			// again, which then finds this map registered.
			startLoader(fileName);
		} else {
			// There was an existing cache map for the given file, so replace the current map with it.
			// But first, if it's not the same map and there are current entries, then merge them in.
			map.deleteCallback = deleteCallback;
			map.statusListener = statusListener;
			if(merge && cacheMap != null && map != cacheMap) {
				map.merge(cacheMap);
			}
			cacheMap = map;
		}
		// The name changes last, and the loader reply handler acts on a plain load only once its
		// file is the current one.
		currentCacheName = fileName;
	}
	
	/*
	 * Merges the current entries into the given loaded map, which then becomes the current one under the
	 * current cache name. The loaded file is deleted and marked as not found.
	 */
	private void mergeThenSave(String fileName, AudioCacheMap map)
	{
		if(map != null) {
			map.deleteCallback = deleteCallback;
			map.statusListener = statusListener;
			// The loaded map is kept and the current entries merged into it; it is registered
			// under the current name, not the loaded file's name.
			if(map != cacheMap && cacheMap != null) {
				map.merge(cacheMap);
			}
			cacheMap = map;
			AudioCacheService.putCacheMap(currentCacheName, cacheMap);
		}
		File from = getFileStreamPath(fileName);
		String path = from.getAbsolutePath();
		// Deletion runs in a FileDeleter whose result is ignored; the not-found flag set below
		// keeps requestLoad from loading this name again either way.
		if(from.exists()) {
			FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCompletionCallback() {
				@Override
				public void onDeleteComplete(boolean success) {
				}
			});
			deleter.execute(path);
		}
		// And set the 'notfound' entry in preferences
		setNotFound(AudioCacheService.this, fileName);
		// The loaded file's entry leaves the table, so a later getCacheMap for it returns null.
		if(fileName.length() > 0 && cacheMaps != null) {
			cacheMaps.remove(fileName);
		}
		// Stamping a change means the next saveCacheIfChanged writes the merged map under the
		// current name; no save starts here, and the LOADED broadcast names the merged-in file.
		lastChangeTime = System.currentTimeMillis();
		broadcastLoaded(fileName);
	}
	
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and shared, so text and progress set on it by one call remain in later
		// notifications until overwritten.
		if(notificationBuilder == null) {
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return(notificationBuilder);
	}
	
	private void addPending(String url)
	{
		if(pendingUrls == null) {
			// An ArraySet holds each URL once, so a URL added by both download() and the
			// DOWNLOADING reply appears a single time.
			pendingUrls = new android.support.v4.util.ArraySet<String>();
		}
		pendingUrls.add(url);
	}
	
	final boolean isPending(String url)
	{
		// False for a null URL or when no set exists.
		return(pendingUrls != null && url != null && pendingUrls.contains(url));
	}
	
	// ================================================================================
	// AudioCacheApi implementation
	// ================================================================================

	// The listener hears each status change of the current cache.
	@Override
	public void setStatusListener(AudioCacheApi.StatusListener listener)
	{
		clientListener = listener;
	}

	// Adds the given URL to the download queue.
	@Override
	public boolean startDownload(String url)
	{
		// Same as download() with refresh and autoplay off and no autoplay intent.
		return(download(url, false, false, null));
	}

	// Attempts to download the given url. If refresh is true, then download even if already cached.
	// Returns true if the file is already cached and present, or a download is pending or has been queued,
	// or false if it was not queued.
	public final boolean download(String url, boolean refresh, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URL already pending returns true at once, so a repeated request starts no second
		// transfer and no second foreground count.
		if(isPending(url)) {
			return(true);
		}

		if(cacheMap != null && url != null && url.length() > 0) {
			if(!refresh && cacheMap.isCached(url)) {
				// Already downloaded. Verify that the file exists, then exit.
				String path = cacheMap.getFilePath(url);
				File file = new File(path);
				// Example: cached, but the file was removed; exists() is false, so the code falls
				// through and downloads it again.
				if(file.exists()) {
					cacheMap.setStatus(url, CacheItem.State.READY);
					notifyAlreadyInCache(url, path);
					return(true);
				}
				// The file is missing, so continue with the download.
			}
			// Without a network, false is returned before any foreground notification is shown.
			if(!NetworkUtils.isAvailable()) {
				return(false);
			}
			cacheMap.setStatus(url, CacheItem.State.QUEUED);
			// The cache directory may not yet exist. Create it regardless.
			File cacheDir = new File(cacheMap.getDirectory());
			cacheDir.mkdirs();
			// A fresh file name is made and stored before the path is read, so TO_PATH points at
			// the new file.
			String fileName = cacheMap.createFileName(url);
			cacheMap.setFileName(url, fileName);
			// The item has been queued. Send the request to the file downloader service.
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.caldedex.gamgam.extra.FROM_URI", url);
			intent.putExtra("com.caldedex.gamgam.extra.TO_PATH", cacheMap.getFilePath(url));
			intent.putExtra("com.caldedex.gamgam.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.caldedex.gamgam.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.caldedex.gamgam.extra.AUDIO_CACHE_FILENAME", currentCacheName);
			intent.putExtra("com.caldedex.gamgam.extra.TIMESTAMP", System.currentTimeMillis());
			if(autoplayIntent != null) {
				intent.putExtra("com.caldedex.gamgam.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			// The downloader always gets OVERWRITE false here, whatever refresh was.
			intent.putExtra("com.caldedex.gamgam.extra.OVERWRITE", false);
			// The downloader is told to reject a text/html response.
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.caldedex.gamgam.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			// The download starts here, so only now does it hold the service in the foreground.
			startForegroundNotification(getNotificationBuilder().setContentText("").build());
			startService(intent);
			// Marked pending after the service is asked to start; the DOWNLOADING reply adds it
			// again without effect.
			addPending(url);
			return(true);
		}
		return(false);
	}
	
	// Returns the cache entry for the given key, or an empty item if there is no cache map.
	@Override
	public CacheItem getItem(String key)
	{
		return(cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty());
	}
	
	@Override
	public boolean hasItem(String key)
	{
		return(cacheMap != null ? cacheMap.hasItem(key) : false);
	}
	
	// Asks the file downloader to cancel a queued or running download of the given item.
	@Override
	public void cancelDownload(String key)
	{
		// Only queued or downloading items are cancelled; the pending set and activeDownloads are
		// settled when the CANCELLED reply arrives.
		if(cacheMap != null && key != null && key.length() > 0) {
			CacheItem.State state = cacheMap.getStatus(key);
			if(state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
				// Cancel the download by sending an intent to the FileDownloader service. Then, wait for the broadcast from it.
				Intent intent = new Intent("com.caldedex.gamgam.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.caldedex.gamgam.extra.FROM_URI", key);
				intent.putExtra("com.caldedex.gamgam.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.caldedex.gamgam.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				startService(intent);
			}
		}
	}

	// Deletes the cached file of the given item and marks it as not downloaded.
	// The map entry itself is kept.
	@Override
	public boolean deleteCache(String key)
	{
		// Needs network availability as well as a cached item, otherwise false with nothing
		// changed; true is returned as soon as deletion is under way, before FileDeleter reports.
		if(cacheMap != null && key != null && key.length() > 0 && NetworkUtils.isAvailable() && cacheMap.isCached(key)) {
			String path = cacheMap.getFilePath(key);
			if(path != null && path.length() > 0) {
				final String finalPath = path;
				final String finalKey = key;
				File file = new File(path);
				if(file.exists()) {
					FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCompletionCallback() {
						@Override
						public void onDeleteComplete(boolean success) {
							if(success) {
								cacheMap.setDownloaded(finalKey, false);
								cacheMap.setStatus(finalKey, CacheItem.State.READY);
								broadcastDeleted(finalKey, finalPath);
							} else {
								broadcastFileError(finalKey, getString(R.string.unable_to_delete_file, finalPath));
							}
						}
					});
					deleter.execute(path);
				} else {
					// A file already gone counts as deleted, but no DELETED broadcast is sent.
					cacheMap.setDownloaded(finalKey, false);
					cacheMap.setStatus(finalKey, CacheItem.State.READY);
				}
			}
			return(true);
		}
		return(false);
	}

	// Returns the filesystem path to the cached file for the given URL (key).
	@Override
	public String getFilePath(String key)
	{
		return(cacheMap != null ? cacheMap.getFilePath(key) : "");
	}
	
	// Returns true if the given URL is already downloaded.
	@Override
	public boolean isCached(String key)
	{
		return(cacheMap != null ? cacheMap.isCached(key) : false);
	}
	
	// Returns the filesystem path to the temporary download file for the given URL (key).
	@Override
	public String getTempPath(String key)
	{
		return(cacheMap != null ? cacheMap.getTempPath(key) : "");
	}
	
	// Returns the directory that will be or is used for downloaded content.
	@Override
	public String getCacheDirectory()
	{
		return(cacheMap != null ? cacheMap.getDirectory() : "");
	}
	
	@Override
	public void setItemStatus(String key, CacheItem.State status)
	{
		// Each of these setters does nothing while there is no map.
		if(cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}
	
	@Override
	public void setItemStatusWithProgress(String key, int progress, CacheItem.State status)
	{
		if(cacheMap != null) {
			cacheMap.setStatusWithProgress(key, progress, status);
		}
	}
	
	@Override
	public void setCacheProgress(String key, int progress)
	{
		if(cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}
	
	@Override
	public void setItemFlag(String key, boolean flag)
	{
		if(cacheMap != null) {
			// The flag set is the map's downloaded flag.
			cacheMap.setDownloaded(key, flag);
		}
	}

	@Override
	public void setCurrentCache(String cacheName)
	{
		// Three cases: the same name returns; with no previous name the unnamed entries are merged
		// into the new cache; otherwise the old map is registered and saved under its name and the
		// new one replaces it unmerged. Example: current "a", call with "b": "a" is saved, then
		// "b" is reused or loaded.
		if(cacheName.length() > 0) {
			if(cacheMap != null) {
				if(cacheName.equals(currentCacheName)) {
					// already set. Return without doing anything.
					return;
				}
				if(currentCacheName == null || currentCacheName.length() <= 0) {
					// No current cache name; merge the current entries into the new one.
					switchCache(cacheName, true);
					return;
				}
				// Store the current map under its name before switching.
				AudioCacheService.putCacheMap(currentCacheName, cacheMap);
				// Save the current map.
				saveCache(currentCacheName);
			}
			// Switch to the new one.
			switchCache(cacheName, false);
		}
	}

	// Loads the given cache file to be merged into the current one, unless it is the current one
	// or it is known to be missing.
	@Override
	public void requestLoad(String fileName)
	{
		if(fileName.length() > 0) {
			// The loader is told MERGE_AND_DELETE, so its reply goes to mergeThenSave or
			// setNotFound instead of replacing the current map; loaderFilename is not set, so
			// plain loads are not blocked by it.
			boolean notFound = isNotFound(this, fileName);
			if(!notFound && !fileName.equals(currentCacheName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.caldedex.gamgam.extra.FILENAME", fileName);
				intent.putExtra("com.caldedex.gamgam.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
}
