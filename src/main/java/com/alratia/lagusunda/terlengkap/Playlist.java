/*
 * Holds an ordered list of AudioItems, the index of the current one and an optional permutation
 * that gives a shuffled play order. previous and next walk playOrder(), which is the saved
 * permutation only in SHUFFLE mode and only while it still fits the list; otherwise it is list
 * order. PlaylistBuilder turns parallel string arrays into a new playlist and can be cancelled
 * from another thread while build runs. PlaylistFile writes the toJson output with a timestamp,
 * and loads it back into its json field, which the Playlist(PlaylistFile, Context) constructor
 * reads.
 */
package com.alratia.lagusunda.terlengkap;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with a current track, a shuffled play order and repeat rules.
 * Built from resource arrays by PlaylistBuilder and saved/loaded as JSON by PlaylistFile.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Also gives the asset folder, which is the part before the first '/'.
     */
    public String id;
    public String title;
    public String ownerClassName;
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistBuilder.BuilderSource source;
    public ArrayList<AudioItem> items = new ArrayList<>();
    // Item indexes in shuffled play order; the identity unless shuffled.
    public ArrayList<Integer> order = new ArrayList<>();
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    // The arrays the list was built from.
    public String[] fileRes = new String[0];
    public String[] titleRes = new String[0];
    public String[] descriptionRes = new String[0];
    public String[] typeRes = new String[0];

    /**
     * -1 means no current track; items can change after it is set, so readers go through
     * getCurrentIndex, which checks it again.
     */
    private int currentIndex = -1;

    /**
     * Only the builder creates playlists this way.
     */
    private Playlist() {
    }

    /** Rebuilds the playlist that the given file loaded (an empty one if it loaded nothing). */
    public Playlist(PlaylistFile file, Context context) {
        // A missing or null key falls back: folder to the id prefix, the modes to their defaults
        // and source to null.
        JSONObject json = (file != null) ? file.json : null;
        if (json != null) {
            id = optString(json, "id");
            title = optString(json, "title");
            ownerClassName = optString(json, "ownerClassName");
            // A stored folder, even "", takes precedence over the one derived from the id.
            folder = json.has("folder") ? optString(json, "folder") : folderOf(id);
            shuffleMode = optEnum(json, "shuffleMode", ShuffleMode.class, ShuffleMode.SEQUENTIAL);
            repeatMode = optEnum(json, "repeatMode", RepeatMode.class, RepeatMode.OFF);
            loadMode = optEnum(json, "loadMode", LoadMode.class, LoadMode.AUTOMATIC);
            source = optEnum(json, "source", PlaylistBuilder.BuilderSource.class, null);
            JSONArray list = json.optJSONArray("items");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                // Entries that are not objects are skipped, which can make the saved order the
                // wrong size and fail the permutation check.
                if (entry != null) {
                    items.add(itemFromJson(entry));
                }
            }
            ArrayList<Integer> saved = new ArrayList<>();
            JSONArray savedOrder = json.optJSONArray("order");
            for (int i = 0; savedOrder != null && i < savedOrder.length(); i++) {
                // Non-numeric entries become -1, which fails the permutation check.
                saved.add(savedOrder.optInt(i, -1));
            }
            // A damaged order falls back to the list order.
            order = isPermutation(saved, items.size()) ? saved : identity(items.size());
            // Set after the items are loaded, so the index is checked against the loaded list.
            setCurrentIndex(json.optInt("currentIndex", -1));
        }
        // The source arrays follow from the items.
        int count = items.size();
        // Example: an item of type FILE gives typeRes[i] = "FILE"; with no file, all four arrays
        // are empty.
        fileRes = new String[count];
        titleRes = new String[count];
        descriptionRes = new String[count];
        typeRes = new String[count];
        for (int i = 0; i < count; i++) {
            AudioItem item = items.get(i);
            fileRes[i] = item.fileName;
            titleRes[i] = item.title;
            descriptionRes[i] = item.description;
            typeRes[i] = item.type.name();
        }
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getFileName(int index) {
        AudioItem item = getItem(index);
        return (item != null && item.fileName != null) ? item.fileName : "";
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even when there is no current track.
        return index != -1 && index == getCurrentIndex();
    }

    /** Same list: compared by id. */
    public boolean matches(Playlist other) {
        // Other fields are ignored, and two null ids match.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** Moves one back in play order, wrapping; with no current track selects the first one. */
    public boolean previous() {
        ArrayList<Integer> play = playOrder();
        int count = play.size();
        if (count == 0) {
            return false;
        }
        // Example: with play order [2,0,1] and current 0 (position 1), this moves to 2; from 2
        // (position 0) it wraps to 1.
        int pos = play.indexOf(getCurrentIndex());
        currentIndex = (pos == -1) ? play.get(0) : play.get((pos - 1 + count) % count);
        return true;
    }

    /**
     * Moves on in play order. MANUAL always moves, wrapping; at the end of a track the repeat
     * mode decides. Returns whether there is a track to play.
     */
    public boolean next(AdvanceReason reason) {
        ArrayList<Integer> play = playOrder();
        int count = play.size();
        if (count == 0) {
            return false;
        }
        int pos = play.indexOf(getCurrentIndex());
        // With no current track, either reason selects the first track in play order.
        if (pos == -1) {
            currentIndex = play.get(0);
            return true;
        }
        if (reason == AdvanceReason.TRACK_ENDED) {
            // Keeps the index so the same track plays again; a MANUAL move ignores this mode.
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return true;
            }
            // OFF at the last position stops and leaves the index unchanged.
            if (repeatMode != RepeatMode.ALL_TRACKS && pos == count - 1) {
                return false;
            }
        }
        // Example: with play order [2,0,1] and current 1 (position 2), ALL_TRACKS or MANUAL wraps
        // to 2.
        currentIndex = play.get((pos + 1) % count);
        return true;
    }

    /** Makes a new random play order. */
    public void shuffle() {
        // The new order is used only while shuffleMode is SHUFFLE, and the current index is not
        // changed.
        ArrayList<Integer> shuffled = identity(size());
        Collections.shuffle(shuffled);
        order = shuffled;
    }

    /** Whether the context's "<SimpleClassName>_track_files" array holds a web address. */
    public static boolean isExpandable(Context ctx) {
        if (ctx == null) {
            return false;
        }
        Resources res = ctx.getResources();
        // Example: an activity class named MainActivity reads the array MainActivity_track_files;
        // getIdentifier gives 0 when no such array exists.
        int resId = res.getIdentifier(ctx.getClass().getSimpleName() + "_track_files",
                "array", ctx.getPackageName());
        if (resId == 0) {
            return false;
        }
        for (String file : res.getStringArray(resId)) {
            // Each entry is wrapped in an AudioItem so that its isUrl test decides.
            if (new AudioItem(file, null, null, null).isUrl()) {
                return true;
            }
        }
        return false;
    }

    public static void checkState() {
        // Nothing to check.
    }

    // ========================================================================
    // Private helpers
    // ========================================================================

    // The play order: the shuffled order when SHUFFLE (and it fits the list), else list order.
    private ArrayList<Integer> playOrder() {
        // A stale order, e.g. three entries after the list grew to four, is ignored in favour of
        // list order, so order never indexes out of range.
        if (shuffleMode == ShuffleMode.SHUFFLE && isPermutation(order, size())) {
            return order;
        }
        return identity(size());
    }

    /**
     * Example: 3 gives [0,1,2].
     */
    private static ArrayList<Integer> identity(int count) {
        ArrayList<Integer> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(i);
        }
        return list;
    }

    /**
     * True when the list holds each of 0..count-1 exactly once; for count 3, [1,0,2] passes while
     * [0,0,2] and [0,1,3] fail.
     */
    private static boolean isPermutation(ArrayList<Integer> list, int count) {
        if (list == null || list.size() != count) {
            return false;
        }
        boolean[] seen = new boolean[count];
        for (Integer index : list) {
            if (index == null || index < 0 || index >= count || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    // The asset folder is the id part before '/'.
    private static String folderOf(String id) {
        // Example: "rock/live" gives "rock"; "/x", "rock" and null give "", since the slash must
        // come after index 0.
        int slash = (id != null) ? id.indexOf('/') : -1;
        return (slash > 0) ? id.substring(0, slash) : "";
    }

    private static AudioItem.TrackType parseType(String name) {
        try {
            // Surrounding spaces are trimmed; null, unknown names and names in a different case
            // fall back to FILE.
            return (name != null) ? AudioItem.TrackType.valueOf(name.trim()) : AudioItem.TrackType.FILE;
        } catch (IllegalArgumentException e) {
            return AudioItem.TrackType.FILE;
        }
    }

    private static String optString(JSONObject json, String key) {
        // A JSON null and a missing key both give null; other values come back as strings.
        return json.isNull(key) ? null : json.optString(key, null);
    }

    private static <E extends Enum<E>> E optEnum(JSONObject json, String key, Class<E> type, E fallback) {
        String name = optString(json, key);
        try {
            // The name must match the constant exactly, so something like "shuffle" gives the
            // fallback.
            return (name != null) ? Enum.valueOf(type, name) : fallback;
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private static AudioItem itemFromJson(JSONObject json) {
        AudioItem item = new AudioItem(optString(json, "fileName"), optString(json, "title"),
                optString(json, "description"), parseType(optString(json, "type")));
        item.album = optString(json, "album");
        item.artist = optString(json, "artist");
        item.year = optString(json, "year");
        return item;
    }

    private static JSONObject itemToJson(AudioItem item) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("fileName", item.fileName);
        json.put("title", item.title);
        json.put("description", item.description);
        json.put("album", item.album);
        json.put("artist", item.artist);
        json.put("year", item.year);
        json.put("type", item.type.name());
        return json;
    }

    // Null values are left out of the JSON and read back as null.
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("ownerClassName", ownerClassName);
        json.put("folder", folder);
        json.put("shuffleMode", (shuffleMode != null) ? shuffleMode.name() : null);
        json.put("repeatMode", (repeatMode != null) ? repeatMode.name() : null);
        json.put("loadMode", (loadMode != null) ? loadMode.name() : null);
        json.put("source", (source != null) ? source.name() : null);
        JSONArray list = new JSONArray();
        for (int i = 0; i < size(); i++) {
            list.put(itemToJson(items.get(i)));
        }
        json.put("items", list);
        JSONArray playOrder = new JSONArray();
        // The order is written as it stands, even when it no longer fits the items; the loading
        // constructor checks it.
        if (order != null) {
            for (Integer index : order) {
                playOrder.put(index);
            }
        }
        json.put("order", playOrder);
        // An out-of-range index is written as -1.
        json.put("currentIndex", getCurrentIndex());
        return json;
    }

    // ========================================================================
    // PlaylistBuilder
    // ========================================================================

    /** Builds a playlist from parallel arrays of files, titles, descriptions and track types. */
    public static class PlaylistBuilder {

        public enum BuilderSource { RESOURCES, STARTED, RUNNING, FINISHED }

        public String id;
        public String title;
        public String className;
        /**
         * Progress of build, readable from other threads: STARTED while the arrays are copied,
         * RUNNING while items are made and FINISHED at the end; RESOURCES set beforehand marks the
         * result as built from resources.
         */
        public volatile BuilderSource source;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];

        /**
         * Set by cancel from any thread, and checked by build before each item.
         */
        private volatile boolean cancelled;

        /**
         * The class name becomes ownerClassName and an activity also lends its title; id stays
         * null, so the folder is "".
         */
        public PlaylistBuilder(Context context) {
            className = context.getClass().getName();
            if (context instanceof Activity) {
                CharSequence label = ((Activity) context).getTitle();
                title = (label != null) ? label.toString() : null;
            }
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Appends tracks; index i of each array describes the same track. */
        public void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Example: with 2 tracks, adding 3 files and 2 titles gives 5 files and 5 titles, the
            // last title null; only the files array sets the count, and longer extra arrays are
            // cut.
            int count = trackCount();
            int added = (files != null) ? files.length : 0;
            this.files = join(this.files, count, files, added);
            this.titles = join(this.titles, count, titles, added);
            this.descriptions = join(this.descriptions, count, descriptions, added);
            this.trackTypes = join(this.trackTypes, count, types, added);
        }

        /** Replaces the tracks with the given resource arrays. */
        public PlaylistBuilder withResources(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Clears first, so earlier tracks are dropped, unlike addTracks alone.
            this.files = new String[0];
            this.titles = new String[0];
            this.descriptions = new String[0];
            this.trackTypes = new String[0];
            addTracks(files, titles, descriptions, types);
            return this;
        }

        /** Builds the playlist, or returns null when cancelled. */
        public Playlist build() {
            // Read before source is overwritten, so a RESOURCES mark carries over into the
            // playlist's source.
            boolean fromResources = source == BuilderSource.RESOURCES;
            source = BuilderSource.STARTED;
            int count = trackCount();
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.ownerClassName = className;
            playlist.folder = folderOf(id);
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copies cut or pad each array to the track count with null, so later changes to the
            // builder's arrays do not reach the playlist.
            playlist.fileRes = join(files, count, null, 0);
            playlist.titleRes = join(titles, count, null, 0);
            playlist.descriptionRes = join(descriptions, count, null, 0);
            playlist.typeRes = join(trackTypes, count, null, 0);
            source = BuilderSource.RUNNING;
            for (int i = 0; i < count; i++) {
                if (cancelled) {
                    return null;
                }
                // Null titles and descriptions become "", and null or unknown types become FILE.
                playlist.items.add(new AudioItem(playlist.fileRes[i], text(playlist.titleRes[i]),
                        text(playlist.descriptionRes[i]), parseType(playlist.typeRes[i])));
            }
            // Catches a cancel after the last item; a cancelled build returns null and leaves
            // source at RUNNING.
            if (cancelled) {
                return null;
            }
            // Shuffled only after all items exist, so the permutation covers every one of them.
            playlist.order = identity(count);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            source = BuilderSource.FINISHED;
            playlist.source = fromResources ? BuilderSource.RESOURCES : BuilderSource.FINISHED;
            return playlist;
        }

        public void cancel() {
            // Never reset, so any later build on this builder also returns null.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private int trackCount() {
            return (files != null) ? files.length : 0;
        }

        private static String text(String value) {
            return (value != null) ? value : "";
        }

        // The first count entries of head followed by the first added entries of tail; gaps are null.
        private static String[] join(String[] head, int count, String[] tail, int added) {
            // Example: head [a,b,c], count 2, tail [x] and added 2 give [a,b,x,null].
            String[] result = new String[count + added];
            if (head != null) {
                System.arraycopy(head, 0, result, 0, Math.min(head.length, count));
            }
            if (tail != null) {
                System.arraycopy(tail, 0, result, count, Math.min(tail.length, added));
            }
            return result;
        }
    }

    // ========================================================================
    // PlaylistFile
    // ========================================================================

    /** Reads and writes a playlist as a JSON file in the app's files. */
    public static class PlaylistFile {

        public enum PlaylistFileState { LOADING, SAVING, CANCELLED, ERROR, DONE }

        /**
         * Changing this from another thread to anything other than LOADING during a read, such as
         * CANCELLED, makes load stop after the current chunk.
         */
        public volatile PlaylistFileState state;
        // When the file was written (ms).
        public long timestamp;

        private final Playlist playlist;
        /**
         * The parsed file from the last successful load, or null; the Playlist(PlaylistFile,
         * Context) constructor reads it.
         */
        private JSONObject json;

        /**
         * Loading only, since writeTo needs a playlist.
         */
        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist p) {
            playlist = p;
        }

        public boolean isInProgress() {
            return state == PlaylistFileState.LOADING || state == PlaylistFileState.SAVING;
        }

        /**
         * Reads the file; FileNotFoundException when it is missing, IOException (state ERROR)
         * when it cannot be read or is not a playlist. A cancel while reading keeps CANCELLED.
         */
        public void load(Context ctx, String fileName) throws IOException {
            state = PlaylistFileState.LOADING;
            // Cleared first, so a failed or stopped load never leaves older data behind.
            json = null;
            try {
                InputStream in = ctx.openFileInput(fileName);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Returning here leaves json null and the state as the other thread set
                        // it; the finally block still closes the stream.
                        if (state != PlaylistFileState.LOADING) {
                            return;
                        }
                        bytes.write(buffer, 0, n);
                    }
                    // The whole file is read before it is decoded as UTF-8 and parsed.
                    JSONObject loaded = new JSONObject(bytes.toString("UTF-8"));
                    // A playlist file always holds its items.
                    loaded.getJSONArray("items");
                    json = loaded;
                    // 0 when the file has no timestamp.
                    timestamp = loaded.optLong("timestamp", 0L);
                }
                finally {
                    in.close();
                }
            }
            catch (JSONException e) {
                // Bad JSON or a missing items array ends as ERROR and is rethrown as an
                // IOException.
                failLoading();
                throw new IOException("Not a playlist file: " + fileName, e);
            }
            catch (IOException e) {
                // Also a missing file, so the state does not stay LOADING.
                failLoading();
                throw e;
            }
            if (state == PlaylistFileState.LOADING) {
                state = PlaylistFileState.DONE;
            }
        }

        /** Writes the playlist as UTF-8 JSON, stamped with the current time. */
        public void writeTo(DataOutputStream out) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to write");
            }
            // The time is stored both in this object and in the file, so a later load reads it
            // back.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject data = playlist.toJson();
                data.put("timestamp", timestamp);
                // Only the JSON bytes are written; the stream is neither flushed nor closed here.
                out.write(data.toString().getBytes("UTF-8"));
            }
            catch (JSONException e) {
                throw new IOException("Cannot write playlist", e);
            }
        }

        private void failLoading() {
            json = null;
            // A CANCELLED or other state that is not LOADING is kept as it is.
            if (state == PlaylistFileState.LOADING) {
                state = PlaylistFileState.ERROR;
            }
        }
    }
}
