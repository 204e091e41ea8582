package com.solroRix.wandrabywg;

/**
 * Receives the tags of a file, on the main thread. The TrackInfo is null when the file could not be
 * read.
 */
interface InfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
