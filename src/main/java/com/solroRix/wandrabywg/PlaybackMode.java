package com.solroRix.wandrabywg;

/**
 * How podcast tracks are played.
 */
public enum PlaybackMode {
    /** Played from the network while they download. */
    STREAM
}
