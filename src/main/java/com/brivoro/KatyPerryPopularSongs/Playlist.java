/*
 * Models a playlist and the two ways one is made. PlaylistFile reads and writes a JSON app file
 * holding a timestamp and the playlist fields, and PlaylistExpander builds a playlist from string
 * arrays. Both helpers carry a volatile state that another thread may set to CANCELLED, and they
 * move past RUNNING only when it has not. Reading from a file takes two steps: PlaylistFile.load
 * parses the text, then the Playlist constructor copies fields out of the parsed content.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist: its id, name, the four JSON objects it carries as they are, and its tracks. It is
 * saved to and loaded from an app file by PlaylistFile, and built from resources by
 * PlaylistExpander.
 */
public class Playlist {
    public String id;
    public String name;
    public JSONObject metadata;
    public JSONObject extras;
    public JSONObject options;
    public JSONObject settings;
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist() {
    }

    /**
     * The playlist that a loaded file holds. Reading it needs neither the context nor the flags.
     */
    Playlist(PlaylistFile file, Context context, byte flags) {
        JSONObject json = file.content;
        // A missing id or name stays null. Each of the four objects is null when absent or not a
        // JSON object.
        id = json.optString("id", null);
        name = json.optString("name", null);
        metadata = json.optJSONObject("metadata");
        extras = json.optJSONObject("extras");
        options = json.optJSONObject("options");
        settings = json.optJSONObject("settings");
        JSONArray array = json.optJSONArray("tracks");
        // Entries in tracks that are not objects are skipped. Missing track fields come back from
        // optString as empty text, never null.
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            JSONObject track = array.optJSONObject(i);
            if (track != null) {
                tracks.add(new Track(track.optString("file"),
                        track.optString("title"),
                        track.optString("description"),
                        track.optString("trackType")));
            }
        }
    }

    /**
     * A playlist's app file: the playlist and the time it was saved.
     */
    public static class PlaylistFile {
        public enum FileStatus {
            PENDING, RUNNING, CANCELLED, FAILED, DONE
        }

        /**
         * Volatile because the manager's onStartCommand and onDestroy set CANCELLED on the main
         * thread while load or save runs on the worker thread.
         */
        public volatile FileStatus state = FileStatus.PENDING;
        public long timestamp;
        private Playlist playlist;
        private JSONObject content;

        /**
         * For load.
         */
        public PlaylistFile() {
        }

        /**
         * For save.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileStatus.CANCELLED;
        }

        /**
         * FileNotFoundException when there is no such file; content it can't read ends FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // Set before the file is opened. DONE and FAILED are written only while the state is
            // still RUNNING, so a cancel arriving during the read is kept.
            state = FileStatus.RUNNING;
            Scanner scanner = new Scanner(context.openFileInput(filename), "UTF-8").useDelimiter("\\A");
            String text = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            try {
                content = new JSONObject(text);
                // A file with no numeric timestamp counts as unreadable and ends FAILED, even
                // though its text parsed.
                timestamp = content.getLong("timestamp");
                if (state == FileStatus.RUNNING) {
                    state = FileStatus.DONE;
                }
            } catch (JSONException e) {
                if (state == FileStatus.RUNNING) {
                    state = FileStatus.FAILED;
                }
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = FileStatus.RUNNING;
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // JSONObject.put with a null value removes the key, so a null id, name or object
                // is left out of the file and reads back as null.
                json.put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("metadata", playlist.metadata)
                        .put("extras", playlist.extras)
                        .put("options", playlist.options)
                        .put("settings", playlist.settings)
                        .put("tracks", array);
            } catch (JSONException e) {
                state = FileStatus.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE overwrites any earlier file. An IOException from writing propagates
            // with the state still RUNNING.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = FileStatus.DONE;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
     */
    public static class PlaylistExpander {
        public enum ExpandStatus {
            PENDING, RUNNING, CANCELLED, DONE
        }

        public volatile ExpandStatus state = ExpandStatus.PENDING;
        public JSONObject metadata;
        public JSONObject extras;
        public JSONObject options;
        public JSONObject settings;
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        public void cancel() {
            state = ExpandStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandStatus.CANCELLED;
        }

        /**
         * One track per index, as far as all four arrays reach.
         */
        public PlaylistExpander addTracks(String[] files,
                                         String[] titles,
                                         String[] descriptions,
                                         String[] trackTypes) {
            // Only PENDING moves to RUNNING, so after a cancel made before this call the state
            // stays CANCELLED and the loop adds nothing.
            if (state == ExpandStatus.PENDING) {
                state = ExpandStatus.RUNNING;
            }
            // Example: 5 files, 5 titles, 4 descriptions and 5 types give 4 tracks, and the
            // surplus entries are ignored.
            int count = Math.min(Math.min(files.length, titles.length),
                    Math.min(descriptions.length, trackTypes.length));
            // The cancel check runs before each track, so a cancel during the loop keeps the
            // tracks added so far.
            for (int i = 0; (i < count) && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // The public fields are copied when build runs, so they must be set before it is
            // called.
            playlist.metadata = metadata;
            playlist.extras = extras;
            playlist.options = options;
            playlist.settings = settings;
            // A cancelled expander still returns its partial playlist, so callers check
            // isCancelled to tell the cases apart.
            if (!isCancelled()) {
                state = ExpandStatus.DONE;
            }
            return playlist;
        }
    }
}
