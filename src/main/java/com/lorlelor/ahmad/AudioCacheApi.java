package com.lorlelor.ahmad;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService gets through ServiceBinder: the audio cache's calls.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean requestDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean isCached(String fromUri);

    boolean isPending(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String getCachePath();

    void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status);

    void setItemSize(String fromUri, int size);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemPinned(String fromUri, boolean pinned);

    void selectCache(String fileName, boolean mergeCurrent);

    /**
     * The listener hears every status change after the service has handled it; null removes it.
     */
    void setStatusListener(StatusListener listener);
}
