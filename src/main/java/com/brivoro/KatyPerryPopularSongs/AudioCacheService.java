/*
 * Keeps an in-memory map of audio URIs to cached files and drives separate services that download
 * files and load or save that map, tracking their results through local broadcasts. Requests
 * arrive as onStartCommand actions or as calls from bound clients, and go to startDownload,
 * deleteItem, startLoad or saveFile. Results come back to four inner receivers registered in
 * onCreate, which update currentCacheMap and re-broadcast outcomes under the AudioCache action
 * prefix. Shared state includes the current map and its file name, the names being saved or
 * loaded, the pending-download set and the active-download counter, which decides when the service
 * saves and leaves the foreground. A static registry keyed by cache file name holds maps across
 * switches and serves getCache.
 */
package com.brivoro.KatyPerryPopularSongs;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works on one current AudioCacheMap at a time. The setters and accessors below return without
 * effect, or with empty defaults, once onDestroy has set currentCacheMap to null.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

	/**
	 * Assigned in onCreate. Every broadcast helper sends through it, so none of them may run
	 * before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Names the file that the current map is loaded from and saved to. It stays empty until
	 * switchCache sets it. Receivers compare FILENAME and AUDIO_CACHE_FILENAME extras against it
	 * to decide whether a result belongs to the current cache.
	 */
	String currentFilename = "";
	/**
	 * Attached to every map this service creates and reattached in switchCache and in the merge
	 * branch of the loader receiver. Deletions the map performs therefore report through this
	 * service, as DELETED on success or as ERROR with the unable_to_delete_file message built from
	 * the path.
	 */
	private AudioCacheMap.DeleteResultListener deleteCallback = new AudioCacheMap.DeleteResultListener() {
		@Override
		public void onDeleteResult(String uri, String path, boolean success) {
			if (success) {
				broadcastDeleted(uri, path);
			}
			else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file,path));
			}
		}
	};

	/**
	 * Built by the field initializer, which runs before the constructor body, so this first map
	 * has no status callback until onCreate attaches statusBroadcaster.
	 */
	AudioCacheMap currentCacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteCallback);

	/**
	 * Both times are in milliseconds and start at 0, so a fresh service has no unsaved changes
	 * until a status change or a load stamps lastChangeTime. lastSaveTime is stamped when the
	 * SAVED broadcast arrives, not when the save starts.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Holds URIs handed to the downloader that have had no terminal broadcast yet. It is created
	 * lazily and set back to null whenever its last URI is removed, so every reader checks for
	 * null first.
	 */
	private Set<String> pendingDownloads;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Holds the file name of the save in flight and is empty when idle. startSaver refuses a
	 * second save of the same name while it is set, and the saver receiver acts only on results
	 * whose name matches it.
	 */
	private String savingFilename;
	/**
	 * Holds the file name of the load in flight and works like savingFilename, but for startLoad
	 * and the loader receiver.
	 */
	private String loadingFilename;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int activeDownloads;
	/**
	 * When statusListener is non-null, it gets each status change after the STATUS_CHANGE
	 * broadcast has gone out. statusBroadcaster is built once in the constructor and attached to
	 * whichever map becomes current.
	 */
	private StatusCallback statusListener;
	private StatusCallback statusBroadcaster;
	/**
	 * A static registry shared by every instance of this service in the process, created on first
	 * registerCache. ConcurrentHashMap rejects null keys and values, which is why registerCache
	 * filters them out before touching it.
	 */
	private static Map<String, AudioCacheMap>cacheMaps;

	/**
	 * Passed as the capacity of every AudioCacheMap that this class creates.
	 */
	static int defaultCapacity() {
		return 1024;
	}

	private void showForegroundNotification(Notification aNotification) {
		// Raised for each download that startDownload queues. Terminal download
		// broadcasts lower it and clamp it at zero; at zero the service saves and leaves the
		// foreground.
		activeDownloads++;
		startForeground(R.id.audio_download_notification,aNotification);
	}

	/**
	 * Ignores a null or empty name. A non-null map replaces any entry for that name, while a null
	 * map removes it, so registerCache("a", null) drops the entry for "a".
	 */
	public static void registerCache( String aCacheFileName, AudioCacheMap aMap) {
		if (aCacheFileName != null && aCacheFileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (aMap != null) {
					cacheMaps.put(aCacheFileName, aMap);
				} else {
					cacheMaps.remove(aCacheFileName);
				}
			}
		}
	}

	/**
	 * Stores the boolean key "notfound_" followed by the file name in the private preferences file
	 * named after this class. apply() commits the change in memory at once and writes it to disk
	 * in the background.
	 */
	private static void recordNotFound(Context aContext, String aCacheFileName) {
		if (aCacheFileName != null && aCacheFileName.length() > 0) {
			SharedPreferences lPrefs = aContext.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
			if (lPrefs != null) {
				SharedPreferences.Editor lEditor = lPrefs.edit();
				if (lEditor != null) {
					lEditor.putBoolean("notfound_" + aCacheFileName, true);
					lEditor.apply();
				}
			}
		}
	}

	/**
	 * The saver intent carries only the file name, so the map is first put in the static registry
	 * under that name. ContextCompat starts the saver as a foreground service on API 26 and later,
	 * and as a plain service below that.
	 */
	private void startSaver(String aCacheFileName, AudioCacheMap aMap) {
		// A save for a different name replaces savingFilename, after which the saver receiver
		// ignores results for the earlier name.
		if (aCacheFileName != null && aCacheFileName.length() > 0 && aMap != null && !aCacheFileName.equals(savingFilename)) {
			Intent lService = new Intent(this, AudioCacheSaver.class);
			registerCache(aCacheFileName,aMap);

			lService.putExtra("com.brivoro.KatyPerryPopularSongs.extra.FILENAME", aCacheFileName);
			savingFilename = aCacheFileName;
			ContextCompat.startForegroundService(this, lService);
		}
	}
	/**
	 * Returns null for a null or empty name, before any map has been registered, or when the name
	 * has no entry.
	 */
	public static AudioCacheMap getCache(String aCacheFileName) {
		if (aCacheFileName != null && aCacheFileName.length() > 0) {
			return cacheMaps!=null ? cacheMaps.get(aCacheFileName):null;
		}
		return null;
	}

	/**
	 * startSaver does nothing while currentFilename is still empty, so no save starts before a
	 * cache has been switched in.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, currentCacheMap);
		}
	}

	/**
	 * Saves the current map under any given name whether or not it changed, and also registers the
	 * current map under that name.
	 */
	void saveFile(String aCacheFileName) {
		startSaver(aCacheFileName, currentCacheMap);
	}

	/**
	 * This setter and the two after it only forward to the current map and do nothing after
	 * onDestroy.
	 */
	public void setProgress(String aUri, int aProgress) {
		if (currentCacheMap != null) {
			currentCacheMap.setProgress(aUri, aProgress);
		}
	}

	public void setProgressState(String aUri, int aProgress, CacheItem.CacheItemState aState) {
		if (currentCacheMap != null) {
			currentCacheMap.setProgressState(aUri, aProgress, aState);
		}
	}

	public void setItemState(String aUri, CacheItem.CacheItemState aState) {
		if (currentCacheMap != null) {
			currentCacheMap.setState(aUri, aState);
		}
	}

	/**
	 * Each broadcast helper sends an intent in the DEFAULT category through LocalBroadcastManager,
	 * so only receivers registered with it in this process get it.
	 */
	final void broadcastDownloaded(String aUri, String aFilePath) {
		Intent i = new Intent();
		i.setAction("com.brivoro.KatyPerryPopularSongs.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brivoro.KatyPerryPopularSongs.extra.FROM_URI",aUri);
		i.putExtra("com.brivoro.KatyPerryPopularSongs.extra.TO_PATH",aFilePath);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Sent instead of DOWNLOADED when startDownload finds the URI already cached and its file
	 * still on disk.
	 */
	private void broadcastAlreadyInCache(String aUri, String aFilePath) {
		Intent i = new Intent();
		i.setAction("com.brivoro.KatyPerryPopularSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brivoro.KatyPerryPopularSongs.extra.FROM_URI",aUri);
		i.putExtra("com.brivoro.KatyPerryPopularSongs.extra.TO_PATH",aFilePath);
		localBroadcastManager.sendBroadcast(i);
	}

	private boolean hasUnsavedChanges() {
		return lastChangeTime>lastSaveTime;
	}

	/**
	 * Built once and reused. Its channel id "audio_cache" matches the channel that onCreate
	 * creates on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Has set semantics, so adding a URI that is already pending changes nothing.
	 */
	private void addPendingDownload(String aUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(aUri);
	}

	/**
	 * Requests a download without overwrite or autoplay.
	 */
	public boolean download(String aUri) {
		return startDownload(aUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending (nothing new is queued), when its file is
	 * already cached (marked READY and reported), or when a new download is queued. Returns false
	 * for a null or empty URI, a null map, or no network. For example, calling download("u") twice
	 * before it finishes returns true both times, but only the first call raises activeDownloads
	 * and starts the downloader.
	 */
	public boolean startDownload(String aUri, boolean aOverWrite, boolean aAutoPlay, PendingIntent aAutoPlayIntent) {
		if (isPending(aUri)) {
			return true;
		}
		if (currentCacheMap != null && aUri!=null && aUri.length()>0) {
			// A cached entry whose file is gone from disk falls through and is downloaded again.
			// aOverWrite skips this check entirely.
			if (!aOverWrite && currentCacheMap.isCached(aUri)) {
				String lPath = currentCacheMap.getFilePath(aUri);
				if (new File(lPath).exists()) {
					currentCacheMap.setState(aUri, CacheItem.CacheItemState.READY);
					broadcastAlreadyInCache(aUri,lPath);
					return true;
				}
			}
			// The cache check comes before the network check, so cached items are still reported
			// while offline.
			if (NetworkUtil.isNetworkAvailable()) {
				Notification lNotification = getNotificationBuilder()
						.setContentText("")
						.build();

				// Counts this download in activeDownloads and shows the shared notification with
				// empty text before the downloader starts.
				showForegroundNotification(lNotification);

				String lPath;
				currentCacheMap.setState(aUri, CacheItem.CacheItemState.QUEUED);
				// The result of mkdirs is ignored. A directory that already exists is fine here.
				new File(currentCacheMap.getDirectory()).mkdirs();
				lPath = currentCacheMap.createFilePath(aUri);
				currentCacheMap.setFilePath(aUri, lPath);
				Intent lService = new Intent(this, FileDownloader.class);
				lService.putExtra("com.brivoro.KatyPerryPopularSongs.extra.FROM_URI", aUri);
				// TO_PATH is read back from the map after setFilePath, so the downloader writes to
				// exactly the path the map records.
				lService.putExtra("com.brivoro.KatyPerryPopularSongs.extra.TO_PATH", currentCacheMap.getFilePath(aUri));
				lService.putExtra("com.brivoro.KatyPerryPopularSongs.extra.ACCEPT_HEADER", "audio/*");
				lService.putExtra("com.brivoro.KatyPerryPopularSongs.extra.AUTOPLAY", aAutoPlay);
				// Tags the request with the current cache name. FileDownloaderReceiver compares
				// this tag with currentFilename to tell whether a result belongs to the cache that
				// is current when it arrives.
				lService.putExtra("com.brivoro.KatyPerryPopularSongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
				lService.putExtra("com.brivoro.KatyPerryPopularSongs.extra.TIMESTAMP", System.currentTimeMillis());
				if (aAutoPlayIntent != null) {
					lService.putExtra("com.brivoro.KatyPerryPopularSongs.extra.AUTOPLAY_INTENT", aAutoPlayIntent);
				}
				// The downloader is always told not to overwrite. aOverWrite only decides whether
				// the cache check above runs.
				lService.putExtra("com.brivoro.KatyPerryPopularSongs.extra.OVERWRITE", false);
				ArrayList<String> lUnacceptables = new ArrayList<>();
				lUnacceptables.add("text/html");
				lService.putStringArrayListExtra("com.brivoro.KatyPerryPopularSongs.extra.UNACCEPTABLE_MIME_TYPES", lUnacceptables);
				startService(lService);
				// Marked pending only after the service start, and the isPending check at the top
				// keeps repeat calls from queuing it again.
				addPendingDownload(aUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an empty string once the map is gone.
	 */
	public String getCacheDirectory() {
		if (currentCacheMap != null) {
			return currentCacheMap.getDirectory();
		}
		return "";
	}

	/**
	 * Skips a null or empty name and a name already being loaded. The loader gets the name through
	 * startService, not as a foreground service. A matching pendingLoadFilename is cleared so the
	 * saver receiver does not start the same load again.
	 */
	final void startLoad(String aCacheFileName) {
		if (aCacheFileName != null && aCacheFileName.length() > 0 && !aCacheFileName.equals(loadingFilename)) {

			Intent lService = new Intent(this, AudioCacheLoader.class);

			lService.putExtra("com.brivoro.KatyPerryPopularSongs.extra.FILENAME", aCacheFileName);
			loadingFilename = aCacheFileName;
			startService(lService);
			if (aCacheFileName.equals(pendingLoadFilename)) {
				pendingLoadFilename = "";
			}
		}
	}
	/**
	 * Shared by deleteCallback and by the completion callback in deleteItem.
	 */
	final void broadcastDeleted(String aUri, String aFilePath) {
		Intent i = new Intent();
		i.setAction("com.brivoro.KatyPerryPopularSongs.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brivoro.KatyPerryPopularSongs.extra.FROM_URI",aUri);
		i.putExtra("com.brivoro.KatyPerryPopularSongs.extra.TO_PATH",aFilePath);
		localBroadcastManager.sendBroadcast(i);
	}
	public void setItemFlag(String aUri, boolean aFlag) {
		if (currentCacheMap != null) {
			currentCacheMap.setFlag(aUri, aFlag);
		}
	}


	/**
	 * Sends ERROR with an empty FILE extra and no message. broadcastErrorMessage below instead
	 * puts the URI in FILE and adds ERROR_MESSAGE.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.brivoro.KatyPerryPopularSongs.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brivoro.KatyPerryPopularSongs.extra.FILE", "");
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastErrorMessage(String aUri, String aErrorMessage) {
		Intent i = new Intent();
		i.setAction("com.brivoro.KatyPerryPopularSongs.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brivoro.KatyPerryPopularSongs.extra.ERROR_MESSAGE", aErrorMessage);
		i.putExtra("com.brivoro.KatyPerryPopularSongs.extra.FILE", aUri);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Safe on a null URI and on a null pending set.
	 */
	final boolean isPending(String aUri) {
		return pendingDownloads != null && aUri != null && pendingDownloads.contains(aUri);
	}

	/**
	 * Returns true whenever the URI is cached, even when its path is empty or its file is already
	 * missing. Returns false with no map, an empty URI, an uncached URI, or no network. An
	 * existing file is deleted by FileDeleteTask, whose callback clears the flag, sets READY and
	 * broadcasts DELETED, or broadcasts ERROR on failure. A missing file only resets the entry,
	 * and no broadcast is sent.
	 */
	public boolean deleteItem(String aUri) {
		if (currentCacheMap != null && aUri != null && aUri.length() >0 && NetworkUtil.isNetworkAvailable()) {
			if (currentCacheMap.isCached(aUri)) {
				String path = currentCacheMap.getFilePath(aUri);
				if (path != null && path.length() > 0) {
					if (new File(path).exists()) {
						FileDeleteTask lTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleteComplete(boolean aSuccess) {
								if (aSuccess) {
									currentCacheMap.setFlag(aUri, false);
									currentCacheMap.setState(aUri, CacheItem.CacheItemState.READY);
									broadcastDeleted(aUri, path);
								} else {
									broadcastErrorMessage(aUri, getString(R.string.unable_to_delete_file,path));
								}
							}
						});

						// true is returned right after this call, whatever the callback later
						// reports, so callers learn the outcome only from the DELETED or ERROR
						// broadcast.
						lTask.execute(path);
					} else {
						currentCacheMap.setFlag(aUri, false);
						currentCacheMap.setState(aUri, CacheItem.CacheItemState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * This accessor and the three after it read from the current map and fall back to
	 * CacheItem.empty(), false or an empty string once it is null.
	 */
	public CacheItem getItem(String aFromUri) {
		if (currentCacheMap != null) {
			return currentCacheMap.getItem(aFromUri);
		} else {
			return CacheItem.empty();
		}
	}

	public boolean containsItem(String aFromUri) {
		if (currentCacheMap != null) {
			return currentCacheMap.contains(aFromUri);
		} else {
			return false;
		}
	}

	public boolean isCached(String aFromUri) {
		if (currentCacheMap != null) {
			return currentCacheMap.isCached(aFromUri);
		} else {
			return false;
		}
	}

	public String getFilePath(String aFromUri) {
		if (currentCacheMap != null) {
			return currentCacheMap.getFilePath(aFromUri);
		} else {
			return "";
		}
	}

	public String getFileName(String aFromUri) {
		if (currentCacheMap != null) {
			return currentCacheMap.getFileName(aFromUri);
		} else {
			return "";
		}
	}

	/**
	 * When the registry has no map for the name, a fresh empty map becomes current, is registered,
	 * and a load starts; the items arrive later through the LOADED broadcast. Otherwise the
	 * registered map gets this instance's callbacks, because registry maps are static and can
	 * outlive an instance. When aMerge is set and that map differs from the current one, it
	 * absorbs the current map's entries first. currentFilename changes in both cases.
	 */
	void switchCache(String aCacheFileName, boolean aMerge) {
		AudioCacheMap lCacheMap = getCache(aCacheFileName);
		if (lCacheMap == null) {
			currentCacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteCallback);
			currentCacheMap.statusCallback = statusBroadcaster;
			registerCache(aCacheFileName, currentCacheMap);
			startLoad(aCacheFileName);
		} else {
			lCacheMap.deleteResultListener = deleteCallback;
			lCacheMap.statusCallback = statusBroadcaster;
			if (aMerge && currentCacheMap != null && lCacheMap != currentCacheMap) {
				lCacheMap.mergeFrom(currentCacheMap);
			}
			currentCacheMap = lCacheMap;
		}
		currentFilename = aCacheFileName;
	}

	/**
	 * Handles results from AudioCacheLoader. A plain LOADED for currentFilename switches to the
	 * loaded map. With MERGE_AND_DELETE, another file's registered map absorbs the current
	 * entries, becomes current under currentFilename, and that other file and its registry entry
	 * are removed.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.brivoro.KatyPerryPopularSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String lFileName = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FILENAME");
				if (lFileName != null && lFileName.length() > 0) {
					if (intent.getBooleanExtra("com.brivoro.KatyPerryPopularSongs.extra.MERGE_AND_DELETE", false)) {
						boolean lSuccess = false;
						// Merging from the current file into itself is skipped, and lSuccess stays
						// false.
						if (lFileName.length() > 0 && !lFileName.equals(currentFilename)) {
							AudioCacheMap lCacheMap = getCache(lFileName);

							if (lCacheMap != null) {
								lCacheMap.deleteResultListener = deleteCallback;
								lCacheMap.statusCallback = statusBroadcaster;
								// The loaded map absorbs the current map's entries, so items known
								// in this session are kept.
								if (lCacheMap != currentCacheMap && currentCacheMap != null) {
									lCacheMap.mergeFrom(currentCacheMap);
								}
								currentCacheMap = lCacheMap;
								// Re-registers under currentFilename, so the merged map replaces
								// the entry for the current name. The source name's entry is
								// removed below.
								registerCache(currentFilename, currentCacheMap);
								lSuccess = true;
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File lFile = AudioCacheService.this.getFileStreamPath(lFileName);
								final String lPath = lFile.getAbsolutePath();
								if (lFile.exists()) {
									FileDeleteTask lTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleteComplete(boolean aSuccess) {
											// the result of deleting the merged file is ignored
										}
									});
									lTask.execute(lPath);
								}
								// Records the merged source file in preferences as not found.
								recordNotFound(AudioCacheService.this, lFileName);
								if (lFileName != null && lFileName.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(lFileName);
								}
							}
						}
						// Stamping lastChangeTime makes the merged map count as unsaved, so the
						// next saveIfChanged writes it.
						if (lSuccess) {
							lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(lFileName);
						}
					} else {
						// A plain LOADED for any name other than currentFilename leaves all state
						// as it is.
						if (lFileName.equals(currentFilename)) {
							switchCache(lFileName, true);
							if (lFileName.equals(pendingLoadFilename)) {
								pendingLoadFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(lFileName);
							// Cleared last so that the same name can be loaded again.
							loadingFilename = "";
						}
					}
				}
			} else if ("com.brivoro.KatyPerryPopularSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String lFileName = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FILENAME");
				if (lFileName != null && lFileName.equals(loadingFilename)) {
					AudioCacheService.this.broadcastCancelled(lFileName);
					loadingFilename = "";
				}
			} else if ("com.brivoro.KatyPerryPopularSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String lFileName = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FILENAME");
				if (intent.getBooleanExtra("com.brivoro.KatyPerryPopularSongs.extra.MERGE_AND_DELETE", false)) {
					recordNotFound(AudioCacheService.this, lFileName);
				} else {
					if (lFileName != null && lFileName.equals(loadingFilename)) {
						AudioCacheService.this.broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.brivoro.KatyPerryPopularSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String lFileName = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FILENAME");
				// Loader errors in merge mode are ignored.
				if (!intent.getBooleanExtra("com.brivoro.KatyPerryPopularSongs.extra.MERGE_AND_DELETE", false)) {
					if (lFileName != null && lFileName.equals(loadingFilename)) {
						AudioCacheService.this.broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}
	/**
	 * Holds a load waiting for the current save to end. After a save ends as SAVED, CANCELLED or
	 * ERROR, the saver receiver starts this load and clears the field. startLoad and the LOADED
	 * handler also clear it when that name is loaded.
	 */
	String pendingLoadFilename = "";
	/**
	 * Handles results from AudioCacheSaver, acting only on those whose name matches
	 * savingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.brivoro.KatyPerryPopularSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String lFileName = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FILENAME");
				if (lFileName != null && lFileName.equals(savingFilename)) {
					// The arrival time of SAVED becomes lastSaveTime, so hasUnsavedChanges turns
					// false until the next change is stamped.
					lastSaveTime = System.currentTimeMillis();
					Intent i = new Intent();
					i.setAction("com.brivoro.KatyPerryPopularSongs.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.brivoro.KatyPerryPopularSongs.extra.FILENAME",lFileName);
					localBroadcastManager.sendBroadcast(i);
					// Cleared before the deferred load starts, so a later save of the same name is
					// not refused.
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length()>0) {
						startLoad(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} else if ("com.brivoro.KatyPerryPopularSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String lFileName = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FILENAME");
				if (lFileName != null && lFileName.equals(savingFilename)) {
					AudioCacheService.this.broadcastCancelled(lFileName);
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length()>0) {
						startLoad(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} else if ("com.brivoro.KatyPerryPopularSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String lFileName = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FILENAME");
				if (lFileName != null && lFileName.equals(savingFilename)) {
					AudioCacheService.this.broadcastError();
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length()>0) {
						startLoad(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}
	/**
	 * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * tagged with another cache name. KEY carries the URI and PATH the file path. SAVED always
	 * leads to a DOWNLOADED broadcast. When the URI was pending, SAVED, CANCELLED and ERROR also
	 * release its slot in activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.brivoro.KatyPerryPopularSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String lUri = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.KEY");
				if (lUri != null && lUri.length()>0) {
					String lPath = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.PATH");
					if (intent.getBooleanExtra("com.brivoro.KatyPerryPopularSongs.extra.AUTOPLAY", false)) {
						PendingIntent lPlayIntent = intent.getParcelableExtra("com.brivoro.KatyPerryPopularSongs.extra.AUTOPLAY_INTENT");
						if (lPlayIntent != null) {
							// A cancelled PendingIntent is ignored so that the rest of the
							// handling still runs.
							try {
								lPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPending(lUri)) {
						if ( pendingDownloads != null ) {
							pendingDownloads.remove(lUri);
							if ( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(lUri, lPath);
						// For example, with one active download the count drops from 1 to 0, so a
						// changed map is saved and stopForeground(true) removes the notification.
						// The count never stays below zero.
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						AudioCacheService.this.broadcastDownloaded(lUri, lPath);
					}
				}
			} else if ("com.brivoro.KatyPerryPopularSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String lUri = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.KEY");
				if (lUri != null && lUri.length()>0 && isPending(lUri)) {
					if ( pendingDownloads != null ) {
						pendingDownloads.remove(lUri);
						if ( pendingDownloads.isEmpty() ) {
							pendingDownloads = null;
						}
					}
					activeDownloads -= 1;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.brivoro.KatyPerryPopularSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String lUri = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.KEY");
				if (lUri != null && lUri.length()>0 && isPending(lUri)) {
					if ( pendingDownloads != null ) {
						pendingDownloads.remove(lUri);
						if ( pendingDownloads.isEmpty() ) {
							pendingDownloads = null;
						}
					}
					activeDownloads -= 1;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}


	/**
	 * Handles FileDownloader results. lCurrentCache is true when the download was tagged with the
	 * name of the cache that is now current. Other results are handled only when their URI also
	 * exists in the current map. A finished download with another cache's tag is also passed to
	 * AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String lFileName = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.AUDIO_CACHE_FILENAME");
			boolean lCurrentCache = lFileName != null && lFileName.equals(currentFilename);
			if ("com.brivoro.KatyPerryPopularSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String lUri = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FROM_URI");
				if (lUri != null && lUri.length()>0) {
					if (lCurrentCache || currentCacheMap.contains(lUri)) {
						String lPath = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.TO_PATH");
						currentCacheMap.setState(lUri, CacheItem.CacheItemState.DOWNLOADING);
						// Marks the URI pending even if this instance did not queue it, so
						// isPending holds for it until a terminal broadcast.
						addPendingDownload(lUri);
						Intent i = new Intent();
						i.setAction("com.brivoro.KatyPerryPopularSongs.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.brivoro.KatyPerryPopularSongs.extra.FROM_URI",lUri);
						i.putExtra("com.brivoro.KatyPerryPopularSongs.extra.TO_PATH",lPath);
						localBroadcastManager.sendBroadcast(i);
					}
				}
			}
			if ("com.brivoro.KatyPerryPopularSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String lUri = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FROM_URI");
				if (lUri != null && lUri.length()>0) {
					if (lCurrentCache || currentCacheMap.contains(lUri)) {
						String lPath = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.TO_PATH");
						// The flag marks the file as present. deleteItem clears it again.
						currentCacheMap.setFlag(lUri, true);
						currentCacheMap.setState(lUri, CacheItem.CacheItemState.DOWNLOADED);
						if (intent.getBooleanExtra("com.brivoro.KatyPerryPopularSongs.extra.AUTOPLAY", false)) {
							PendingIntent lPlayIntent = intent.getParcelableExtra("com.brivoro.KatyPerryPopularSongs.extra.AUTOPLAY_INTENT");
							if (lPlayIntent != null) {
								try {
									lPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Worked out before the removal below, because after removal isPending
						// would always be false.
						boolean lUnqueue = lCurrentCache || isPending(lUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(lUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(lUri, lPath);
						if (lUnqueue) {
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Also runs when the block above already handled a URI present in the current
					// map. The original extras are copied and AUDIO_CACHE_FILENAME, KEY and PATH
					// are set explicitly for the updater, whose SAVED reply produces a further
					// DOWNLOADED broadcast.
					if (!lCurrentCache) {
						String lPath = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.TO_PATH");
						if (lFileName != null && !lFileName.isEmpty() && lUri != null && !lUri.isEmpty() && lPath != null && !lPath.isEmpty() ) {
							Intent lService = new Intent("com.brivoro.KatyPerryPopularSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								lService.putExtras(intent.getExtras());
							}
							lService.putExtra("com.brivoro.KatyPerryPopularSongs.extra.AUDIO_CACHE_FILENAME", lFileName);
							lService.putExtra("com.brivoro.KatyPerryPopularSongs.extra.KEY", lUri);
							lService.putExtra("com.brivoro.KatyPerryPopularSongs.extra.PATH", lPath);
							ContextCompat.startForegroundService(AudioCacheService.this, lService);
						}
					}
				}
			} else if ("com.brivoro.KatyPerryPopularSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String lUri = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FROM_URI");
				if (lUri != null && lUri.length()>0) {
					if (lCurrentCache || currentCacheMap.contains(lUri)) {
						long lProgressBytes = intent.getLongExtra("com.brivoro.KatyPerryPopularSongs.extra.PROGRESS_BYTES", 0);
						long lTotalBytes = intent.getLongExtra("com.brivoro.KatyPerryPopularSongs.extra.TOTAL_BYTES", 0);
						String lPath = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.TO_PATH");
						if (lPath == null) {
							lPath = "";
						} else {
							// Keeps only the last path segment, taken after the last '/' or,
							// failing that, after the last '\\'. For example, "/x/y/song.mp3"
							// becomes "song.mp3", and a path with no separator is left as it is.
							int lPos = lPath.lastIndexOf('/');
							if (lPos < 0) {
								lPos = lPath.lastIndexOf('\\');
							}
							if (lPos >= 0) {
								lPath = lPath.substring(lPos + 1);
							}
						}

						// Byte counts are narrowed to int for setProgress, so they must stay within
						// Integer.MAX_VALUE to display correctly. Absent extras give 0 and 0. The builder
						// is shared, so text and progress carry over into later notifications
						// until overwritten.
						Notification lNotification = getNotificationBuilder()
								.setContentText(lPath)
								.setProgress((int) lTotalBytes, (int) lProgressBytes, false)
								.build();

						// Uses the same id as startForeground, so the foreground notification is
						// updated in place.
						notificationManager.notify(R.id.audio_download_notification, lNotification);
					}
				}
			} else if ("com.brivoro.KatyPerryPopularSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String lUri = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FROM_URI");
				if (lUri != null && lUri.length()>0) {
					if (lCurrentCache || currentCacheMap.contains(lUri)) {
						// A cancelled download is marked CANCELLED. When it was tagged for the
						// current cache or pending, it also releases its slot in activeDownloads,
						// as in the updater receiver.
						currentCacheMap.setState(lUri, CacheItem.CacheItemState.CANCELLED);
						if (lCurrentCache || isPending(lUri)) {
							if ( pendingDownloads != null ) {
								pendingDownloads.remove(lUri);
								if ( pendingDownloads.isEmpty() ) {
									pendingDownloads = null;
								}
							}
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.brivoro.KatyPerryPopularSongs.FileDownloader.broadcast.ERROR".equals(action)) {
				String lUri = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FROM_URI");
				if (lUri != null && lUri.length()>0) {
					if (lCurrentCache || currentCacheMap.contains(lUri)) {
						// Marked ERROR. A non-empty downloader message goes out in the FILE extra,
						// and otherwise broadcastError sends an empty one.
						currentCacheMap.setState(lUri, CacheItem.CacheItemState.ERROR);
						String lMessage = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.ERROR_MESSAGE");
						if (lMessage != null && lMessage.length() > 0) {
							Intent i = new Intent();
							i.setAction("com.brivoro.KatyPerryPopularSongs.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.brivoro.KatyPerryPopularSongs.extra.FILE", lMessage);
							localBroadcastManager.sendBroadcast(i);
						} else {
							AudioCacheService.this.broadcastError();
						}
						if (lCurrentCache || isPending(lUri)) {
							if ( pendingDownloads != null ) {
								pendingDownloads.remove(lUri);
								if ( pendingDownloads.isEmpty() ) {
									pendingDownloads = null;
								}
							}
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * statusBroadcaster stamps lastChangeTime on every status change, which is what makes
	 * saveIfChanged write. It broadcasts STATUS_CHANGE with the state name and URI, then forwards
	 * the change to statusListener. It reaches localBroadcastManager only when called, so it must
	 * not fire before onCreate.
	 */
	public AudioCacheService() {
		statusBroadcaster = new StatusCallback() {
			@Override
			public void onStatusChanged(String aUri, CacheItem.CacheItemState aState) {
				lastChangeTime = System.currentTimeMillis();
				Intent i = new Intent();
				i.setAction("com.brivoro.KatyPerryPopularSongs.AudioCache.broadcast.STATUS_CHANGE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.brivoro.KatyPerryPopularSongs.extra.STATUS", aState.name());
				i.putExtra("com.brivoro.KatyPerryPopularSongs.extra.FILE", aUri);
				localBroadcastManager.sendBroadcast(i);
				if (statusListener!=null) {
					statusListener.onStatusChanged(aUri, aState);
				}
			}
		};
	}

	/**
	 * Sent after a plain load or after a merge-and-delete, carrying the loaded file name.
	 */
	final void broadcastLoaded(String aFileName) {
		Intent i = new Intent();
		i.setAction("com.brivoro.KatyPerryPopularSongs.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brivoro.KatyPerryPopularSongs.extra.FILENAME",aFileName);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Sent for both load and save cancellations, carrying the affected file name.
	 */
	final void broadcastCancelled(String aFileName) {
		Intent i = new Intent();
		i.setAction("com.brivoro.KatyPerryPopularSongs.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.brivoro.KatyPerryPopularSongs.extra.FILENAME",aFileName);
		localBroadcastManager.sendBroadcast(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder that wraps this service instance.
		return new LocalBinder<AudioCacheService>(this);
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound with unbindService()
		return true;
	}

	@Override

	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel lChannel = new NotificationChannel("audio_cache"
					,getString(R.string.audio_manager_notification_channel)
					,NotificationManager.IMPORTANCE_LOW);
			lChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			lChannel.setShowBadge(false);
			lChannel.enableLights(false);
			lChannel.enableVibration(false);

			// Register the channel with the system
			notificationManager.createNotificationChannel(lChannel);
		}

		// A null map or AudioCacheMap.EMPTY is replaced by a fresh map, and whichever map remains
		// then gets statusBroadcaster.
		if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY) {
			currentCacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteCallback);
		}
		currentCacheMap.statusCallback = statusBroadcaster;

		if (fileDownloaderReceiver == null) {
			IntentFilter lFilter = new IntentFilter("com.brivoro.KatyPerryPopularSongs.FileDownloader.broadcast.DOWNLOADED");
			lFilter.addAction("com.brivoro.KatyPerryPopularSongs.FileDownloader.broadcast.DOWNLOADING");
			lFilter.addAction("com.brivoro.KatyPerryPopularSongs.FileDownloader.broadcast.PROGRESS");
			lFilter.addAction("com.brivoro.KatyPerryPopularSongs.FileDownloader.broadcast.CANCELLED");
			lFilter.addAction("com.brivoro.KatyPerryPopularSongs.FileDownloader.broadcast.ERROR");
			lFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, lFilter);
			}
		}

		if (saverReceiver == null) {

			IntentFilter lFilter = new IntentFilter("com.brivoro.KatyPerryPopularSongs.AudioCacheSaver.broadcast.SAVED");
			lFilter.addAction("com.brivoro.KatyPerryPopularSongs.AudioCacheSaver.broadcast.CANCELLED");
			lFilter.addAction("com.brivoro.KatyPerryPopularSongs.AudioCacheSaver.broadcast.ERROR");
			lFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, lFilter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {

			IntentFilter lFilter = new IntentFilter("com.brivoro.KatyPerryPopularSongs.AudioCacheLoader.broadcast.LOADED");
			lFilter.addAction("com.brivoro.KatyPerryPopularSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			lFilter.addAction("com.brivoro.KatyPerryPopularSongs.AudioCacheLoader.broadcast.CANCELLED");
			lFilter.addAction("com.brivoro.KatyPerryPopularSongs.AudioCacheLoader.broadcast.ERROR");
			lFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, lFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {

			IntentFilter lFilter = new IntentFilter("com.brivoro.KatyPerryPopularSongs.AudioCacheUpdater.broadcast.SAVED");
			lFilter.addAction("com.brivoro.KatyPerryPopularSongs.AudioCacheUpdater.broadcast.CANCELLED");
			lFilter.addAction("com.brivoro.KatyPerryPopularSongs.AudioCacheUpdater.broadcast.ERROR");
			lFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, lFilter);
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action. START and SET_ITEM do nothing beyond keeping the
		// service started. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no FILENAME
		// extra is given. START_NOT_STICKY stops the system from recreating the service after it
		// is killed.
		String lAction = intent.getAction();
		if (lAction.equals("com.brivoro.KatyPerryPopularSongs.AudioCache.action.START")) {

		} else if (lAction.equals("com.brivoro.KatyPerryPopularSongs.AudioCache.action.SAVE_CACHE")) {
			String lFileName = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FILENAME");
			if ((lFileName == null || lFileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				lFileName = currentFilename;
			}
			// ONLY_IF_CHANGED makes the save conditional. With the flag true and lastChangeTime
			// not later than lastSaveTime, nothing is saved; without the flag the save always
			// starts.
			if (!intent.getBooleanExtra("com.brivoro.KatyPerryPopularSongs.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveFile(lFileName);
			}
		} else if (lAction.equals("com.brivoro.KatyPerryPopularSongs.AudioCache.action.LOAD_CACHE")) {
			String lFileName = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FILENAME");
			if ((lFileName == null || lFileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				lFileName = currentFilename;
			}

			startLoad(lFileName);
		} else {
			if (lAction.equals("com.brivoro.KatyPerryPopularSongs.AudioCache.action.SET_ITEM")) {

			} else if (lAction.equals("com.brivoro.KatyPerryPopularSongs.AudioCache.action.DOWNLOAD")) {
				String lUri = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FROM_URI");
				boolean lOverwrite = intent.getBooleanExtra("com.brivoro.KatyPerryPopularSongs.extra.OVERWRITE", false);
				boolean lAutoplay = intent.getBooleanExtra("com.brivoro.KatyPerryPopularSongs.extra.AUTOPLAY", false);
				PendingIntent lPlayIntent = intent.getParcelableExtra("com.brivoro.KatyPerryPopularSongs.extra.AUTOPLAY_INTENT");
				startDownload(lUri, lOverwrite, lAutoplay, lPlayIntent);
			} else if (lAction.equals("com.brivoro.KatyPerryPopularSongs.AudioCache.action.DELETE")) {
				String lUri = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FROM_URI");
				deleteItem(lUri);
			}
		}

        return START_NOT_STICKY;
    }

	/**
	 * Receivers are unregistered first, so no late result can change the map. Pending changes are
	 * then saved, and the map's callbacks are detached before it is dropped, which turns every
	 * public setter into a no-op.
	 */
	@Override
	public void onDestroy() {
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run while currentCacheMap is still set, because startSaver hands that map to the
		// registry.
		saveIfChanged();

		if (currentCacheMap != null) {
			currentCacheMap.statusCallback = null;
			currentCacheMap.deleteResultListener = null;
		}
		currentCacheMap = null;
		super.onDestroy();
	}
}
