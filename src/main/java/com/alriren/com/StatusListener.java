package com.alriren.com;

public interface StatusListener {
    /**
     * Called with the item's uri and the status just set on it, once for each status set.
     */
    void onStatusChanged(String uri, CacheItem.Status status);
}
