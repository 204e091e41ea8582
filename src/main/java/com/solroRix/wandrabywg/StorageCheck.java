package com.solroRix.wandrabywg;

import android.os.Environment;

/**
 * Questions about the external storage that holds the audio cache. No Context is needed, so they
 * can be asked from a worker thread.
 */
public final class StorageCheck {

    private StorageCheck() {
    }

    /**
     * True when cached files can be read.
     */
    public static boolean isAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when a download can be written to the cache.
     */
    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
