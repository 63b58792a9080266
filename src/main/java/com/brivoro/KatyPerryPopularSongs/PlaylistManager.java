/*
 * Runs playlist load, expand and save requests as an IntentService. Each request reports through a
 * status kept in a field and in shared preferences, and through local broadcasts. A load reads the
 * app file and checks its age; on success it hands the playlist to AudioService and makes it
 * current. An expand builds a new playlist from four string-array resources, taking the current
 * playlist's id, name and JSON objects, and may then save it; a save writes the current playlist.
 * A cancel request is acted on in onStartCommand on the main thread, which flags the running file
 * or expander and stops the service.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Work requests run one at a time on the IntentService worker thread. Status is also written to
 * shared preferences, so other components can read it through readStatus without binding to the
 * service.
 */
public class PlaylistManager extends IntentService {
    /**
     * Also names the shared preferences file that holds the status.
     */
    private static final String PREFIX = "com.brivoro.KatyPerryPopularSongs.Audioplayer_1597886615_be187ab1ce.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String ACTION_LOAD = "com.brivoro.KatyPerryPopularSongs.Audioplayer_1597886615_be187ab1ce.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brivoro.KatyPerryPopularSongs.Audioplayer_1597886615_be187ab1ce.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brivoro.KatyPerryPopularSongs.Audioplayer_1597886615_be187ab1ce.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brivoro.KatyPerryPopularSongs.Audioplayer_1597886615_be187ab1ce.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brivoro.KatyPerryPopularSongs.Audioplayer_1597886615_be187ab1ce.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brivoro.KatyPerryPopularSongs.Audioplayer_1597886615_be187ab1ce.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brivoro.KatyPerryPopularSongs.Audioplayer_1597886615_be187ab1ce.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brivoro.KatyPerryPopularSongs.Audioplayer_1597886615_be187ab1ce.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.brivoro.KatyPerryPopularSongs.Audioplayer_1597886615_be187ab1ce.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys lack the longer segment that the action names carry, so receivers must use
     * these exact strings.
     */
    private static final String EXTRA_STATUS = "com.brivoro.KatyPerryPopularSongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.brivoro.KatyPerryPopularSongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.brivoro.KatyPerryPopularSongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brivoro.KatyPerryPopularSongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brivoro.KatyPerryPopularSongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivoro.KatyPerryPopularSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivoro.KatyPerryPopularSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivoro.KatyPerryPopularSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brivoro.KatyPerryPopularSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours
    /**
     * Static, so it outlives each service instance. It is replaced by setCurrentPlaylist and by
     * the loaded and expanded broadcasts. Expand and save requests operate on whatever it holds
     * when they are handled.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save, and read on the main thread to flag whichever file operation
     * is in flight.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set by each expand and kept after it ends, so a later load request also checks whether this
     * old expander was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request; nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any request is handled, so the broadcast helpers can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * An explicit intent that names this class, with a null data URI, for callers to pass to
     * startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept a saved file of any age. Without this
        // extra, onHandleIntent would fall back to the 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values always come from name() in
     * putStatus, so valueOf can parse them.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The same preferences file that putStatus writes.
        SharedPreferences prefs = context.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status =
                        PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        // Adds the dot that separates the prefix from a following name.
        return PREFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * No broadcast is sent, so only later expand and save requests see the change.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These read the last persisted status, which remains after the service stops. isLoading
     * counts EXPANDING, and isBusy counts EXPANDING and SAVING but not LOADING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.EXPANDING)
                || (status == PlaylistStatus.SAVING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Published to the field before loading, so a cancel on the main thread can flag this
        // object while it reads.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so read time does not add to the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or FAILED file returns null without a status change here, and
                // onHandleIntent decides the outcome.
                if (!playlistFile.isCancelled()
                        && playlistFile.state != Playlist.PlaylistFile.FileStatus.FAILED) {
                    // For example, with the 86,400,000 ms default, a file saved 3,600,000 ms ago
                    // is FRESH and one saved 90,000,000 ms ago is STALE. A timestamp in the future
                    // is STALE unless the maximum age is non-positive.
                    long ageMillis = now - playlistFile.timestamp;
                    // a non-positive maximum age accepts any saved playlist
                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        playlist = new Playlist(playlistFile, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service learns of the playlist before onHandleIntent
                        // broadcasts the load.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale file was parsed but is not turned into a playlist, so null comes
                        // back and the caller broadcasts not-loaded with STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. Only a
     * successful save returns early; every other path ends in the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
                && (filename != null)
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // onDestroy skips this object while the status is SAVING, and save never reads the
            // state it carries, so a save already started runs to the end.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Example: a save request with no filename extra arrives here with filename null, and the
        // error broadcast then carries only the status.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onDestroy() {
        // Pending or running file work is flagged cancelled when the service is destroyed, except
        // while a save is in progress.
        if ((status != PlaylistStatus.SAVING)
                && (playlistFile != null)
                && ((playlistFile.state == Playlist.PlaylistFile.FileStatus.PENDING)
                || (playlistFile.state == Playlist.PlaylistFile.FileStatus.RUNNING))) {
            playlistFile.state = Playlist.PlaylistFile.FileStatus.CANCELLED;
        }
        // The expander is cancelled whatever the status is; a finished one is DONE and is left
        // alone.
        if ((expander != null)
                && ((expander.state == Playlist.PlaylistExpander.ExpandStatus.PENDING)
                || (expander.state == Playlist.PlaylistExpander.ExpandStatus.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The field feeds the broadcast extras, and the preference feeds readStatus. commit() writes
     * synchronously, so the stored status is current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent changes no status and sends no broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so rejected requests also
                // pass through it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null)
                        && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation outranks the result. loadPlaylist may already have set FRESH
                    // and notified the audio service.
                    if (cancelled
                            || ((playlistFile != null) && playlistFile.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when the file ended FAILED.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // Example: a load intent without FILENAME stores LOADING, then ERROR_LOADING,
                    // and sends the error with no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored first, so isExpanding, isLoading and isBusy all report true until this
                // request stores its outcome.
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, because the static may be replaced. Its id is kept so error
                // broadcasts name the playlist that was being expanded.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String expandingPlaylistId = playlist.id;
                    // All four ids must be supplied. The default 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A missing filename
                    // passes here, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = ("".equals(filename))
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Checked once before building; a cancel that arrives later is seen only
                    // through the expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        // A null Resources leaves expandedPlaylist null, which ends
                        // ERROR_EXPANDING below.
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander for each request, published to the field so
                            // onStartCommand and onDestroy can cancel it while tracks are added.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // Example: file, title and type arrays of 10 with a description
                                // array of 8 yield 8 tracks, since addTracks stops at the shortest
                                // array.
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // The expanded playlist carries over these fields from the source
                                // playlist.
                                expander.metadata = playlist.metadata;
                                expander.extras = playlist.extras;
                                expander.options = playlist.options;
                                expander.settings = playlist.settings;
                                // If a cancel lands during addTracks, build still returns the
                                // partial playlist, and the check below reports it as cancelled
                                // rather than expanded.
                                expandedPlaylist = expander.addTracks(files,
                                        titles,
                                        descriptions,
                                        trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancelled expander outranks a built result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylistId);
                    } else if ((expandedPlaylist != null)) {
                        // EXPANDED is stored before the audio service and the receivers see the
                        // playlist, so a readStatus call from a receiver already reports it.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the expanded playlist, which
                        // broadcastPlaylistExpanded makes current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // The save runs after the EXPANDED broadcast, so status then moves on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            // The save uses the expand request's filename and sends its own SAVED
                            // or error broadcast after the EXPANDED one.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandingPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Stored again inside savePlaylist when the arguments are valid; with a bad
                // filename the status moves straight on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel reaches work already
     * running on the worker thread. The cancel intent is still passed to super and queued, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // These point at whatever load, save or expand object the most recent request
                // created, even if that request has already finished.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileStatus.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Once the service is destroyed, IntentService quits its looper, so intents still
                // queued behind the running one are dropped. The running onHandleIntent continues
                // until its own cancel checks stop it.
                stopSelf();
            }
        }
        // Without setIntentRedelivery, IntentService returns START_NOT_STICKY here.
        return super.onStartCommand(intent, flags, startId);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // With a null playlist the broadcast goes out with no extras and the current playlist is
        // kept.
        if (playlist != null) {
            // The playlist becomes current before the broadcast, so receivers calling
            // getCurrentPlaylist see it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status loadPlaylist left, so receivers can tell STALE from NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Either id may be null; null ones are left out of the extras. The status is always included.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so the error reports the status this instance stored most
        // recently.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
