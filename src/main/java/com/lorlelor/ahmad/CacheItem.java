package com.lorlelor.ahmad;

/**
 * One entry of the audio cache: the URI it was downloaded from, the name of its file in the cache
 * folder, its size, its download status and whether it is cached.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String fromUri;
    public String fileName;
    public int size;
    public Status status;
    public boolean cached;

    CacheItem(String fromUri, String fileName, int size, Status status, boolean cached) {
        this.fromUri = fromUri;
        this.fileName = fileName;
        this.size = size;
        this.status = status;
        this.cached = cached;
    }

    /**
     * An item for no URI: no file, size 0, READY, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem("", "", 0, Status.READY, false);
    }
}
