/*
 * Drives real downloads against a local HTTP server. It covers a successful audio download into
 * the cache with autoplay and progress notifications, the requests the cache refuses or that fail
 * or get cancelled, and a download that finishes after the service has switched to another cache
 * map. The server serves one fixed audio body for most paths and an HTML page for paths ending in
 * .html. Each test reads outcomes from broadcasts, cache state and files on disk.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends ServiceTestBase {
	/**
	 * The served audio body; serve() fills it with one repeated byte so a downloaded copy can be
	 * compared byte for byte.
	 */
	private static final byte[] AUDIO = new byte[40000];
	private HttpServer server;

	@Before
	public void serve() throws Exception {
		Arrays.fill(AUDIO, (byte) 7);
		// Port 0 binds a free port; url() reads the actual one back from the server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", aExchange -> {
			boolean lHtml = aExchange.getRequestURI().getPath().endsWith(".html");
			byte[] lBody = lHtml ? "<html></html>".getBytes("UTF-8") : AUDIO;
			aExchange.getResponseHeaders().set("Content-Type", lHtml ? "text/html; charset=utf-8" : "audio/mpeg");
			// Giving the exact body length sends a fixed Content-Length rather than chunked
			// output.
			aExchange.sendResponseHeaders(200, lBody.length);
			try (OutputStream lOut = aExchange.getResponseBody()) {
				lOut.write(lBody);
			}
		});
		server.start();
	}

	@After
	public void stopServing() {
		server.stop(0);
	}

	private String url(String aPath) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + aPath;
	}

	/**
	 * A broadcast PendingIntent with the action play; autoplaySent() looks for that action among
	 * the broadcasts Robolectric recorded.
	 */
	private PendingIntent autoplay() {
		return PendingIntent.getBroadcast(app, 0, new Intent("play"), 0);
	}

	private boolean autoplaySent() {
		for (Intent lIntent : shadowOf(app).getBroadcastIntents()) {
			if ("play".equals(lIntent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void downloadsIntoCache() throws Exception {
		AudioCacheService lService = startCache();
		List<Intent> lEvents = listen(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED");
		final List<String> lProgressTexts = new ArrayList<>();
		final NotificationManager lManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		IntentFilter lProgress = new IntentFilter("com.brivoro.KatyPerryPopularSongs.FileDownloader.broadcast.PROGRESS");
		lProgress.addCategory(Intent.CATEGORY_DEFAULT);
		// At each progress broadcast the current text of the download notification is recorded, so
		// the test can check what the notification showed while the file came in.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context aContext, Intent aIntent) {
				Notification lNotification = shadowOf(lManager).getNotification(R.id.audio_download_notification);
				lProgressTexts.add(String.valueOf(lNotification.extras.getCharSequence(Notification.EXTRA_TEXT)));
			}
		}, lProgress);
		String lUri = url("/a.mp3");
		lService.onStartCommand(new Intent(CACHE + "action.DOWNLOAD")
				.putExtra(EXTRA + "FROM_URI", lUri)
				.putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay()), 0, 2);
		forward();

		String lPath = lService.getFilePath(lUri);
		assertEquals(CACHE + "broadcast.DOWNLOADING", lEvents.get(0).getAction());
		assertEquals(CACHE + "broadcast.DOWNLOADED", lEvents.get(1).getAction());
		assertEquals(lUri, lEvents.get(1).getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(lPath, lEvents.get(1).getStringExtra(EXTRA + "TO_PATH"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(lPath).toPath()));
		assertTrue(lService.isCached(lUri));
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, lService.getItem(lUri).state);
		assertTrue(autoplaySent());
		// The first progress notification shows the cached file's name.
		assertEquals(lService.getFileName(lUri), lProgressTexts.get(0));
	}

	@Test
	public void refusesWhatItCannotDownload() throws Exception {
		AudioCacheService lService = startCache();
		List<Intent> lAlready = listen(CACHE + "broadcast.ALREADY_IN_CACHE");
		List<Intent> lErrors = listen(CACHE + "broadcast.ERROR");
		String lUri = url("/a.mp3");
		lService.download(lUri);
		forward();
		// A second request for a cached URI still returns true but only broadcasts
		// ALREADY_IN_CACHE.
		assertTrue(lService.download(lUri));
		idle();
		assertEquals(lUri, lAlready.get(0).getStringExtra(EXTRA + "FROM_URI"));

		String lPage = url("/page.html");
		// The HTML response leaves the item in ERROR, with exactly one ERROR broadcast and no file
		// at its path.
		lService.download(lPage);
		forward();
		assertEquals(1, lErrors.size());
		assertEquals(CacheItem.CacheItemState.ERROR, lService.getItem(lPage).state);
		assertFalse(new File(lService.getFilePath(lPage)).exists());

		// a download whose service is stopped ends CANCELLED and leaves no file
		String lStopped = url("/b.mp3");
		lService.download(lStopped);
		// The downloader intent the service started is handled by a FileDownloader that has
		// already been destroyed, which must end CANCELLED with nothing written.
		Intent lIntent = shadowOf(app).getNextStartedService();
		ServiceController<FileDownloader> lDownloader = Robolectric.buildService(FileDownloader.class, lIntent).create().destroy();
		lDownloader.get().onHandleIntent(lIntent);
		idle();
		assertEquals(CacheItem.CacheItemState.CANCELLED, lService.getItem(lStopped).state);
		assertFalse(new File(lService.getFilePath(lStopped)).exists());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, download refuses at once and returns false.
		assertFalse(lService.download(url("/c.mp3")));
		// neither the cached nor the offline request leaves the download notification up
		assertTrue(shadowOf(lService).isForegroundStopped());
	}

	@Test
	public void downloadForEarlierCacheIsRecordedByUpdater() throws Exception {
		AudioCacheService lService = startCache();
		List<Intent> lDownloaded = listen(CACHE + "broadcast.DOWNLOADED");
		lService.switchCache("first", false);
		forward();
		String lUri = url("/a.mp3");
		// The download starts for map first, and the switch to second happens before it completes;
		// several forward() calls are needed before DOWNLOADED arrives.
		lService.startDownload(lUri, false, true, autoplay());
		lService.switchCache("second", false);
		forward();
		forward();
		forward();

		assertEquals(lUri, lDownloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(autoplaySent());
		// The result lands in first's saved file, not in the current map second.
		assertFalse(lService.containsItem(lUri));
		AudioCacheMap lFirst = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		lFirst.load(app, "first");
		assertTrue(lFirst.isCached(lUri));
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, lFirst.getItem(lUri).state);
	}
}
