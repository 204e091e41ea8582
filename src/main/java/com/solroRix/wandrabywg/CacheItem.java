package com.solroRix.wandrabywg;

/**
 * One record of the audio cache, keyed by the track url in AudioCacheMap. The map hands out copies,
 * so a CacheItem read from it does not change when the map does.
 */
public class CacheItem {

    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, PLAYING, STREAMING, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    // absolute path of the downloaded file, "" when there is none
    public String fileName = "";
    public State state = State.NONE;
    // true while the file at fileName holds the whole download
    public boolean downloaded;
    public int size;
    // saved play position of the url in milliseconds
    public int position;

    public CacheItem() {
    }

    CacheItem(CacheItem item) {
        fileName = item.fileName;
        state = item.state;
        downloaded = item.downloaded;
        size = item.size;
        position = item.position;
    }

    /**
     * A record that matches no url: no file, state NONE, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem(EMPTY);
    }
}
