package com.solroRix.wandrabywg;

/**
 * The status of a stream server: the seven values of a Shoutcast status line. online is non-zero
 * when the server has a source streaming to it. empty() is the one instance that stands for "no
 * stream status" and is compared by reference.
 */
final class TrackData {
    private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackData(int currentListeners, int online, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static TrackData empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server sent no title.
     */
    String getSongTitle() {
        return songTitle;
    }
}
