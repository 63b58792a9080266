/*
 * Writes an already registered cache map to its file on the worker thread while the service runs
 * in the foreground, then broadcasts the result. A file name with no registered map ends ERROR
 * without touching the file. The cancel check comes before the save, so a stop during the write
 * does not interrupt it.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app file of that
 * name, then sends SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends CancellableIntentService {
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The saver and the updater are started as foreground services, so each shows this while it
	 * works, on the channel AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context aContext) {
		return new NotificationCompat.Builder(aContext, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// The foreground state starts before any work and ends before the broadcast on every path,
		// including the early ERROR.
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
		String lFileName = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FILENAME");
		AudioCacheMap lMap = AudioCacheService.getCache(lFileName);
		String lResult = "ERROR";
		if (lMap != null) {
			if (cancelled) {
				lResult = "CANCELLED";
			} else {
				try {
					lMap.save(this, lFileName);
					lResult = "SAVED";
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		stopForeground(true);
		broadcast(lResult, intent);
	}
}
