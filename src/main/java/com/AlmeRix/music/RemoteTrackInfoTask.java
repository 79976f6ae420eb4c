/*
 * Reads a remote track's tags on the AsyncTask worker thread by pointing a MediaMetadataRetriever
 * at the first URI. It returns null when the retriever throws, and releases it in every case.
 * readTags can fill a TrackMetadata from any retriever that already has a data source.
 */
package com.AlmeRix.music;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's tags.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is read; the empty header map sends the request with no extra HTTP
            // headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Null tells the listener the read failed.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing was held
            }
        }
    }

    /**
     * extractMetadata returns null for an absent tag, so those fields stay null.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }
}
