package com.solroRix.wandrabywg;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, executed with the asset's AssetFileDescriptor, which it closes.
 */
final class AssetTrackInfoTask extends FileTagsTask<AssetFileDescriptor> {

    AssetTrackInfoTask(InfoCallback callback) {
        super(callback);
    }

    AssetTrackInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException {
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
        finally {
            asset.close();
        }
    }
}
