package com.alriren.com;

import android.app.PendingIntent;

/**
 * What bound clients call on AudioCacheService.
 */
public interface AudioCacheApi {
    boolean requestDownload(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCache(String fromUri);

    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    void setItemFlag(String fromUri, boolean flag);

    void setItemProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemProgressAndStatus(String fromUri, int progress, CacheItem.Status status);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);
}
