/*
 * Downloads one request at a time on the IntentService worker thread and reports each result as a
 * broadcast carrying EXTRA_FROM_URI. onStartCommand runs on the main thread and puts a cancelled
 * URI into the shared cancelled set at once. onHandleIntent and download check that set before the
 * request starts, before streaming, after each buffer read and after the copy, so a cancel can
 * stop a download partway through. A download request normally ends with BROADCAST_DOWNLOADED,
 * BROADCAST_CANCELLED or BROADCAST_ERROR, and BROADCAST_DOWNLOADING is sent just before the body
 * is read.
 */
package com.alratia.lagusunda.terlengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one request at a time. The body goes to a temp
 * file beside the target, which is renamed to the target when complete, so a failed or
 * cancelled download never leaves a partial file at EXTRA_TO_PATH.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.alratia.lagusunda.terlengkap.";

    /**
     * Action of a cancel request, whose EXTRA_FROM_URI names the download to stop; an intent with
     * any other action is treated as a download request.
     */
    public static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /**
     * Broadcast actions; each also carries CATEGORY_DEFAULT and EXTRA_FROM_URI, and all except
     * CANCELLED carry EXTRA_TO_PATH.
     */
    public static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";

    /**
     * FROM_URI and TO_PATH are required for a download; ACCEPT_HEADER sets the Accept request
     * header; AUTOPLAY is only passed back on BROADCAST_DOWNLOADED; OVERWRITE forces a new
     * download when the target exists; UNACCEPTABLE_MIME_TYPES lists base content types that fail
     * the download; ERROR_MESSAGE travels on BROADCAST_ERROR.
     */
    public static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    public static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * One limit for connecting and one for each read; a stalled server ends in a
     * SocketTimeoutException, which is reported as an error.
     */
    static final int CONNECT_TIMEOUT_MS = 15000;
    static final int READ_TIMEOUT_MS = 30000;

    // URIs cancelled by ACTION_CANCEL; filled on the main thread, read by the worker
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        // The name is given to the worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must reach a running download at once, not wait behind it in the queue.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel without a URI is still queued but marks nothing.
            if(fromUri != null)
                cancelled.add(fromUri);
        }
        // the cancel intent is still queued, so every start id is consumed
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one intent at a time in arrival order.
        if(intent == null)
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if(ACTION_CANCEL.equals(intent.getAction())) {
            // Downloads queued before this cancel have seen it; later ones must not.
            if(fromUri != null)
                cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        // A missing or empty source or target is reported as an error, with whatever values were
        // given.
        if((fromUri == null) || (fromUri.length() == 0) || (toPath == null) || (toPath.length() == 0)) {
            broadcastError(fromUri, toPath, "Missing download source or target");
            return;
        }
        // A cancel recorded for this URI stops the request before any network work, and remove
        // consumes it so a later request for the same URI runs normally.
        if(cancelled.remove(fromUri)) {
            broadcastCancelled(fromUri);
            return;
        }

        File target = new File(toPath);
        // An existing target counts as already downloaded unless EXTRA_OVERWRITE is set, and no
        // request is made.
        if(target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }

        // Example: the target /cache/song.mp3 is written to /cache/song.mp3.part first.
        File temp = new File(target.getAbsolutePath() + ".part");
        try {
            boolean done = download(fromUri, toPath, temp,
              intent.getStringExtra(EXTRA_ACCEPT_HEADER),
              intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES));
            // false means cancelled; the partial temp file is removed.
            if(!done) {
                temp.delete();
                broadcastCancelled(fromUri);
                return;
            }
            // The old target is deleted only after the new body is complete, so a failed download
            // keeps the older file in place.
            if(target.exists() && !target.delete())
                throw new IOException("Cannot replace " + toPath);
            if(!temp.renameTo(target))
                throw new IOException("Cannot rename " + temp + " to " + toPath);
            broadcastDownloaded(fromUri, toPath, autoplay);
        } catch(IOException | RuntimeException e) {
            // Every failure, including a bad URL or an HTTP error status, removes the temp file.
            temp.delete();
            String message = e.getMessage();
            // With no message the exception class is used, e.g. "Download of X failed:
            // SocketTimeoutException".
            if((message == null) || (message.length() == 0))
                message = e.getClass().getSimpleName();
            broadcastError(fromUri, toPath, "Download of " + fromUri + " failed: " + message);
        }
    }

    /** Copies the body into temp; false when cancelled. Throws on any failure. */
    private boolean download(String fromUri, String toPath, File temp, String accept,
                             ArrayList<String> unacceptable) throws IOException {
        // open throws on an error status before anything is written.
        URLConnection conn = open(fromUri, accept);
        try {
            String type = conn.getContentType();
            // Example: "Audio/MPEG; charset=x" gives the base type audio/mpeg, which is compared
            // case-insensitively with each listed type.
            String baseType = (type != null)
              ? type.split(";", 2)[0].trim().toLowerCase(Locale.US) : "";
            // With no Content-Type header the check is skipped.
            if((unacceptable != null) && (baseType.length() > 0)) {
                for(String bad : unacceptable) {
                    if((bad != null) && baseType.equals(bad.trim().toLowerCase(Locale.US)))
                        throw new IOException("Unacceptable content type " + baseType);
                }
            }
            // -1 when the server sends no length, which turns off the size check below.
            long expected = conn.getContentLength();

            File dir = temp.getParentFile();
            // The mkdirs result is ignored; a failure shows up when the temp file is opened.
            if(dir != null)
                dir.mkdirs();
            // Last cancel check before the DOWNLOADING broadcast, so a request cancelled by now
            // never announces itself as downloading.
            if(cancelled.remove(fromUri))
                return false;
            broadcastDownloading(fromUri, toPath);

            long total = 0;
            InputStream in = conn.getInputStream();
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while((n = in.read(buffer)) != -1) {
                        // Checked after each read, so a cancel stops the copy within one 16 KiB
                        // buffer; the finally blocks still close both streams and the connection.
                        if(cancelled.remove(fromUri))
                            return false;
                        out.write(buffer, 0, n);
                        total += n;
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // A cancel that arrives after the last read still counts as a cancel.
            if(cancelled.remove(fromUri))
                return false;
            // Example: an expected 1000 bytes with 800 received fails as "Incomplete download (800
            // of 1000 bytes)".
            if((expected >= 0) && (total != expected))
                throw new IOException("Incomplete download (" + total + " of " + expected + " bytes)");
            return true;
        } finally {
            // Disconnects on every outcome: success, cancel or exception.
            if(conn instanceof HttpURLConnection)
                ((HttpURLConnection)conn).disconnect();
        }
    }

    /** Opens the URL; fails on an HTTP status of 400 or more. */
    private static URLConnection open(String fromUri, String accept) throws IOException {
        // A URL that is not HTTP connects without any status check.
        URLConnection conn = new URL(fromUri).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        if((accept != null) && (accept.length() > 0))
            conn.setRequestProperty("Accept", accept);
        if(conn instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection)conn;
            // getResponseCode sends the request; -1 means the response was not valid HTTP.
            int code = http.getResponseCode();
            // Example: a 404 response throws "HTTP 404 Not Found".
            if(code >= 400 || code < 0) {
                String reason = http.getResponseMessage();
                http.disconnect();
                throw new IOException("HTTP " + code + ((reason != null) ? " " + reason : ""));
            }
        }
        return conn;
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = broadcast(BROADCAST_DOWNLOADING, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = broadcast(BROADCAST_DOWNLOADED, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {
        sendBroadcast(broadcast(BROADCAST_CANCELLED, fromUri));
    }

    private void broadcastError(String fromUri, String toPath, String message) {
        Intent intent = broadcast(BROADCAST_ERROR, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private Intent broadcast(String action, String fromUri) {
        // Shared base of every broadcast, so each one names its download by the source URI.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        return intent;
    }
}
