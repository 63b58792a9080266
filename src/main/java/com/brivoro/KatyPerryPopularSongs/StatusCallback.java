/*
 * A single-method listener that takes the item's URI and its new cache state.
 */
package com.brivoro.KatyPerryPopularSongs;

/**
 * Told of each state change of an item in an AudioCacheMap.
 */
public interface StatusCallback {
	void onStatusChanged(String aUri, CacheItem.CacheItemState aState);
}
