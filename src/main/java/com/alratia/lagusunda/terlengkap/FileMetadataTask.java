package com.alratia.lagusunda.terlengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of an audio file given by its path or its web URL.
 */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return TrackMetadata.empty();
        }
        // Trimmed so that a leading space does not hide the http scheme.
        String source = params[0].trim();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = source.toLowerCase(Locale.US);
            // Web URLs are set with an empty header map. Anything else is taken as a file path.
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return readRetriever(retriever);
        } catch (RuntimeException exc) {
            // setDataSource throws IllegalArgumentException for a source it cannot read.
            return TrackMetadata.empty();
        } finally {
            // The release failure is swallowed so it cannot replace the result already being
            // returned.
            try {
                retriever.release();
            } catch (Exception exc) {
                // Nothing more to do
            }
        }
    }
}
