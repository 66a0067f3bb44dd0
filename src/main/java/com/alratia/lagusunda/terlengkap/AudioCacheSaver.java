/*
 * Runs on the IntentService worker thread. It takes the parcelled map and the file name from the
 * intent, writes them through save, and reports the result by broadcast. A missing name or cache,
 * or any IOException or RuntimeException during the write, is sent as ERROR.
 */
package com.alratia.lagusunda.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap in EXTRA_AUDIO_CACHE to the app file EXTRA_FILENAME (JSON, see
 * AudioCacheMap.writeTo), then broadcasts SAVED or ERROR with EXTRA_FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.alratia.lagusunda.terlengkap.";

    public static final String BROADCAST_SAVED = PREFIX + "AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "AudioCacheSaver.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE = PREFIX + "extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        // The extras hold an app class, so the app's class loader is set before getParcelableExtra
        // has to find AudioCacheMap.CREATOR.
        intent.setExtrasClassLoader(getClassLoader());
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        boolean saved = false;
        // If either value is missing, no write is tried and ERROR is broadcast.
        if((fileName != null) && (fileName.length() > 0) && (cache != null)) {
            try {
                save(cache, fileName);
                saved = true;
            } catch(IOException | RuntimeException e) {
                saved = false;
            }
        }
        Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        // A receiver's intent filter must list CATEGORY_DEFAULT to match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(result);
    }

    // writes a temp file first, so a failed save keeps the previous file intact
    private void save(AudioCacheMap cache, String fileName) throws IOException {
        String tempName = fileName + ".tmp";
        // MODE_PRIVATE truncates any temp file left behind by an earlier failed save.
        OutputStream out = openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            cache.writeTo(out);
        } finally {
            out.close();
        }
        File temp = getFileStreamPath(tempName);
        // The old file is replaced only after the new one is fully written and closed. If the
        // rename fails, the temp file is deleted and the thrown IOException becomes an ERROR
        // broadcast.
        if(!temp.renameTo(getFileStreamPath(fileName))) {
            temp.delete();
            throw new IOException("Cannot rename " + tempName + " to " + fileName);
        }
    }
}
