/*
 * Models a playlist as metadata plus four parallel track arrays, and provides two helpers for
 * building one. PlaylistFile writes a playlist to the app's private storage as a single JSON
 * object stamped with the write time, and reads it back. It exposes volatile pending, running,
 * failed and cancel flags that another thread can poll. PlaylistExpander collects track arrays
 * over several expand calls and builds a Playlist only when all four arrays have equal length and
 * no cancel was requested. getItem turns one index into an AudioItem whose location is resolved
 * against source.
 */
package com.zalnevan.pjesma;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A named list of tracks. The track arrays run in parallel: entry i of each describes track i, and
 * each file is resolved against source.
 */
public class Playlist {
    String id;
    String name;
    String source;
    String author;
    String description;
    String artwork;
    /**
     * The arrays start empty rather than null, so size() is 0 for a new playlist and getItem
     * throws an index error for any index.
     */
    String[] files = new String[0];
    String[] titles = new String[0];
    String[] descriptions = new String[0];
    String[] trackTypes = new String[0];

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Size follows files alone. getItem also indexes titles, descriptions and trackTypes, so each
     * of these must hold at least this many entries.
     */
    int size() {
        return files.length;
    }

    AudioItem getItem(int index) {
        // Resolution follows URI rules: source music/rock/ with file a.mp3 gives music/rock/a.mp3,
        // but source music/rock without the slash gives music/a.mp3. An absolute file stays as it
        // is. A null or empty source leaves the file unchanged, and a source that is not a valid
        // URI makes URI.create throw IllegalArgumentException.
        String location = files[index];
        if (source != null && source.length() > 0) {
            location = URI.create(source).resolve(location).toString();
        }
        return new AudioItem(location, titles[index], descriptions[index], trackTypes[index]);
    }

    /**
     * Returns a new array and changes neither input, for example [a, b] and [c] give [a, b, c].
     */
    private static String[] append(String[] head, String[] tail) {
        String[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    /**
     * The whole content of an app file; a missing file throws FileNotFoundException.
     */
    static String readText(Context context, String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(name)) {
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read returns -1 at end of stream. The whole file is held
            // in memory before it is decoded as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String[] toArray(JSONArray array) throws JSONException {
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }

    /**
     * Reads or writes a playlist as JSON in the app's private files, with the time it was written.
     */
    static final class PlaylistFile {
        enum FileCancelState { CANCELLED }

        /**
         * Set from outside to request a cancel. It is volatile so that a thread inside read sees
         * it at its next check.
         */
        volatile FileCancelState cancelState;
        /**
         * Milliseconds since the epoch: set by write before the JSON is built, or taken from the
         * file by a read that completes.
         */
        long timestamp;
        private Playlist playlist;
        /**
         * pending is cleared as soon as read or write starts. running is true only while one of
         * them is in progress. failed is set only by read, and only when the JSON can't be parsed.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean failed;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return pending;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return FileCancelState.CANCELLED == cancelState;
        }

        boolean isFailed() {
            return failed;
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * A cancel is honoured before the file is opened, after it is read and after it is parsed.
         */
        void read(Context context, String name) throws IOException {
            pending = false;
            if (isCancelled()) return;
            running = true;
            try {
                // A missing file throws FileNotFoundException out of read, and other IOExceptions
                // propagate as well; only JSON errors set failed.
                String text = readText(context, name);
                if (isCancelled()) return;
                JSONObject json = new JSONObject(text);
                // id and the four arrays are required and throw JSONException when absent. The
                // other fields fall back to null. write omits null fields, because put with a null
                // value removes the key, so read restores them as null.
                Playlist read = new Playlist(json.getString("id"), json.optString("name", null));
                read.source = json.optString("source", null);
                read.author = json.optString("author", null);
                read.description = json.optString("description", null);
                read.artwork = json.optString("artwork", null);
                read.files = toArray(json.getJSONArray("files"));
                read.titles = toArray(json.getJSONArray("titles"));
                read.descriptions = toArray(json.getJSONArray("descriptions"));
                read.trackTypes = toArray(json.getJSONArray("trackTypes"));
                // The timestamp is parsed before the last cancel check, and timestamp and playlist
                // are assigned together after it. A cancelled or failed read therefore leaves both
                // unchanged.
                long readTimestamp = json.getLong("timestamp");
                if (isCancelled()) return;
                timestamp = readTimestamp;
                playlist = read;
            } catch (JSONException e) {
                failed = true;
            } finally {
                // The finally block drops running on every exit: a cancel return, a JSON failure
                // or a propagated IOException.
                running = false;
            }
        }

        void write(Context context, String name) throws IOException {
            pending = false;
            running = true;
            try {
                // The stamp marks the start of the write and stays set even when opening or
                // writing the file then fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("source", playlist.source)
                        .put("author", playlist.author)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("files", new JSONArray(Arrays.asList(playlist.files)))
                        .put("titles", new JSONArray(Arrays.asList(playlist.titles)))
                        .put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
                        .put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)));
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException, so a failed write reaches callers as a
                // single exception type.
                throw new IOException(e);
            } finally {
                running = false;
            }
        }
    }

    /**
     * Builds a playlist from track arrays appended to its own.
     */
    static final class PlaylistExpander {
        private final String id;
        private final String name;
        String source;
        String author;
        String description;
        String artwork;
        String[] files = new String[0];
        String[] titles = new String[0];
        String[] descriptions = new String[0];
        String[] trackTypes = new String[0];
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        boolean isPending() {
            return pending;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }

        /**
         * Appends in call order; for example, calls adding 2 and then 3 files give 5 files, with
         * the first call's files first. Running stays true until build. Returning this allows
         * calls to be chained.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        /**
         * Null when cancelled, or when the track arrays differ in length.
         */
        Playlist build() {
            pending = false;
            running = false;
            // Catches mismatched expand calls, such as 3 files with 2 titles. A cancel made at any
            // time before build also yields null.
            if (cancelled || files.length != titles.length || files.length != descriptions.length
                    || files.length != trackTypes.length) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.source = source;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            // The arrays are handed over, not copied. A later expand on this builder assigns new
            // arrays and does not change this playlist's arrays.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }
    }
}
