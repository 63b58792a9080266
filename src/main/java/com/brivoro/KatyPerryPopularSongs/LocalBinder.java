/*
 * Holds the service reference for the binder's lifetime. A client in the same process casts the
 * IBinder it receives to LocalBinder and calls getService.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.os.Binder;

/**
 * Hands a client bound in the same process the service itself.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T aService) {
		service = aService;
	}

	public T getService() {
		return service;
	}
}
