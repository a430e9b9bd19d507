package com.lorlelor.ahmad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks in order. It is loaded from and saved to a file in the
 * app's files by {@link PlaylistFile}, and built from string arrays by {@link PlaylistExpander}.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String cover;
    public String artist;
    public int loopMode;
    /** The tracks in play order; never null. */
    public final List<Track> tracks;

    /**
     * One entry of a playlist: the file to play with its title, description and type.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Builds the playlist that a loaded file holds. The file already holds all of it, so the
     * context is not read.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.title, file.playlist.description, file.playlist.cover,
                file.playlist.artist, file.playlist.loopMode, file.playlist.tracks);
    }

    private Playlist(String id, String title, String description, String cover, String artist,
                     int loopMode, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.cover = cover;
        this.artist = artist;
        this.loopMode = loopMode;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * A playlist's file in the app's files (JSON): the playlist with its metadata and tracks, and
     * the time it was saved.
     */
    public static class PlaylistFile {
        public enum LoadState { PENDING, RUNNING, LOADED, FAILED, CANCELLED }

        /** When the file was saved, in milliseconds since the epoch; set by save() and load(). */
        public long timestamp;
        /** Set to CANCELLED from another thread to stop a load; load() then leaves it so. */
        public volatile LoadState loadState = LoadState.PENDING;
        /** The playlist to save, or the one load() read. */
        Playlist playlist;

        /** A file to load. */
        public PlaylistFile() {
        }

        /** A file that saves the given playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        /** Moves to the given state unless the load has been cancelled. */
        private void setLoadState(LoadState state) {
            if (!isCancelled()) {
                loadState = state;
            }
        }

        /**
         * Reads the app's file of that name. Throws FileNotFoundException when there is no such
         * file; content that can't be parsed ends in FAILED. Stops when loadState becomes
         * CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            setLoadState(LoadState.RUNNING);
            if (isCancelled()) {
                return;
            }
            final StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                final char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } catch (IOException e) {
                setLoadState(LoadState.FAILED);
                throw e;
            }
            try {
                final JSONObject json = new JSONObject(text.toString());
                final JSONArray array = json.getJSONArray("tracks");
                final List<Track> tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.optString("title", null),
                        json.optString("description", null), json.optString("cover", null),
                        json.optString("artist", null), json.getInt("loopMode"), tracks);
                setLoadState(LoadState.LOADED);
            } catch (JSONException e) {
                setLoadState(LoadState.FAILED);
            }
        }

        /**
         * Writes the playlist to the app's file of that name, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            timestamp = System.currentTimeMillis();
            final String text;
            try {
                final JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                // put() leaves out null values; load() reads a missing value back as null.
                text = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("cover", playlist.cover)
                        .put("artist", playlist.artist)
                        .put("loopMode", playlist.loopMode)
                        .put("tracks", tracks)
                        .toString();
            } catch (JSONException e) {
                // Only thrown for non-finite numbers, which a playlist does not hold.
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Builds a playlist's tracks from four parallel string arrays: one track per file, with the
     * title, description and type at the same index. Can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        public enum State { PENDING, RUNNING, EXPANDED, FAILED, CANCELLED }

        private final String id;
        private final String title;
        public String description;
        public String cover;
        public String artist;
        public int loopMode;
        public volatile State state = State.PENDING;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Moves to the given state unless the expander has been cancelled. */
        private void setState(State state) {
            if (!isCancelled()) {
                this.state = state;
            }
        }

        /**
         * Adds one track per file. Arrays of unequal length end in FAILED, since the files would
         * lack their titles, descriptions or types.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            setState(State.RUNNING);
            if (titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                setState(State.FAILED);
                return this;
            }
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            setState(State.EXPANDED);
            return this;
        }

        /** The expanded playlist with its metadata, or null unless expand() completed. */
        public Playlist build() {
            if (state != State.EXPANDED) {
                return null;
            }
            return new Playlist(id, title, description, cover, artist, loopMode, tracks);
        }
    }
}
