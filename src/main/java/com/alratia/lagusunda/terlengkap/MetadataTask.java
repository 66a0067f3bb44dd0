package com.alratia.lagusunda.terlengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Background task that reads a track's metadata and hands it to its callback on the main
 * thread. A cancelled task reports nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    private final Callback callback;

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // Keeps a cancelled task from calling back even when a result was produced.
        if (!isCancelled() && callback != null) {
            callback.onMetadata(result);
        }
    }

    /**
     * Reads the title ("artist - title" when both are known) and the bitrate in kbit/s from a
     * retriever whose data source is set. Returns TrackMetadata.empty() when neither is known.
     */
    static TrackMetadata readRetriever(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        title = (title != null) ? title.trim() : "";
        artist = (artist != null) ? artist.trim() : "";
        // An artist alone is dropped. For example, artist "Queen" with no title gives an empty
        // title.
        if (title.length() > 0 && artist.length() > 0) {
            title = artist + " - " + title;
        }
        int kbps = 0;
        if (bitrate != null) {
            try {
                // The retriever's bitrate is in bit/s, so 128000 becomes 128 and 127999 becomes
                // 127. An unreadable value counts as unknown.
                kbps = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException exc) {
                kbps = 0;
            }
        }
        // kbps is 0 for an unknown bitrate and for any bitrate below 1000 bit/s. Only a title or a
        // positive kbps gives a non-empty result.
        if (title.length() == 0 && kbps <= 0) {
            return TrackMetadata.empty();
        }
        TrackMetadata result = new TrackMetadata(title);
        result.status = 0;
        result.bitrate = kbps;
        return result;
    }

    public interface Callback {
        void onMetadata(TrackMetadata result);
    }
}
