/*
 * Fetches a Shoutcast station's status page on a worker thread and turns its comma-separated
 * values into a TrackMetadata, which MetadataTask passes to the callback on the main thread.
 * doInBackground builds the status URL from the stream URL and reads a bounded body, and parse
 * splits the text into seven fields.
 */
package com.alratia.lagusunda.terlengkap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast (v1) station's status page "/7.html" on the host and port of the stream.
 * Any failure gives TrackMetadata.empty().
 */
public class OnlineMetadataTask extends MetadataTask<String> {
    /**
     * Used as both the connect and the read timeout.
     */
    private static final int TIMEOUT_MILLISECS = 10000;
    // A status page is one short line; anything longer is not read further.
    private static final int MAX_BODY_LENGTH = 65536;

    public OnlineMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return TrackMetadata.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0].trim());
            int port = streamUrl.getPort();
            if (port == -1) {
                // 80 for http
                port = streamUrl.getDefaultPort();
            }
            // The stream's own path and query are dropped.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), port, "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestMethod("GET");
            // Shoutcast serves the page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // Any status other than 200 gives an empty result.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                // Lines are joined with no separator, and the loop stops on cancel or once the
                // limit is reached, so the body can pass the limit by one line.
                while (!isCancelled() && body.length() < MAX_BODY_LENGTH
                        && (line = reader.readLine()) != null) {
                    body.append(line);
                }
            } finally {
                reader.close();
            }
            return parse(body.toString());
        } catch (IOException | RuntimeException exc) {
            return TrackMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses the page: tags are removed, and what is left is
     * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
     * The song title may hold commas. Anything else gives TrackMetadata.empty().
     */
    static TrackMetadata parse(String html) {
        if (html == null) {
            return TrackMetadata.empty();
        }
        // Example: "<body>5,1,10,100,4,128,Artist - Song, Live</body>" gives the numbers
        // 5,1,10,100,4,128 and the title "Artist - Song, Live", because the split limit of 7 keeps
        // later commas in the title.
        String text = html.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            TrackMetadata result = new TrackMetadata(fields[6].trim());
            // Numbers are used as they appear, and one bad number empties the whole result.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException exc) {
            return TrackMetadata.empty();
        }
    }
}
