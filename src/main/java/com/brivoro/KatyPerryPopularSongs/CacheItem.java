/*
 * A mutable record with public fields. A new item, which is also what empty() returns for an
 * unknown URI, is READY with an empty path, flag false and progress 0.
 */
package com.brivoro.KatyPerryPopularSongs;

/**
 * One cached URI: its file's path, its state, its flag (true when the file is in the cache) and
 * its download progress.
 */
public class CacheItem {

	public enum CacheItemState {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String filePath = "";
	public CacheItemState state = CacheItemState.READY;
	public boolean flag;
	public int progress;

	/**
	 * The item given for a URI that is not held.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
