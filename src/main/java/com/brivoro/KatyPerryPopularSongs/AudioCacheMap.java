/*
 * Tracks per-URI download state for the audio cache in an access-ordered LinkedHashMap bounded by
 * capacity, and saves it as one JSON object keyed by URI. Every setter goes through getOrAdd, so
 * setting any field of an unknown URI creates its item. That can push out the least recently used
 * item and schedule deletion of its file on a FileDeleteTask. All map access holds the instance
 * lock, and only setState calls statusCallback. load and mergeFrom add on top of the current items
 * rather than clearing them.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/**
 * The cached items by URI, in order of use. Past its capacity the least recently used item is
 * dropped and its file deleted; the result goes to deleteResultListener.
 */
public class AudioCacheMap {

	public interface DeleteResultListener {
		void onDeleteResult(String aUri, String aPath, boolean aSuccess);
	}

	/**
	 * With capacity 0, the same put that adds an item evicts it, so this map never holds an item.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	private static final Charset UTF8 = Charset.forName("UTF-8");

	StatusCallback statusCallback;
	DeleteResultListener deleteResultListener;
	private final int capacity;
	/**
	 * The true argument orders iteration by access, least recent first. get and put count as
	 * access, so isCached, getItem and getFilePath refresh an item while contains does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> aEldest) {
			// Runs after each put of a new key. With capacity 3, adding a fourth URI evicts
			// whichever of the three was read or written longest ago.
			if (size() > capacity) {
				deleteFile(aEldest.getKey(), aEldest.getValue().filePath);
				return true;
			}
			return false;
		}
	};

	public AudioCacheMap(int aCapacity, DeleteResultListener aListener) {
		capacity = aCapacity;
		deleteResultListener = aListener;
	}

	private void deleteFile(final String aUri, final String aPath) {
		// A fresh item's empty path or a missing file schedules nothing and reports nothing;
		// otherwise the result reaches the listener later, on the main thread.
		if (aPath.length() > 0 && new File(aPath).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onDeleteComplete(boolean aSuccess) {
					if (deleteResultListener != null) {
						deleteResultListener.onDeleteResult(aUri, aPath, aSuccess);
					}
				}
			}).execute(aPath);
		}
	}

	private CacheItem getOrAdd(String aUri) {
		CacheItem lItem = items.get(aUri);
		if (lItem == null) {
			lItem = new CacheItem();
			items.put(aUri, lItem);
		}
		return lItem;
	}

	public void setState(String aUri, CacheItem.CacheItemState aState) {
		CacheItem.CacheItemState lOld;
		synchronized (this) {
			CacheItem lItem = getOrAdd(aUri);
			lOld = lItem.state;
			lItem.state = aState;
		}
		// Runs after the lock is released and only on a real change, so setting the same state
		// twice notifies once.
		if (lOld != aState && statusCallback != null) {
			statusCallback.onStatusChanged(aUri, aState);
		}
	}

	public synchronized void setProgress(String aUri, int aProgress) {
		getOrAdd(aUri).progress = aProgress;
	}

	/**
	 * These are two separate locked steps, so another thread can see the new progress before the
	 * new state.
	 */
	public void setProgressState(String aUri, int aProgress, CacheItem.CacheItemState aState) {
		setProgress(aUri, aProgress);
		setState(aUri, aState);
	}

	public synchronized void setFlag(String aUri, boolean aFlag) {
		getOrAdd(aUri).flag = aFlag;
	}

	public synchronized void setFilePath(String aUri, String aPath) {
		getOrAdd(aUri).filePath = aPath;
	}

	public synchronized boolean contains(String aUri) {
		return items.containsKey(aUri);
	}

	public synchronized boolean isCached(String aUri) {
		CacheItem lItem = items.get(aUri);
		return lItem != null && lItem.flag;
	}

	public synchronized CacheItem getItem(String aUri) {
		CacheItem lItem = items.get(aUri);
		return lItem != null ? lItem : CacheItem.empty();
	}

	public synchronized String getFilePath(String aUri) {
		return getItem(aUri).filePath;
	}

	public String getFileName(String aUri) {
		return new File(getFilePath(aUri)).getName();
	}

	/**
	 * The folder of the cached audio files, under the app's cache folder.
	 */
	public String getDirectory() {
		return new File(AudioApplication.getContext().getCacheDir(), "audio").getAbsolutePath();
	}

	/**
	 * A path in getDirectory() named after the URI, with the extension of its file name.
	 */
	public String createFilePath(String aUri) {
		// Example: a URI ending in /song.mp3 gives a name-based UUID of the URI's UTF-8 bytes plus
		// .mp3, so the same URI always maps to the same path. A last segment without a dot, or no
		// path at all, gives no extension.
		String lName = Uri.parse(aUri).getLastPathSegment();
		int lDot = lName != null ? lName.lastIndexOf('.') : -1;
		String lExtension = lDot >= 0 ? lName.substring(lDot) : "";
		return new File(getDirectory(), UUID.nameUUIDFromBytes(aUri.getBytes(UTF8)) + lExtension).getAbsolutePath();
	}

	/**
	 * Copies the other map's items into this one, replacing those with the same URI.
	 */
	public void mergeFrom(AudioCacheMap aOther) {
		// Each merged URI passes through getOrAdd and becomes most recently used here, in the
		// other map's order. If the other map holds more items than this capacity, the earliest
		// merged ones are evicted and their files deleted.
		synchronized (aOther) {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> lEntry : aOther.items.entrySet()) {
					CacheItem lItem = getOrAdd(lEntry.getKey());
					lItem.filePath = lEntry.getValue().filePath;
					lItem.state = lEntry.getValue().state;
					lItem.flag = lEntry.getValue().flag;
					lItem.progress = lEntry.getValue().progress;
				}
			}
		}
	}

	/**
	 * Writes the items to the app file of that name, least recently used first.
	 */
	public synchronized void save(Context aContext, String aFileName) throws IOException {
		JSONObject lRoot = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> lEntry : items.entrySet()) {
				CacheItem lItem = lEntry.getValue();
				// Iterating entrySet does not count as access, so saving leaves the recency order
				// unchanged.
				lRoot.put(lEntry.getKey(), new JSONObject()
						.put("path", lItem.filePath)
						.put("state", lItem.state.name())
						.put("flag", lItem.flag)
						.put("progress", lItem.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		FileOutputStream lOut = aContext.openFileOutput(aFileName, Context.MODE_PRIVATE);
		try {
			lOut.write(lRoot.toString().getBytes(UTF8));
		} finally {
			lOut.close();
		}
	}

	/**
	 * Reads the items of the app file of that name into this map. FileNotFoundException when there
	 * is no such file, IOException when it can't be read.
	 */
	public void load(Context aContext, String aFileName) throws IOException {
		// The \A delimiter makes next() return the whole stream as one token. Text that is not a
		// JSON object, an empty file included, surfaces as an IOException.
		Scanner lScanner = new Scanner(aContext.openFileInput(aFileName), "UTF-8").useDelimiter("\\A");
		String lText = lScanner.hasNext() ? lScanner.next() : "";
		lScanner.close();
		try {
			JSONObject lRoot = new JSONObject(lText);
			synchronized (this) {
				for (Iterator<String> lKeys = lRoot.keys(); lKeys.hasNext(); ) {
					String lUri = lKeys.next();
					JSONObject lJson = lRoot.getJSONObject(lUri);
					CacheItem lItem = getOrAdd(lUri);
					lItem.filePath = lJson.getString("path");
					// valueOf throws IllegalArgumentException for an unknown state name, which is
					// rethrown as IOException. Entries copied before the bad one stay in the map.
					lItem.state = CacheItem.CacheItemState.valueOf(lJson.getString("state"));
					lItem.flag = lJson.getBoolean("flag");
					lItem.progress = lJson.getInt("progress");
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
