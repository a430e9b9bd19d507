package com.lorlelor.ahmad;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items by URI. A setter on a URI the map does not hold creates its item. Past
 * its capacity the map drops its least recently used item and deletes that item's file.
 */
public class AudioCacheMap {

    /**
     * Told whether the file of an item dropped past the capacity was deleted.
     */
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /** A map that holds nothing, for "no map yet". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order: every get or put makes an item the most recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(CacheItem item) {
        if (item.fileName.length() <= 0) {
            return;
        }
        String path = getCachePath() + File.separator + item.fileName;
        File file = new File(path);
        boolean success = file.delete() || !file.exists();
        if (deleteListener != null) {
            deleteListener.onDeleteResult(item.fromUri, path, success);
        }
    }

    /**
     * The item of fromUri, created when the map has none.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri, "", 0, CacheItem.Status.READY, false);
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * The cache folder: "audio_cache" in the temporary folder, which Android sets to the app's
     * cache folder.
     */
    public String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A new file name for fromUri: random, with the extension of the URI when it has a short one.
     */
    public String createFileName(String fromUri) {
        String name = UUID.randomUUID().toString();
        int dot = fromUri.lastIndexOf('.');
        if (dot > fromUri.lastIndexOf('/') && fromUri.length() - dot <= 5) {
            name += fromUri.substring(dot);
        }
        return name;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    /**
     * The item of fromUri, or CacheItem.empty() when the map has none.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.fileName : "";
    }

    /**
     * The cache folder plus the stored file name, or "" when fromUri has no file name.
     */
    public synchronized String getFilePath(String fromUri) {
        String fileName = getFileName(fromUri);
        return fileName.length() > 0 ? getCachePath() + File.separator + fileName : "";
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        item(fromUri).fileName = fileName;
    }

    public synchronized void setSize(String fromUri, int size) {
        item(fromUri).size = size;
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        item(fromUri).cached = cached;
    }

    /**
     * Sets the status and tells statusListener.
     */
    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setSizeAndStatus(String fromUri, int size, CacheItem.Status status) {
        item(fromUri).size = size;
        setStatus(fromUri, status);
    }

    /**
     * Copies the items of other into this map; an item of other replaces this map's item of the
     * same URI.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> copies = other.copyItems();
        synchronized (this) {
            for (CacheItem item : copies) {
                items.put(item.fromUri, item);
            }
        }
    }

    /**
     * Copies of the items, least recently used first.
     */
    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<CacheItem>(items.size());
        for (CacheItem item : items.values()) {
            copies.add(new CacheItem(item.fromUri, item.fileName, item.size, item.status, item.cached));
        }
        return copies;
    }

    /**
     * Writes the map to the app's file fileName, in the form that readFrom reads.
     */
    public void writeTo(Context context, String fileName) throws IOException {
        List<CacheItem> copies = copyItems();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(capacity);
            out.writeInt(copies.size());
            for (CacheItem item : copies) {
                out.writeUTF(item.fromUri);
                out.writeUTF(item.fileName);
                out.writeInt(item.size);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
            }
        }
    }

    /**
     * Reads a map written by writeTo from the app's file fileName, in its order of use. Throws
     * FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap readFrom(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF(), in.readUTF(), in.readInt(),
                        CacheItem.Status.valueOf(in.readUTF()), in.readBoolean());
                map.items.put(item.fromUri, item);
            }
            return map;
        }
    }
}
