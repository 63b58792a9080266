package com.brivoro.KatyPerryPopularSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP. Every broadcast carries all the extras the download was
 * started with.
 */
public class FileDownloader extends IntentService {
	private static final String BROADCAST = "com.brivoro.KatyPerryPopularSongs.FileDownloader.broadcast.";
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * Set when the service is stopped; a running download then ends CANCELLED.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String lUri = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.FROM_URI");
		File lFile = new File(intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.TO_PATH"));
		String lAccept = intent.getStringExtra("com.brivoro.KatyPerryPopularSongs.extra.ACCEPT_HEADER");
		ArrayList<String> lUnacceptables = intent.getStringArrayListExtra("com.brivoro.KatyPerryPopularSongs.extra.UNACCEPTABLE_MIME_TYPES");
		broadcast(intent, "DOWNLOADING");
		HttpURLConnection lConnection = null;
		try {
			lConnection = (HttpURLConnection) new URL(lUri).openConnection();
			if (lAccept != null) {
				lConnection.setRequestProperty("Accept", lAccept);
			}
			int lCode = lConnection.getResponseCode();
			if (lCode < 200 || lCode > 299) {
				throw new IOException(lCode + " " + lConnection.getResponseMessage());
			}
			String lType = lConnection.getContentType();
			if (lType != null && lUnacceptables != null && lUnacceptables.contains(lType.split(";")[0].trim().toLowerCase())) {
				throw new IOException("unacceptable content type " + lType);
			}
			long lTotal = lConnection.getContentLength();
			long lProgress = 0;
			long lLastBroadcast = 0;
			InputStream lIn = lConnection.getInputStream();
			OutputStream lOut = new FileOutputStream(lFile);
			try {
				byte[] lBuffer = new byte[16384];
				for (int n; (n = lIn.read(lBuffer)) > 0 && !cancelled; ) {
					lOut.write(lBuffer, 0, n);
					lProgress += n;
					if (System.currentTimeMillis() - lLastBroadcast >= PROGRESS_INTERVAL_MILLIS) {
						lLastBroadcast = System.currentTimeMillis();
						broadcast(new Intent(intent)
								.putExtra("com.brivoro.KatyPerryPopularSongs.extra.PROGRESS_BYTES", lProgress)
								.putExtra("com.brivoro.KatyPerryPopularSongs.extra.TOTAL_BYTES", lTotal), "PROGRESS");
					}
				}
			} finally {
				lOut.close();
				lIn.close();
			}
			if (cancelled) {
				lFile.delete();
				broadcast(intent, "CANCELLED");
			} else {
				broadcast(intent, "DOWNLOADED");
			}
		} catch (IOException e) {
			lFile.delete();
			broadcast(new Intent(intent).putExtra("com.brivoro.KatyPerryPopularSongs.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())), "ERROR");
		} finally {
			if (lConnection != null) {
				lConnection.disconnect();
			}
		}
	}

	private void broadcast(Intent aExtras, String aResult) {
		broadcast(this, BROADCAST + aResult, aExtras);
	}

	/**
	 * Sends aAction with all the extras of aExtras. The cache services report with it too.
	 */
	static void broadcast(Context aContext, String aAction, Intent aExtras) {
		Intent i = new Intent(aAction);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(aExtras);
		LocalBroadcastManager.getInstance(aContext).sendBroadcast(i);
	}
}
