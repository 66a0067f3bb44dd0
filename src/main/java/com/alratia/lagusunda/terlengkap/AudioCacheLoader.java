/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent takes the file
 * name from the intent, load turns that file into a map, and the result goes back as a broadcast.
 * Any IOException or RuntimeException while loading is caught and sent as an ERROR broadcast
 * instead of ending the service.
 */
package com.alratia.lagusunda.terlengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file EXTRA_FILENAME into a new AudioCacheMap (see AudioCacheMap.readFrom) and
 * broadcasts LOADED with EXTRA_AUDIO_CACHE and EXTRA_FILENAME, or ERROR with EXTRA_FILENAME.
 * A file that was never written loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.alratia.lagusunda.terlengkap.";

    public static final String BROADCAST_LOADED = PREFIX + "AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = PREFIX + "AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE = PREFIX + "extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if(intent == null)
            return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;
        // A null or empty name skips loading and leads to ERROR, but the name is still put back in
        // the broadcast as it was, even when null.
        if((fileName != null) && (fileName.length() > 0)) {
            try {
                cache = load(fileName);
            } catch(IOException | RuntimeException e) {
                cache = null;
            }
        }
        Intent result;
        if(cache != null) {
            result = new Intent(BROADCAST_LOADED);
            result.putExtra(EXTRA_AUDIO_CACHE, cache);
        } else {
            result = new Intent(BROADCAST_ERROR);
        }
        // This category means a receiver's intent filter must list CATEGORY_DEFAULT to match the
        // broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(result);
    }

    private AudioCacheMap load(String fileName) throws IOException {
        InputStream in;
        try {
            in = openFileInput(fileName);
        } catch(FileNotFoundException e) {
            // not saved yet
            return new AudioCacheMap();
        }
        // readFrom consumes the whole stream, and the finally block closes it even when parsing
        // throws.
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }
}
