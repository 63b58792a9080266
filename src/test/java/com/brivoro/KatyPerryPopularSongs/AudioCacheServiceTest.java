/*
 * Checks AudioCacheService on its own: binding, the notification channel it creates, relaying of
 * downloader broadcasts, deleting items, broadcasting state changes, and evicting least recently
 * used entries when the map overflows. Tests act on the service directly and read results through
 * broadcasts gathered by listen() after idle().
 */
package com.brivoro.KatyPerryPopularSongs;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AudioCacheServiceTest extends ServiceTestBase {
	private static final String URI = "http://songs.test/a.mp3";

	/**
	 * Creates the file and its folders, points the URI's entry at it and flags it, so the entry
	 * counts as cached with a real file behind it.
	 */
	private File cached(AudioCacheService aService, String aUri, File aFile) throws Exception {
		aFile.getParentFile().mkdirs();
		aFile.createNewFile();
		aService.currentCacheMap.setFilePath(aUri, aFile.getPath());
		aService.setItemFlag(aUri, true);
		return aFile;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void startsWithChannelAndReceivers() {
		AudioCacheService lService = startCache();
		// onBind hands back a LocalBinder whose service is this same instance.
		assertSame(lService, ((LocalBinder<AudioCacheService>) lService.onBind(new Intent())).getService());
		NotificationManager lManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(app.getString(R.string.audio_manager_notification_channel),
				lManager.getNotificationChannel("audio_cache").getName().toString());

		List<Intent> lDownloading = listen(CACHE + "broadcast.DOWNLOADING");
		// A downloader's DOWNLOADING broadcast is relayed under the cache's own prefix and moves
		// the item to DOWNLOADING.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.brivoro.KatyPerryPopularSongs.FileDownloader.broadcast.DOWNLOADING")
				.putExtra(EXTRA + "FROM_URI", URI)
				.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
		idle();
		assertEquals(1, lDownloading.size());
		assertEquals(CacheItem.CacheItemState.DOWNLOADING, lService.getItem(URI).state);
	}

	@Test
	public void deleteItemRemovesFileOrReportsError() throws Exception {
		AudioCacheService lService = startCache();
		List<Intent> lDeleted = listen(CACHE + "broadcast.DELETED");
		List<Intent> lErrors = listen(CACHE + "broadcast.ERROR");
		File lFile = cached(lService, URI, new File(lService.getCacheDirectory(), "a.mp3"));
		assertTrue(lService.deleteItem(URI));
		idle();
		assertFalse(lFile.exists());
		assertEquals(URI, lDeleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(lFile.getPath(), lDeleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
		// After deletion the entry stays in the map but is no longer cached, and it drops back to
		// READY.
		assertFalse(lService.isCached(URI));
		assertEquals(CacheItem.CacheItemState.READY, lService.getItem(URI).state);

		// a folder that still holds a file can't be deleted
		File lFolder = new File(lService.getCacheDirectory(), "folder");
		cached(lService, URI, new File(lFolder, "inner"));
		lService.currentCacheMap.setFilePath(URI, lFolder.getPath());
		// deleteItem still returns true here. The failed delete shows only as an ERROR carrying
		// the unable_to_delete_file message, and the entry stays cached.
		assertTrue(lService.deleteItem(URI));
		idle();
		assertEquals(app.getString(R.string.unable_to_delete_file, lFolder.getPath()),
				lErrors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(lService.isCached(URI));
	}

	@Test
	public void changedStateIsBroadcast() {
		AudioCacheService lService = startCache();
		List<Intent> lChanges = listen(CACHE + "broadcast.STATUS_CHANGE");
		lService.setItemState(URI, CacheItem.CacheItemState.QUEUED);
		// Setting the same state twice gives one STATUS_CHANGE, whose STATUS is the enum name and
		// whose FILE is the URI.
		lService.setItemState(URI, CacheItem.CacheItemState.QUEUED);
		idle();
		assertEquals(1, lChanges.size());
		assertEquals("QUEUED", lChanges.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(URI, lChanges.get(0).getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void mapOverCapacityDropsLeastRecentlyUsed() throws Exception {
		AudioCacheService lService = startCache();
		List<Intent> lDeleted = listen(CACHE + "broadcast.DELETED");
		File lFile = cached(lService, URI, new File(lService.getCacheDirectory(), "a.mp3"));
		// With URI added first, adding capacity more entries puts the map one over. URI, the least
		// recently used, is evicted, its file is deleted and DELETED is broadcast; with a capacity
		// of 3, for example, 4 entries exist and URI goes.
		for (int i = 1; i <= AudioCacheService.defaultCapacity(); i++) {
			lService.setItemFlag("http://songs.test/" + i + ".mp3", true);
		}
		idle();
		assertFalse(lService.containsItem(URI));
		assertTrue(lService.containsItem("http://songs.test/1.mp3"));
		assertFalse(lFile.exists());
		assertEquals(URI, lDeleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
	}
}
