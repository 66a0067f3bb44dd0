/*
 * Handles one request at a time on the IntentService worker thread: reads the item, asset folder
 * and sound type from the extras, fills media-store values, copies the track bytes through
 * copyTrack, then makes the new media-store entry the default sound of that type. On API 29 and
 * later the media-store row is created first and the track is written into the stream it opens; on
 * older versions the track is written to a file in the public folder and then registered by its
 * path. Any IOException or RuntimeException becomes an error broadcast with a message.
 */
package com.alratia.lagusunda.terlengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track to the public ringtone, notification or alarm folder, registers it with the
 * media store and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Request extras: a Parcelable AudioItem, an optional folder that prefixes asset names, and a
     * RingtoneManager TYPE_* value.
     */
    public static final String EXTRA_AUDIO_ITEM     = "com.alratia.lagusunda.terlengkap.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER   = "com.alratia.lagusunda.terlengkap.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE  = "com.alratia.lagusunda.terlengkap.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Result extras: the set broadcast carries the type and this URI string, the error broadcast
     * carries the message.
     */
    public static final String EXTRA_RINGTONE_URI   = "com.alratia.lagusunda.terlengkap.SetRingtoneService.RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE  = "com.alratia.lagusunda.terlengkap.extra.ERROR_MESSAGE";

    public static final String BROADCAST_RINGTONE_SET = "com.alratia.lagusunda.terlengkap.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR        = "com.alratia.lagusunda.terlengkap.SetRingtoneService.ERROR";

    /**
     * Used for both the connect and the read timeout, so a stalled download fails after 15 seconds
     * with no data arriving.
     */
    private static final int TIMEOUT_MILLISECS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The type is not checked: any other value is stored in the Ringtones folder with all
        // three flags false and is still passed to RingtoneManager.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.fileName == null || item.fileName.trim().length() == 0) {
            broadcastError("No audio item");
            return;
        }
        try {
            String fileName = getTargetName(item);
            if (fileName.length() == 0) {
                throw new IOException("No file name: " + item.fileName);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
            // For the three known types exactly one of these flags is true, which places the sound
            // in that category of the media store.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the media store makes the file in the public folder and the
                // track is written into it; a row whose copy failed is removed again.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryType(type));
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Unable to add " + fileName + " to the media store");
                }
                // copied turns true only after copyTrack returns, so any exception from opening or
                // writing the stream deletes the half-made row and then still reaches the outer
                // catch.
                boolean copied = false;
                try {
                    copyTrack(item, folder, resolver.openOutputStream(uri));
                    copied = true;
                } finally {
                    if (!copied) {
                        resolver.delete(uri, null, null);
                    }
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
                // mkdirs is tried only when the folder is missing; its false result on failure is
                // turned into an error.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to create " + dir);
                }
                File file = new File(dir, fileName);
                copyTrack(item, folder, new FileOutputStream(file));

                // Register the file with the media store
                String path = file.getAbsolutePath();
                // The content URI is chosen from the path, so the row is added to the volume that
                // holds the file.
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = resolver.insert(contentUri, values);
                if (uri == null) {
                    throw new IOException("Unable to add " + path + " to the media store");
                }
            }

            // Needs the WRITE_SETTINGS permission; a SecurityException ends up below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent result = new Intent();
            result.setAction(BROADCAST_RINGTONE_SET);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            sendBroadcast(result);
        } catch (IOException | RuntimeException exc) {
            String message = exc.getMessage();
            // Some exceptions have no message; their toString, which names the class, is sent
            // instead.
            broadcastError(message != null ? message : exc.toString());
        }
    }

    private void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * The same folder name serves as RELATIVE_PATH on API 29 and later and as the public directory
     * before that.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    // The last part of the track's path or URL (without a query)
    private static String getTargetName(AudioItem item) {
        String name;
        if (item.isUrl()) {
            name = Uri.parse(item.fileName.trim()).getLastPathSegment();
        } else {
            name = new File(item.fileName.trim()).getName();
        }
        // getLastPathSegment returns null when the URL has no path; the caller treats the
        // resulting empty name as an error.
        return (name != null) ? name.trim() : "";
    }

    private static String getMimeType(String fileName) {
        // lastIndexOf picks the final dot, so a.b.mp3 gives mp3; a trailing dot gives an empty
        // extension, which finds no type.
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }
        return "audio/*";
    }

    // Copies the asset, web file or local file of the item to the given stream, and closes it.
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        // Trimmed the same way as in getTargetName, so the bytes copied match the name chosen for
        // them.
        String source = item.fileName.trim();
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            if (item.isUrl()) {
                connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                // getResponseCode sends the request; any code other than 200, even another 2xx, is
                // treated as failure.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + source);
                }
                in = connection.getInputStream();
            } else if (item.isAsset()) {
                // Asset names are relative to the playlist folder when one is set
                String assetName = (folder != null && folder.length() > 0)
                    ? folder + "/" + source : source;
                in = getAssets().open(assetName);
            } else {
                in = new FileInputStream(source);
            }
            // Copies in 8 KB chunks until read returns -1 at end of stream; an empty source yields
            // an empty target.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // A failure closing the input is ignored, as the copy has either finished or already
            // failed with its own exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException exc) {
                    // Nothing more to do
                }
            }
            // The output is closed even on failure, so the stream passed in belongs to this
            // method; an exception from this close replaces any earlier one.
            out.close();
            // Only URL sources open a connection, so only they are disconnected.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
