package com.alriren.com;

/**
 * One URI's entry in an audio cache map: the path of its file, whether the file is cached, the
 * download progress and the status.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean cached;
    public int progress;
    public Status status = Status.READY;

    /**
     * The item handed out for a URI that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
