package com.solroRix.wandrabywg;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, executed with its URL.
 */
final class UrlTrackInfoTask extends FileTagsTask<String> {

    UrlTrackInfoTask(InfoCallback callback) {
        super(callback);
    }

    UrlTrackInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // A network source is only accepted with the headers form.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
