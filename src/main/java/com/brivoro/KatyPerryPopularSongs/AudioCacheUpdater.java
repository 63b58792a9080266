/*
 * Marks one URI as downloaded in a cache file on the worker thread, under a foreground
 * notification. It prefers the live map from AudioCacheService, so a registered map is changed in
 * memory and also written. Otherwise it loads the file into a private map that is only saved and
 * not registered here. Intents with any other action are ignored without a broadcast.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: the map registered under
 * AUDIO_CACHE_FILENAME, else the one its file holds, else a new one, gets KEY at PATH, flagged and
 * DOWNLOADED, and is written to that file. SAVED, ERROR or CANCELLED then goes out with all the
 * extras it was started with (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends CancellableIntentService {
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"com.brivoro.KatyPerryPopularSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
		String lFileName = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.AUDIO_CACHE_FILENAME");
		String lKey = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.KEY");
		String lResult = "ERROR";
		try {
			AudioCacheMap lMap = AudioCacheService.getCache(lFileName);
			if (lMap == null) {
				lMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				try {
					lMap.load(this, lFileName);
				} catch (FileNotFoundException e) {
					// no file yet: the new map starts it
				}
			}
			// Checked after the possible load and before any change, so a stop leaves both the map
			// and the file as they were.
			if (cancelled) {
				lResult = "CANCELLED";
			} else {
				lMap.setFilePath(lKey, intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.PATH"));
				lMap.setFlag(lKey, true);
				// State is set last, so a status callback on a registered map fires after the path
				// and the flag are in place.
				lMap.setState(lKey, CacheItem.CacheItemState.DOWNLOADED);
				lMap.save(this, lFileName);
				lResult = "SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		stopForeground(true);
		broadcast(lResult, intent);
	}
}
