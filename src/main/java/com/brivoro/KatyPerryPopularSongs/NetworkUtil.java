/*
 * Checks connectivity through AudioApplication's context, so callers need no context of their own.
 * It returns false when there is no connectivity manager, no active network, or a network that is
 * not connected.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {
	private NetworkUtil() {
	}

	/**
	 * Whether the device has a connected network.
	 */
	static boolean isNetworkAvailable() {
		ConnectivityManager lManager = (ConnectivityManager) AudioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo lInfo = lManager != null ? lManager.getActiveNetworkInfo() : null;
		return lInfo != null && lInfo.isConnected();
	}
}
