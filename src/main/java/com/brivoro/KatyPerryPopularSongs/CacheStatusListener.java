package com.brivoro.KatyPerryPopularSongs;

/**
 * Implemented by AudioCacheService. Nothing calls through it, so it declares nothing.
 */
public interface CacheStatusListener {
}
