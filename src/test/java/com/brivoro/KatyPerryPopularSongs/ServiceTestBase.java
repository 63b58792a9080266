/*
 * Robolectric base for service tests. It resets shared statics before each test, starts
 * AudioCacheService, collects local broadcasts, and runs queued service starts by hand. A test
 * calls listen before triggering work, then forward to run the next started service, whose
 * broadcasts are delivered when the main looper idles.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts services as Android does and records the broadcasts they send.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
	static final String EXTRA = "com.brivoro.KatyPerryPopularSongs.extra.";
	static final String CACHE = "com.brivoro.KatyPerryPopularSongs.AudioCache.";
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The sandbox keeps statics between tests: each test starts with no receivers and no caches.
	 */
	@Before
	public void resetStatics() {
		// Background AsyncTask work runs inline on the calling thread, so it finishes before the
		// test goes on.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// With the singleton cleared, getInstance builds a fresh manager for this test's
		// application.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
	}

	AudioCacheService startCache() {
		// Runs onStartCommand once with flags 0 and start id 1, after onCreate.
		return Robolectric.buildService(AudioCacheService.class, new Intent(CACHE + "action.START"))
				.create().startCommand(0, 1).get();
	}

	List<Intent> listen(String... aActions) {
		final List<Intent> lReceived = new ArrayList<>();
		IntentFilter lFilter = new IntentFilter();
		for (String lAction : aActions) {
			lFilter.addAction(lAction);
		}
		// Broadcasts carrying the default category still match this filter.
		lFilter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context aContext, Intent aIntent) {
				lReceived.add(aIntent);
			}
		}, lFilter);
		// The list fills only as the main looper delivers broadcasts, so call idle before reading
		// it.
		return lReceived;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Hands the next started service its intent: the service is created, then handles it.
	 */
	Intent forward() throws Exception {
		// Returns null when nothing was started, and the next line would then throw.
		Intent lNext = shadowOf(app).getNextStartedService();
		Class<? extends Service> lClass = Class.forName(lNext.getComponent().getClassName()).asSubclass(Service.class);
		Service lService = Robolectric.buildService(lClass, lNext).create().get();
		// Called directly rather than on a worker thread, so the work is done before idle.
		lClass.getDeclaredMethod("onHandleIntent", Intent.class).invoke(lService, lNext);
		idle();
		return lNext;
	}
}
