package com.solroRix.wandrabywg;

/**
 * Receives the stream status a track-info task found. onTrackData is called on the main thread with
 * the data, with TrackData.empty() when the source is a file (no stream status), or with null when
 * nothing could be read. onError is called first, on the worker thread, when a stream's status page
 * failed: url is the stream URL that was asked and errNum one of StreamInfoTask's ERROR_ codes.
 * Callers that do not keep failures leave onError as it is.
 */
abstract class MetadataCallback {

    abstract void onTrackData(TrackData trackData);

    void onError(String url, int errNum) {
    }
}
