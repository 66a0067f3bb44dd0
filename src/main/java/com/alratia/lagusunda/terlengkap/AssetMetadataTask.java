package com.alratia.lagusunda.terlengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled as an (uncompressed) asset. The descriptor is closed
 * when the task is done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // A missing descriptor yields empty metadata rather than null.
        if (params == null || params.length == 0 || params[0] == null) {
            return TrackMetadata.empty();
        }
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the asset's bytes inside the package, so the asset must be
            // stored uncompressed.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readRetriever(retriever);
        } catch (RuntimeException exc) {
            // Unreadable data gives empty metadata instead of an exception.
            return TrackMetadata.empty();
        } finally {
            // Each cleanup step has its own catch so a failed release still closes the descriptor.
            try {
                retriever.release();
            } catch (Exception exc) {
                // Nothing more to do
            }
            try {
                afd.close();
            } catch (IOException exc) {
                // Nothing more to do
            }
        }
    }
}
