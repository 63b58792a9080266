/*
 * Exercises the audio cache's on-disk side. It saves the current map to an app file and reads it
 * back, and it merges another saved file into the current map through AudioCacheLoader. It also
 * checks the ERROR broadcasts sent when a file is unreadable or when a save names no registered
 * map. Each test starts the service, collects broadcasts with listen() and checks them only after
 * forward(), since the file work finishes asynchronously.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.content.Intent;

import org.junit.Test;

import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AudioCacheFilesTest extends ServiceTestBase {
	private static final String URI = "http://songs.test/a.mp3";
	private static final String OTHER_URI = "http://songs.test/b.mp3";

	@Test
	public void savesAndLoadsCacheFile() throws Exception {
		AudioCacheService lService = startCache();
		List<Intent> lErrors = listen(CACHE + "broadcast.ERROR");
		List<Intent> lSaved = listen(CACHE + "broadcast.SAVED");
		List<Intent> lLoaded = listen(CACHE + "broadcast.LOADED");
		lService.switchCache("songs", false);
		forward();
		// No file named songs exists yet, so this first switch ends in exactly one ERROR
		// broadcast.
		assertEquals(1, lErrors.size());

		lService.currentCacheMap.setFilePath(URI, "/music/a.mp3");
		lService.setItemFlag(URI, true);
		lService.setItemState(URI, CacheItem.CacheItemState.DOWNLOADED);
		// The flag, state and file path set above are what the later load must restore.
		lService.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "songs"), 0, 2);
		forward();
		assertEquals("songs", lSaved.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(app.getFileStreamPath("songs").exists());

		AudioCacheService.registerCache("songs", null);
		lService.switchCache("songs", false);
		// Right after the switch the entry is not reported as cached; only after forward() does
		// LOADED arrive with the stored item.
		assertFalse(lService.isCached(URI));
		forward();
		assertEquals("songs", lLoaded.get(0).getStringExtra(EXTRA + "FILENAME"));
		CacheItem lItem = lService.getItem(URI);
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, lItem.state);
		assertTrue(lItem.flag);
		assertEquals("/music/a.mp3", lItem.filePath);
	}

	@Test
	public void mergeAndDeleteFoldsAnotherFileIn() throws Exception {
		AudioCacheService lService = startCache();
		lService.switchCache("current", false);
		forward();
		lService.setItemFlag(URI, true);
		AudioCacheMap lOther = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		lOther.setFlag(OTHER_URI, true);
		lOther.save(app, "other");
		List<Intent> lLoaded = listen(CACHE + "broadcast.LOADED");

		// Merging must keep the current URI, add OTHER_URI, delete the other file and record
		// notfound_other in the AudioCacheService preferences.
		app.startService(new Intent(app, AudioCacheLoader.class)
				.putExtra(EXTRA + "FILENAME", "other")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		forward();
		assertEquals(1, lLoaded.size());
		assertTrue(lService.isCached(URI));
		assertTrue(lService.isCached(OTHER_URI));
		assertFalse(app.getFileStreamPath("other").exists());
		assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other", false));
	}

	@Test
	public void unreadableFileAndMissingMapEndInErrors() throws Exception {
		AudioCacheService lService = startCache();
		List<Intent> lErrors = listen(CACHE + "broadcast.ERROR");
		FileOutputStream lOut = app.openFileOutput("broken", 0);
		// A truncated JSON object, so loading this file fails.
		lOut.write("{\"a\":".getBytes("UTF-8"));
		lOut.close();
		lService.switchCache("broken", false);
		forward();
		assertEquals(1, lErrors.size());

		List<Intent> lSaverErrors = listen("com.brivoro.KatyPerryPopularSongs.AudioCacheSaver.broadcast.ERROR");
		// The saver reports a failure for this unregistered name on its own ERROR action, with the
		// filename as an extra.
		app.startService(new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "unregistered"));
		forward();
		assertEquals("unregistered", lSaverErrors.get(0).getStringExtra(EXTRA + "FILENAME"));
	}
}
