package com.selrilin.lagubtsoffline.rasendria;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: source URI to CacheItem, in the order of their last use, with at most size
 * entries. Past that the least recently used entry is dropped, and its file, if it was
 * downloaded, is deleted and reported to the deleteListener. The map reads and writes itself for
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onFileDeleted(String sourceUri, String filePath, boolean success);
    }

    /**
     * Stands for "no map"; AudioCacheService replaces it with a map of its own.
     */
    static final AudioCacheMap UNSPECIFIED = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    StatusListener statusListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int size, DeleteListener listener) {
        deleteListener = listener;
        // Access order (the last argument true) means get and put move an entry to the end, so the
        // eldest is the least recently used. getItem reorders; containsKey does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after every put and removes at most one entry per insertion. With size
                // 0, as in UNSPECIFIED, each put removes the entry it added.
                if (size() <= size) return false;
                // Only a downloaded entry has a file to delete. The entry is dropped even when the
                // delete fails.
                if (eldest.getValue().cached) {
                    String path = new File(getDirectory(), eldest.getValue().fileName).getPath();
                    boolean success = new File(path).delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Stores an empty entry on first use, so the setters need no existing entry. Callers hold the
     * lock.
     */
    private CacheItem itemFor(String sourceUri) {
        CacheItem item = items.get(sourceUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(sourceUri, item);
        }
        return item;
    }

    /**
     * Takes in every entry of the other map; an entry under the same URI is replaced.
     */
    synchronized void add(AudioCacheMap other) {
        synchronized (other) {
            // putAll inserts one entry at a time, so entries past size evict the eldest and delete
            // its file.
            items.putAll(other.items);
        }
    }

    synchronized boolean containsKey(String sourceUri) {
        return items.containsKey(sourceUri);
    }

    synchronized CacheItem getItem(String sourceUri) {
        // An unknown URI gets a new empty item that is not stored.
        CacheItem item = items.get(sourceUri);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String sourceUri) {
        return getItem(sourceUri).status;
    }

    String getFileName(String sourceUri) {
        return getItem(sourceUri).fileName;
    }

    boolean isDownloaded(String sourceUri) {
        return getItem(sourceUri).cached;
    }

    /**
     * The folder for the audio files: one under the shared music folder, so no Context is needed.
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Rasendria").getPath();
    }

    /**
     * The entry's file in the cache directory, or "" while it has no file name.
     */
    String getPath(String sourceUri) {
        String fileName = getFileName(sourceUri);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * A file name for the URI, taken from its last path segment, that no entry and no file in the
     * cache directory uses yet.
     */
    synchronized String createFileName(String sourceUri) {
        // For .../songs/track.mp3 this tries track.mp3, then track-1.mp3, track-2.mp3 and so on. A
        // name like .ogg keeps its dot in the base and becomes .ogg-1.
        String name = Uri.parse(sourceUri).getLastPathSegment();
        if (name == null || name.length() <= 0) name = "audio";
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;
        for (int n = 1; isUsed(fileName); n++) {
            fileName = base + "-" + n + extension;
        }
        return fileName;
    }

    private boolean isUsed(String fileName) {
        // A file in the directory with no entry still blocks the name.
        if (new File(getDirectory(), fileName).exists()) return true;
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) return true;
        }
        return false;
    }

    synchronized void setFileName(String sourceUri, String fileName) {
        itemFor(sourceUri).fileName = fileName;
    }

    synchronized void setCached(String sourceUri, boolean cached) {
        itemFor(sourceUri).cached = cached;
    }

    synchronized void setProgress(String sourceUri, int progress) {
        itemFor(sourceUri).progress = progress;
    }

    void setStatus(String sourceUri, int progress, CacheItem.Status status) {
        setProgress(sourceUri, progress);
        setStatus(sourceUri, status);
    }

    /**
     * Each change is told to the statusListener.
     */
    void setStatus(String sourceUri, CacheItem.Status status) {
        synchronized (this) {
            itemFor(sourceUri).status = status;
        }
        // The listener is called after the lock is released.
        if (statusListener != null) {
            statusListener.onStatusChanged(sourceUri, status);
        }
    }

    /**
     * Adds the entries of a file written by write(), least recently used first.
     */
    synchronized void read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // A truncated file throws EOFException, and the entries read before it stay in the
            // map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = CacheItem.empty();
                String sourceUri = in.readUTF();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                // A URI already present is replaced. Entries past size evict the eldest.
                items.put(sourceUri, item);
            }
        }
    }

    synchronized void write(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Entries are written least recently used first, so read() restores the same order.
            // writeUTF takes at most 65535 encoded bytes per string.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().fileName);
                out.writeBoolean(entry.getValue().cached);
                out.writeUTF(entry.getValue().status.name());
                out.writeInt(entry.getValue().progress);
            }
        }
    }
}
