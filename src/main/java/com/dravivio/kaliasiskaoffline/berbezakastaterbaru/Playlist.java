package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistBuilder makes one from the playlist arrays, and
 * PlaylistStore writes it to and reads it from the app's private files.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public String language;
    public String options;
    public String copyright;

    /**
     * Never null; empty when the playlist has no tracks.
     */
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * Builds a playlist from an id, a title, the metadata fields and the tracks added from the
     * playlist arrays. cancel may be called from another thread while tracks are added or the
     * playlist is built; build then returns null.
     */
    public static class PlaylistBuilder {
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        private final String id;
        private final String title;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public String language;
        public String options;
        public String copyright;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile int state = PENDING;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track for each element of files, which is the track's url. The other arrays give
         * the title, description and type at the same index (null where an array is shorter).
         * Stops adding once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++)
                tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(trackTypes, i)));
            return this;
        }

        /**
         * Returns null once cancelled, also when the cancel arrives while building.
         */
        public Playlist build() {
            state = RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.language = language;
            playlist.options = options;
            playlist.copyright = copyright;
            playlist.tracks.addAll(tracks);
            state = DONE;
            return cancelled ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Made, but not yet adding tracks.
         */
        public boolean isPending() {
            return state == PENDING;
        }

        /**
         * Adding tracks or building.
         */
        public boolean isRunning() {
            return state == RUNNING;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }
    }

    /**
     * Reads (PlaylistStore()) or writes (PlaylistStore(Playlist)) a playlist file in the app's
     * private files, as JSON holding every Playlist field, every track and the time it was written.
     */
    public static class PlaylistStore {
        public enum CancelMode { NONE, CANCELLED }

        private static final int IDLE = 0;
        private static final int READING = 1;
        private static final int WRITING = 2;

        /**
         * Set to CANCELLED, from any thread, to stop a read in progress.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;

        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;
        private volatile int state = IDLE;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing. A file that holds no playlist
         * makes isFailed true; a read that sees cancelMode CANCELLED stops and makes isCancelled
         * true.
         */
        public void read(Context context, String fileName) throws IOException {
            state = READING;
            try {
                StringBuilder text = new StringBuilder();
                Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    int count;
                    while (!stopped() && (count = reader.read(buffer)) != -1)
                        text.append(buffer, 0, count);
                } finally {
                    reader.close();
                }
                if (stopped())
                    return;

                JSONObject json = new JSONObject(text.toString());
                Playlist read = new Playlist();
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !stopped(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(string(track, "title"), string(track, "url"),
                            string(track, "description"), string(track, "type")));
                }
                if (stopped())
                    return;

                read.id = string(json, "id");
                read.title = string(json, "title");
                read.description = string(json, "description");
                read.author = string(json, "author");
                read.category = string(json, "category");
                read.artwork = string(json, "artwork");
                read.language = string(json, "language");
                read.options = string(json, "options");
                read.copyright = string(json, "copyright");
                timestamp = json.getLong("timestamp");
                playlist = read;
            } catch (JSONException e) {
                failed = true;
            } finally {
                state = IDLE;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time, replacing
         * any file of that name.
         */
        public void write(Context context, String fileName) throws IOException {
            state = WRITING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("id", value(playlist.id));
                json.put("title", value(playlist.title));
                json.put("description", value(playlist.description));
                json.put("author", value(playlist.author));
                json.put("category", value(playlist.category));
                json.put("artwork", value(playlist.artwork));
                json.put("language", value(playlist.language));
                json.put("options", value(playlist.options));
                json.put("copyright", value(playlist.copyright));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("title", value(item.title));
                    track.put("url", value(item.url));
                    track.put("description", value(item.description));
                    track.put("type", value(item.type));
                    tracks.put(track);
                }
                json.put("tracks", tracks);

                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                state = IDLE;
            }
        }

        /**
         * The playlist read, or null when the read failed or was cancelled.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isReading() {
            return state == READING;
        }

        public boolean isWriting() {
            return state == WRITING;
        }

        /**
         * Called during a read: a cancelMode of CANCELLED marks the read cancelled.
         */
        private boolean stopped() {
            if (cancelMode == CancelMode.CANCELLED)
                cancelled = true;
            return cancelled;
        }

        private static Object value(String s) {
            return s == null ? JSONObject.NULL : s;
        }

        private static String string(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
