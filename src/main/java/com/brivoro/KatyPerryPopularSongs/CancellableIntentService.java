/*
 * Gives each subclass a cancelled flag that onDestroy sets and a broadcast helper whose actions
 * are built from the constructor name. Subclass code must check the flag itself, so cancellation
 * takes effect only at those checks.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The downloader and the cache-file services: work still running when the service is stopped ends
 * CANCELLED, and each result goes out as com.brivoro.KatyPerryPopularSongs.NAME.broadcast.RESULT
 * with all the extras the work was started with.
 */
abstract class CancellableIntentService extends IntentService {
	private final String broadcastPrefix;

	/**
	 * Set when the service is stopped.
	 */
	volatile boolean cancelled;

	CancellableIntentService(String aName) {
		super(aName);
		// Example: the name FileDownloader with the result DOWNLOADED gives
		// com.brivoro.KatyPerryPopularSongs.FileDownloader.broadcast.DOWNLOADED.
		broadcastPrefix = "com.brivoro.KatyPerryPopularSongs." + aName + ".broadcast.";
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	final void broadcast(String aResult, Intent aExtras) {
		Intent i = new Intent(broadcastPrefix + aResult);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so a receiver can match a result to the request it
		// answers.
		i.putExtras(aExtras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
