/*
 * Drives Audio220910_PlaylistManager through real service starts. Each request is an intent whose
 * action is ACTION plus a verb, with extras keyed under EXTRA. The manager answers by broadcasting
 * BROADCAST plus a result name, and the tests read the STATUS extra of that reply after refusals.
 * A receiver registered in setUp logs every reply, and send returns the name of the first reply
 * after its start. Saving, loading, expanding from resource arrays and cancelling are covered,
 * along with the status that readStatus reads back.
 */
package com.alratia.lagusunda.terlengkap;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.alratia.lagusunda.terlengkap.";
    /**
     * Request and reply actions carry Audio220910 in their names while extra keys do not, so the
     * three prefixes are kept apart.
     */
    private static final String ACTION = P + "Audio220910.PlaylistManager.action.";
    private static final String BROADCAST = P + "Audio220910.PlaylistManager.broadcast.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Stored in the app's private files directory, where file() and read() look for it.
     */
    private static final String FILE = "test_playlist.json";

    private AndroidHost host;
    /**
     * Every reply broadcast, in arrival order; send and lastStatus index into this list.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AndroidHost();
        // The loaded playlist is static: start each test with none.
        Audio220910_PlaylistManager.setLoadedPlaylist(null);
        // CATEGORY_DEFAULT is added because a filter matches an intent only if it lists every
        // category that intent carries.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "ERROR", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED" }) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void saveThenLoadGivesTheSameList() throws Exception {
        // Saving needs a loaded list and a name.
        assertEquals("ERROR", send("SAVE", FILE));
        // With nothing loaded, the save fails and reports ERROR_SAVING.
        assertEquals("ERROR_SAVING", lastStatus());
        Playlist saved = sample();
        Audio220910_PlaylistManager.setLoadedPlaylist(saved);
        // A loaded list with no FILENAME extra fails the same way, and the file check confirms
        // nothing was written.
        assertEquals("ERROR", send("SAVE", null));
        assertEquals("ERROR_SAVING", lastStatus());
        assertFalse(file().exists());


        // Shuffle, a custom order, repeat-all and index 3 are all non-default values, so each must
        // come back from the file rather than from defaults.
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.order = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(3);
        assertEquals("PLAYLIST_SAVED", send("SAVE", FILE));
        // A save records SAVED as the persisted status, and a load then records FRESH.
        assertEquals(PlaylistStatus.SAVED, Audio220910_PlaylistManager.readStatus(host.app));
        // The file is JSON with an items array holding one entry per track, four here.
        assertEquals(4, new JSONObject(read()).getJSONArray("items").length());
        // Clearing the static list makes the load below depend on the file alone.
        Audio220910_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("PLAYLIST_LOADED", send("LOAD", FILE));
        assertEquals(PlaylistStatus.FRESH, Audio220910_PlaylistManager.readStatus(host.app));
        Playlist loaded = Audio220910_PlaylistManager.getLoadedPlaylist();
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.order, loaded.order);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(3, loaded.getCurrentIndex());
    }

    @Test
    public void loadRejectsStaleMissingAndUnnamedFiles() throws Exception {
        Audio220910_PlaylistManager.setLoadedPlaylist(sample());
        assertEquals("PLAYLIST_SAVED", send("SAVE", FILE));
        // Two days old: stale under the default one-day limit, fresh with no limit.
        JSONObject json = new JSONObject(read());
        // Moves the timestamp back by 2 × 86400000 ms, two days, and keeps every other field, so
        // age is the only difference from a good file.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Audio220910_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("PLAYLIST_NOT_LOADED", send("LOAD", FILE));
        assertEquals("STALE", lastStatus());
        assertNull(Audio220910_PlaylistManager.getLoadedPlaylist());
        // A MAX_AGE_MILLISECS of 0 turns the age check off, so the same two-day-old file now
        // loads.
        Intent noLimit = intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        assertEquals("PLAYLIST_LOADED", send(noLimit));

        // A missing file is answered with PLAYLIST_NOT_LOADED and NOT_FOUND, while an empty name
        // is answered with ERROR and ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED", send("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", lastStatus());
        assertEquals("ERROR", send("LOAD", ""));
        assertEquals("ERROR_LOADING", lastStatus());
    }

    @Test
    public void expandBuildsFromTheNamedArraysAndSaves() throws Exception {
        // Expanding needs a loaded list first; with none loaded it reports ERROR_EXPANDING.
        assertEquals("ERROR", send("EXPAND", FILE));
        assertEquals("ERROR_EXPANDING", lastStatus());

        // The loaded list has an id and a title but no tracks, so the expand must fill the items
        // from the four resource arrays.
        Audio220910_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(
                "Audio220910/list", "Tracks").build());
        Intent expand = intent("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio220910_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio220910_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio220910_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio220910_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes one start produce two replies, PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED. With the earlier error reply the log holds three, so the save is at
        // index 2.
        assertEquals("PLAYLIST_EXPANDED", send(expand));
        assertTrue(host.waitFor(() -> received.size() == 3, 10_000));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", received.get(2).getAction());
        Playlist expanded = Audio220910_PlaylistManager.getLoadedPlaylist();
        assertEquals("Audio220910/list", expanded.id);
        assertEquals(4, expanded.size());
        // The test expects the track at index 3 to be typed as a live stream.
        assertTrue(expanded.getItem(3).type.isLiveStream());
    }

    @Test
    public void cancelEndsALoadOrAnExpand() {
        Audio220910_PlaylistManager.setLoadedPlaylist(sample());
        Audio220910_PlaylistManager manager = Robolectric.buildService(
                Audio220910_PlaylistManager.class).create().get();
        // CANCEL goes in through onStartCommand, and the next request is then handed straight to
        // onHandleIntent, so the cancel is sure to come first and the reply is CANCELLED_LOADING
        // instead of a load.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        manager.onHandleIntent(intent("LOAD", FILE));
        assertTrue(host.waitFor(() -> received.size() == 1, 10_000));
        assertEquals("CANCELLED_LOADING", lastStatus());

        // A fresh instance carries nothing over from the first cancel, so the second result comes
        // from its own CANCEL.
        manager = Robolectric.buildService(Audio220910_PlaylistManager.class).create().get();
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        manager.onHandleIntent(intent("EXPAND", FILE));
        assertTrue(host.waitFor(() -> received.size() == 2, 10_000));
        assertEquals("CANCELLED_EXPANDING", lastStatus());
        // Cancelling an expand is also stored as the persisted status.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio220910_PlaylistManager.readStatus(host.app));
    }

    private static Playlist sample() {
        // The same four strings serve as file names, titles and descriptions. The last two are web
        // URLs, and only the fourth is typed LIVE_STREAM.
        String[] four = { "a.wav", "b.wav", "http://127.0.0.1/c.mp3", "http://127.0.0.1/d" };
        return new Playlist.PlaylistBuilder("Audio220910/list", "Tracks").withResources(
                four, four, four, new String[] { "FILE", "FILE", "FILE", "LIVE_STREAM" }).build();
    }

    private Intent intent(String action, String fileName) {
        // An explicit intent to the manager; FILENAME is left out when fileName is null, so a test
        // can send a request with no name.
        Intent intent = new Intent(ACTION + action, null, host.app, Audio220910_PlaylistManager.class);
        if (fileName != null) {
            intent.putExtra(EXTRA + "FILENAME", fileName);
        }
        return intent;
    }

    private String send(String action, String fileName) {
        return send(intent(action, fileName));
    }

    /** Starts the manager as Android does and answers the first broadcast's name. */
    private String send(Intent intent) {
        // Counting the replies before the start means the reply at index before is this request's
        // first, even when earlier replies are still in the list.
        int before = received.size();
        host.app.startService(intent);
        assertTrue(host.waitFor(() -> received.size() > before, 10_000));
        // Strips the BROADCAST prefix to give the bare name, for example PLAYLIST_SAVED.
        return received.get(before).getAction().substring(BROADCAST.length());
    }

    private String lastStatus() {
        // The STATUS extra of the newest reply, or null if that reply had none.
        return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private File file() {
        return host.app.getFileStreamPath(FILE);
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8);
    }
}
