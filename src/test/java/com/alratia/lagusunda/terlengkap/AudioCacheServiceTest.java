/*
 * Drives AudioCacheService through the same intents the app sends, with AndroidHost delivering
 * each start and stop and running the main thread, and checks the broadcasts, the files left on
 * disk and the cache entries. Each test gets a fresh host, a receiver that logs every AudioCache
 * broadcast in order into heard and the latest of each name into last, and a local HTTP server
 * that counts requests. A test queues an intent with start(), then calls host.pump() or
 * host.waitFor(). Downloads and file work finish off the main thread, so waitFor polls against a
 * real-time limit. tearDown releases the latch before stopping the server, so a held response can
 * end.
 */
package com.alratia.lagusunda.terlengkap;

import static com.alratia.lagusunda.terlengkap.AudioCacheService.EXTRA_FILENAME;
import static com.alratia.lagusunda.terlengkap.AudioCacheService.EXTRA_FROM_URI;
import static com.alratia.lagusunda.terlengkap.CacheItem.CacheState.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Body for every path except /page.mp3 and /slow.mp3; the download test compares the cached
     * file with it byte for byte.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    /**
     * JUnit builds a new instance for each test, so every test gets its own host, with
     * AudioService already bound and every track decoding at 90 seconds.
     */
    private final AndroidHost host = new AndroidHost();
    private final Application app = host.app;
    // AudioCache broadcasts in order: "DOWNLOADED", "STATUS_CHANGE QUEUED", ...; the last of each
    private final List<String> heard = new ArrayList<>();
    /**
     * Keyed by the short action name, so a later broadcast of the same name replaces the earlier
     * one; tests read extras such as EXTRA_TO_PATH or EXTRA_ERROR_MESSAGE from here.
     */
    private final Map<String, Intent> last = new HashMap<>();
    /**
     * One per HTTP request served; still 1 after a second DOWNLOAD proves that the second answer
     * came from the cache.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds back the rest of /slow.mp3 until counted down, or for at most 10 seconds. A count of
     * one means a single countDown releases every waiting handler.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String name : asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "SAVED", "LOADED", "ERROR", "STATUS_CHANGE")) {
            filter.addAction("com.alratia.lagusunda.terlengkap.AudioCache.broadcast." + name);
        }
        // An intent matches only if every category it carries is in the filter, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The text after the last dot, e.g. ".../AudioCache.broadcast.STATUS_CHANGE" with
                // status QUEUED is logged as "STATUS_CHANGE QUEUED"; without a status only the
                // name is logged.
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                heard.add(status != null ? name + " " + status : name);
                last.put(name, intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // /page.mp3 answers HTML; /slow.mp3 sends 1 KB, then the rest once the test releases it
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system choose a free port, which url() reads back.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.equals("/slow.mp3");
            // /slow.mp3 is 64 KB of zeros, /page.mp3 a tiny HTML page, any other path SONG.
            byte[] body = slow ? new byte[64 * 1024] : path.equals("/page.mp3") ? "<html></html>".getBytes() : SONG;
            // Only /page.mp3 is typed text/html, so the HTML test can assert that this type shows
            // up in the error.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared before any byte is written, so a held /slow.mp3 still
            // looks like a normal, unfinished response.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // For /slow.mp3 the first 1024 bytes are sent and flushed, then the handler waits. For
            // other paths sent is 0, the wait is 0 seconds and returns at once, and the whole body
            // follows.
            int sent = slow ? 1024 : 0;
            out.write(body, 0, sent);
            out.flush();
            try {
                release.await(slow ? 10 : 0, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignored) {
            }
            out.write(body, sent, body.length - sent);
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Released before stopping, so a handler still holding /slow.mp3 finishes instead of
        // waiting out its 10 seconds.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The action is appended to the service's action prefix, e.g. "DOWNLOAD". A null extra sends
     * the intent bare. The start is only recorded; host.pump() delivers it.
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent("com.alratia.lagusunda.terlengkap.AudioCache.action." + action,
                null, app, AudioCacheService.class);
        app.startService(extra != null ? intent.putExtra(extra, value) : intent);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadFetchesIntoTheCacheAndTellsTheBoundListener() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        // Registering this instance's binder makes bindService connect to the same service the
        // test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        List<String> told = new ArrayList<>();
        // bound with the START action, as the screen binds its services (the host also starts it)
        app.bindService(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((LocalBinder<AudioCacheService>) binder).serviceReference.get()
                        .setListener((key, status) -> told.add(status.name()));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the main thread so the connection callback sets the listener before the download
        // starts; otherwise told would miss QUEUED.
        host.pump();
        String url = url("/song.mp3");
        start("DOWNLOAD", EXTRA_FROM_URI, url);
        assertTrue(host.waitFor(() -> heard.contains("DOWNLOADED"), 10_000));
        // The listener gets statuses only, while the broadcasts pair each status change with an
        // event: DOWNLOADING follows its STATUS_CHANGE, and so does DOWNLOADED.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), told);
        assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), heard);
        File file = new File(service.getFilePath(url));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(service.getItem(url).complete);

        // asked again while its file is there: answered from the cache, nothing fetched
        heard.clear();
        // The file now exists, so a single pump is enough: the answer is READY and
        // ALREADY_IN_CACHE with no background fetch.
        start("DOWNLOAD", EXTRA_FROM_URI, url);
        host.pump();
        assertEquals(asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), heard);
        assertEquals(file.getPath(), last.get("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(1, requests.get());
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        String url = url("/page.mp3");
        start("DOWNLOAD", EXTRA_FROM_URI, url);
        assertTrue(host.waitFor(() -> heard.contains("ERROR"), 10_000));
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE ERROR", "ERROR"), heard);
        assertTrue(last.get("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.getItem(url).complete);
    }

    @Test
    public void withoutConnectivityNothingIsQueued() {
        // A null active network means no connectivity. Nothing runs in the background then, so one
        // pump shows that no entry and no broadcast appear.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String url = url("/song.mp3");
        start("DOWNLOAD", EXTRA_FROM_URI, url);
        host.pump();
        assertFalse(host.service(AudioCacheService.class).hasItem(url));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        String url = url("/slow.mp3");
        // The server holds /slow.mp3 after its first 1 KB, so the download stays open until
        // release.
        start("DOWNLOAD", EXTRA_FROM_URI, url);
        AudioCacheService service = host.service(AudioCacheService.class);
        assertTrue(host.waitFor(() -> service.getItemStatus(url) == DOWNLOADING, 10_000));
        // The cancel goes to FileDownloader, not to the cache service, and names the download by
        // the same EXTRA_FROM_URI.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, url));
        host.pump();
        // Released only after the cancel was delivered, so the handler can finish while the
        // download is being stopped.
        release.countDown();
        assertTrue(host.waitFor(() -> service.getItemStatus(url) == CANCELLED, 10_000));
        File file = new File(service.getFilePath(url));
        assertFalse(file.exists());
        // Neither the final file nor its ".part" file may remain.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertFalse(service.getItem(url).complete);
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String url = url("/song.mp3");
        start("DOWNLOAD", EXTRA_FROM_URI, url);
        assertTrue(host.waitFor(() -> heard.contains("DOWNLOADED"), 10_000));
        AudioCacheService service = host.service(AudioCacheService.class);
        File file = new File(service.getFilePath(url));
        start("DELETE", EXTRA_FROM_URI, url);
        assertTrue(host.waitFor(() -> heard.contains("DELETED"), 10_000));
        assertFalse(file.exists());
        // Deleting the file keeps the entry but returns it to READY with complete cleared.
        assertEquals(READY, service.getItemStatus(url));
        assertFalse(service.getItem(url).complete);

        // a folder that is not empty cannot be deleted
        String other = url("/other.mp3");
        // A folder holding a child sits where the cache would put this URL and is registered as a
        // complete item, so the delete must fail.
        File folder = new File(service.generateFilePath(other));
        assertTrue(new File(folder, "inside").mkdirs());
        service.setItemPath(other, folder.getPath());
        service.setItemComplete(other, true);
        start("DELETE", EXTRA_FROM_URI, other);
        assertTrue(host.waitFor(() -> heard.contains("ERROR"), 10_000));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                last.get("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertTrue(folder.exists());
        assertTrue(service.isCached(other));

        // a delete that ends after the service is destroyed still reports it
        String late = url("/late.mp3");
        File song = new File(service.generateFilePath(late));
        assertTrue(song.createNewFile());
        service.setItemPath(late, song.getPath());
        service.setItemComplete(late, true);
        heard.clear();
        // AsyncTask work is collected instead of run, so the delete task waits until stopService
        // and pump have destroyed the service; running it afterwards makes the delete end after
        // destroy.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        start("DELETE", EXTRA_FROM_URI, late);
        app.stopService(new Intent(app, AudioCacheService.class));
        host.pump();
        background.forEach(Runnable::run);
        assertTrue(host.waitFor(() -> heard.contains("DELETED"), 10_000));
        assertFalse(song.exists());
    }

    @Test
    public void theCacheRoundTripsThroughItsFileAndIsSavedOnDestroy() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setItemPath("a", "/music/a.mp3");
        service.setItemComplete("a", true);
        // Kept to show that the load replaced the cache object rather than filling the old one.
        CacheStore before = service.cache;
        // the load is asked for while the save runs: it must read what the save wrote
        start("SAVE_CACHE", EXTRA_FILENAME, "test_cache.dat");
        start("LOAD_CACHE", EXTRA_FILENAME, "test_cache.dat");
        assertTrue(host.waitFor(() -> heard.contains("LOADED"), 10_000));
        assertEquals(asList("SAVED", "LOADED"), heard);
        assertNotSame(before, service.cache);
        assertTrue(service.isCached("a"));
        assertEquals("/music/a.mp3", service.getFilePath("a"));

        service.setItemPath("b", "/music/b.mp3");
        // Destroying the service saves again; b was only added in memory, so finding it in
        // test_cache.dat shows that this save happened.
        app.stopService(new Intent(app, AudioCacheService.class));
        // Polled, because the save on destroy may finish later; a missing or partly written file
        // reads as an empty map until then.
        assertTrue(host.waitFor(() -> saved("test_cache.dat").hasItem("b"), 10_000));
        assertTrue(saved("test_cache.dat").isCached("a"));
    }

    /**
     * Any failure to open or parse yields an empty map, so waitFor keeps polling instead of the
     * test throwing.
     */
    private AudioCacheMap saved(String fileName) {
        try (InputStream in = app.openFileInput(fileName)) {
            return AudioCacheMap.readFrom(in);
        }
        catch (Exception e) {
            return new AudioCacheMap();
        }
    }
}
