/*
 * Loads a saved cache file into a fresh map on the worker thread. The map goes to
 * AudioCacheService only when the read succeeded and the service was not stopped meanwhile. A
 * missing file and an unreadable one get different result names, and every outcome is broadcast.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file named FILENAME into a new AudioCacheMap and registers it under that name
 * (AudioCacheService.registerCache), then sends LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with
 * the extras it was started with (FILENAME, and MERGE_AND_DELETE when given).
 */
public class AudioCacheLoader extends CancellableIntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String lFileName = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FILENAME");
		AudioCacheMap lMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		String lResult;
		try {
			lMap.load(this, lFileName);
			// Checked after load returns, so a stop that lands during the read still throws the
			// filled map away.
			if (cancelled) {
				lResult = "CANCELLED";
			} else {
				AudioCacheService.registerCache(lFileName, lMap);
				lResult = "LOADED";
			}
		} catch (FileNotFoundException e) {
			lResult = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			lResult = "ERROR";
		}
		broadcast(lResult, intent);
	}
}
