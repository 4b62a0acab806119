package com.selrilin.lagubtsoffline.rasendria;

/**
 * One entry of an AudioCacheMap: the name of its file in the cache directory, whether that file
 * was downloaded, and the state and progress of its download.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String fileName = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    /**
     * Returns an empty file name, not cached, READY and progress 0.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
