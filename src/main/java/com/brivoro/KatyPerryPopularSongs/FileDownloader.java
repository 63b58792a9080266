/*
 * Handles one download per intent on the worker thread. It broadcasts DOWNLOADING, checks the
 * status code and content type, then streams the body to the target file with throttled PROGRESS
 * broadcasts. It ends with DOWNLOADED, CANCELLED or ERROR. A cancelled or failed download deletes
 * the target file, and an opened connection is disconnected in the finally block.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.content.Intent;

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
 * started with; stopping the service cancels a running download.
 */
public class FileDownloader extends CancellableIntentService {
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	public FileDownloader() {
		super("FileDownloader");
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
		broadcast("DOWNLOADING", intent);
		HttpURLConnection lConnection = null;
		try {
			lConnection = (HttpURLConnection) new URL(lUri).openConnection();
			if (lAccept != null) {
				lConnection.setRequestProperty("Accept", lAccept);
			}
			int lCode = lConnection.getResponseCode();
			// Any status outside 200 to 299 fails, so a 304 and a 404 both end ERROR with the code
			// and message as the error text.
			if (lCode < 200 || lCode > 299) {
				throw new IOException(lCode + " " + lConnection.getResponseMessage());
			}
			String lType = lConnection.getContentType();
			// Only the media type is compared: text/html; charset=utf-8 becomes text/html,
			// lower-cased, so the list entries must be lower-case to match.
			if (lType != null && lUnacceptables != null && lUnacceptables.contains(lType.split(";")[0].trim().toLowerCase())) {
				throw new IOException("unacceptable content type " + lType);
			}
			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long lTotal = lConnection.getContentLength();
			long lProgress = 0;
			// Starting at 0 means the first chunk always sends a progress broadcast, and later
			// ones go out at most every 500 ms.
			long lLastBroadcast = 0;
			InputStream lIn = lConnection.getInputStream();
			OutputStream lOut = new FileOutputStream(lFile);
			try {
				byte[] lBuffer = new byte[16384];
				// Cancellation is checked after each read, so at most one more 16 KB buffer is
				// written after a stop.
				for (int n; (n = lIn.read(lBuffer)) > 0 && !cancelled; ) {
					lOut.write(lBuffer, 0, n);
					lProgress += n;
					long lNow = System.currentTimeMillis();
					if (lNow - lLastBroadcast >= PROGRESS_INTERVAL_MILLIS) {
						lLastBroadcast = lNow;
						// The extras go on a copy, so they do not build up on the request intent
						// that the final broadcast also carries.
						broadcast("PROGRESS", new Intent(intent)
								.putExtra("com.brivoro.KatyPerryPopularSongs.extra.PROGRESS_BYTES", lProgress)
								.putExtra("com.brivoro.KatyPerryPopularSongs.extra.TOTAL_BYTES", lTotal));
					}
				}
			} finally {
				lOut.close();
				lIn.close();
			}
			if (cancelled) {
				lFile.delete();
				broadcast("CANCELLED", intent);
			} else {
				broadcast("DOWNLOADED", intent);
			}
		} catch (IOException e) {
			// ERROR_MESSAGE is the text "null" when the exception carries no message.
			lFile.delete();
			broadcast("ERROR", new Intent(intent).putExtra("com.brivoro.KatyPerryPopularSongs.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
		} finally {
			if (lConnection != null) {
				lConnection.disconnect();
			}
		}
	}
}
