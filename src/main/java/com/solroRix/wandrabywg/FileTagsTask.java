package com.solroRix.wandrabywg;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a file's artist, album and year tags with MediaMetadataRetriever. The result goes to an
 * InfoCallback as a TrackInfo, or to a MetadataCallback as TrackData.empty() (a file has no stream
 * status); either gets null when the file could not be read.
 */
abstract class FileTagsTask<Params> extends TrackInfoTask<Params, TrackInfo> {
    private final InfoCallback infoCallback;
    private final MetadataCallback metadataCallback;

    FileTagsTask(InfoCallback infoCallback) {
        this.infoCallback = infoCallback;
        this.metadataCallback = null;
    }

    FileTagsTask(MetadataCallback metadataCallback) {
        this.infoCallback = null;
        this.metadataCallback = metadataCallback;
    }

    /**
     * Points the retriever at the source; throws when the source cannot be read.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    @Override
    protected TrackInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (infoCallback != null) {
            infoCallback.onTrackInfo(trackInfo);
        }
        else {
            metadataCallback.onTrackData(trackInfo != null ? TrackData.empty() : null);
        }
    }
}
