/*
 * Stores the application context in a static field during onCreate and returns it from getContext,
 * which gives null if called before the Application has been created.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the classes that have none of their own (NetworkUtil,
 * AudioCacheMap).
 */
public class AudioApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	static Context getContext() {
		return context;
	}
}
