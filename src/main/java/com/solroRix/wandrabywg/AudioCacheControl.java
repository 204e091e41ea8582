/*
 * Lets screens query and change per-track cache records, start or cancel downloads, and switch
 * between or merge cache files.
 */
package com.solroRix.wandrabywg;

import android.app.PendingIntent;

/**
 * What the screens ask of the audio cache, keyed by track url. AudioCacheService implements it.
 */
public interface AudioCacheControl {

    /**
     * AudioCacheMap.setState calls this after it releases the map lock, so a listener may call
     * back into the map.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }

    void setItemSize(String key, int size);

    void setItemState(String key, CacheItem.State state);

    void setItemDownloaded(String key, boolean result);

    void setPosition(String key, int position);

    boolean enqueueDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    void loadAndMerge(String filename);

    void switchCurrent(String newCurrent);
}
