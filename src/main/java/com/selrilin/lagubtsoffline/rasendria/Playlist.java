/*
 * Holds one playlist's id, title, optional metadata and ordered tracks, along with two tasks that
 * produce it. Both tasks share the Task state, a volatile field that moves from PENDING to RUNNING
 * and then to FINISHED, FAILED or CANCELLED. PlaylistLoader turns a JSON file in the app's private
 * files into a new Playlist and writes its own playlist back in the same shape. PlaylistExpander
 * fills a Playlist from parallel track arrays and copies the metadata in at build.
 */
package com.selrilin.lagubtsoffline.rasendria;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and metadata, and its tracks. PlaylistLoader reads and writes it as a
 * JSON file in the app's files; PlaylistExpander builds one from the track arrays.
 */
public class Playlist {

    final String id;
    final String title;
    String subtitle;
    String icon;
    String description;
    String extras;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The state of a load, save or expansion: PENDING until it starts, RUNNING, then FINISHED,
     * FAILED or CANCELLED. It may be set to CANCELLED from another thread.
     */
    abstract static class Task {

        /**
         * Volatile, so that a CANCELLED set by another thread is seen at the worker's next
         * isCancelled check without locking.
         */
        volatile PlaylistLoader.LoadState loadState = PlaylistLoader.LoadState.PENDING;

        boolean isPending() {
            return loadState == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning() {
            return loadState == PlaylistLoader.LoadState.RUNNING;
        }

        boolean isCancelled() {
            return loadState == PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isFailed() {
            return loadState == PlaylistLoader.LoadState.FAILED;
        }
    }

    public static class PlaylistLoader extends Task {

        enum LoadState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * When the file was saved.
         */
        long timestampMillis;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * The context is not used. Returns the playlist given to the constructor or the one from
         * the last finished load, and null before either.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Reads the playlist file; a missing file throws FileNotFoundException. A load that finds
         * itself cancelled stops.
         */
        void load(Context context, String filename) throws IOException {
            // A loader that is already cancelled returns without touching the file, so its state
            // stays CANCELLED and no playlist is set.
            if (isCancelled()) return;
            loadState = LoadState.RUNNING;
            try {
                File file = context.getFileStreamPath(filename);
                // A missing file has length 0 here. The FileInputStream below then throws
                // FileNotFoundException, which the IOException handler marks FAILED before
                // rethrowing it.
                byte[] data = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(data);
                }
                // A cancel that arrives during the read is honoured here, before parsing, and the
                // state stays CANCELLED.
                if (isCancelled()) return;
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // The id and title are required, since getString throws JSONException when either
                // is absent; the four metadata fields fall back to null through optString.
                Playlist read = new Playlist(json.getString("id"), json.getString("title"));
                read.subtitle = json.optString("subtitle", null);
                read.icon = json.optString("icon", null);
                read.description = json.optString("description", null);
                read.extras = json.optString("extras", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.getString("path"), track.getString("title"),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                timestampMillis = json.getLong("timestampMillis");
                // The field is replaced only after every value has parsed, so a failed load leaves
                // the earlier playlist in place.
                playlist = read;
                loadState = LoadState.FINISHED;
            } catch (IOException e) {
                loadState = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                // JSON errors are rethrown as an IOException that names the file, so callers
                // handle one exception type.
                loadState = LoadState.FAILED;
                throw new IOException(filename + " is not a playlist", e);
            }
        }

        /**
         * Writes the playlist to the file, with the time of saving.
         */
        void save(Context context, String filename) throws IOException {
            // Needs a playlist, either from the constructor or from a finished load. Save does not
            // check for cancellation. It stamps the time before writing, so the field and the file
            // hold the same value.
            loadState = LoadState.RUNNING;
            timestampMillis = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                // JSONObject.put drops a key whose value is null, so a null subtitle is left out
                // of the file, and load reads it back as null through optString.
                JSONObject json = new JSONObject().put("timestampMillis", timestampMillis)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("subtitle", playlist.subtitle).put("icon", playlist.icon)
                        .put("description", playlist.description).put("extras", playlist.extras)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                loadState = LoadState.FINISHED;
            } catch (IOException e) {
                loadState = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                loadState = LoadState.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist of the given id and title, with the metadata set on it and a track for
     * each entry of the track arrays. A cancelled expander stops adding tracks and builds nothing.
     */
    public static class PlaylistExpander extends Task {

        String subtitle;
        String icon;
        String description;
        String extras;
        private final Playlist playlist;

        PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * The four arrays are parallel: entry i of each makes track i, and every array must be at
         * least as long as files. Returns this so that calls can chain before build.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) return this;
            loadState = PlaylistLoader.LoadState.RUNNING;
            // Cancellation is checked before each track. A cancel after two of five tracks leaves
            // two tracks added, and build then returns null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build() {
            // A cancelled expander yields null and never copies its metadata. Otherwise the
            // metadata fields as set at this moment are copied in, and every call returns the same
            // Playlist.
            if (isCancelled()) return null;
            playlist.subtitle = subtitle;
            playlist.icon = icon;
            playlist.description = description;
            playlist.extras = extras;
            loadState = PlaylistLoader.LoadState.FINISHED;
            return playlist;
        }

        void cancel() {
            loadState = PlaylistLoader.LoadState.CANCELLED;
        }
    }
}
