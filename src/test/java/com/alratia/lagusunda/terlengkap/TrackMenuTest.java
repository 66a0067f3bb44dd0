/*
 * Exercises the context menu opened by a long press on a playlist row: track info, setting a
 * ringtone, notification or alarm sound, and sharing. Before each test a loopback HTTP server
 * starts, answering a station status page and a web track, and its URLs replace the file names of
 * rows 2 and 3. choose performs the long press and picks an entry. The permission flow is played
 * by hand through setCanWrite, the settings screen's result and answerStorageRequest. Outcomes are
 * read from SetRingtoneService broadcasts, toasts and dialogs.
 */
package com.alratia.lagusunda.terlengkap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.Uninterruptibles;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Holds the first status-page request open until the test releases it, so an info request can
     * be cancelled while it is still waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written by the server's handler; only the first request, which sees count 0, blocks on
     * release.
     */
    private volatile int statusRequests;
    private HttpServer server;
    private AndroidHost host;
    private Audio220910 screen;
    private RecyclerView list;

    @Before
    public void openScreen() throws Exception {
        // The station (its first /7.html request waits for the test) and the web track
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Only /7.html is the status page and answers 200. /track3.mp3 answers 200 with three
            // bytes, and every other path answers 404 with the same bytes, which is how the live
            // row and a renamed track fail.
            boolean status = ex.getRequestURI().getPath().equals("/7.html");
            if (status && statusRequests++ == 0) {
                Uninterruptibles.awaitUninterruptibly(release);
            }
            // In the order statusPageRule checks: 12 current listeners, status 1, peak 40, maximum
            // 100, 7 unique, 128 kbps, and the rest, commas included, is the song title.
            byte[] body = status ? "<html><body>12,1,40,100,7,128,Band - Song, Live</body></html>".getBytes("UTF-8")
                    : new byte[] { 1, 2, 3 };
            ex.sendResponseHeaders(status || ex.getRequestURI().getPath().equals("/track3.mp3") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Storage is reported as mounted so the sound tests can write; one test later removes it
        // to check the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AndroidHost();
        screen = Robolectric.buildActivity(Audio220910.class).setup().get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4 && list.getChildCount() > 0, 10_000));
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        // The adapter's playlist items are changed in place to point at the local server on its
        // chosen port.
        item(2).fileName = local + "/track3.mp3";
        item(3).fileName = local + "/live";
    }

    @After
    public void stopServer() {
        // Counting down frees a handler still waiting on the latch in case the test never released
        // it.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void liveStreamInfoWaitsCanBeCancelledAndShowsTheStation() {
        // The live row's info waits on the held status page, so a progress dialog is showing.
        choose(3, "Track info");
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());
        MetadataTask task = screen.metadataTask;
        // Cancelling the dialog must cancel the metadata task too. Once the server is released and
        // the task finishes, no info dialog may replace the cancelled one.
        waiting.cancel();
        host.pump();
        assertTrue(task.isCancelled());
        release.countDown();
        assertTrue(host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10_000));
        host.pump();
        assertSame(waiting, ShadowDialog.getLatestDialog());

        // This is the server's second status hit, which answers at once. The title text joins the
        // track title and the song with a blank line.
        choose(3, "Track info");
        Dialog info = awaitInfoDialog();
        assertEquals("Live Radio\n\nBand - Song, Live|Status: online\nListeners: 12 (7 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(info, R.id.title_text) + "|" + text(info, R.id.shoutcast_text));
    }

    @Test
    public void statusPageRule() {
        // Spaces around fields are trimmed and the seventh field keeps its comma: 3 listeners,
        // status 0, peak 5, max 9, unique 2, 64 kbps, title A, B.
        TrackMetadata page = OnlineMetadataTask.parse("<body>3, 0 ,5,9,2,64,A, B</body>");
        assertEquals("3 0 5 9 2 64 A, B", page.currentListeners + " " + page.status + " " + page.peakListeners + " "
                + page.maxListeners + " " + page.uniqueListeners + " " + page.bitrate + " " + page.getSongTitle());
        // Six fields, a non-number in a numeric field, or no numbers at all each give the shared
        // empty metadata, compared by identity.
        assertSame(TrackMetadata.empty(), OnlineMetadataTask.parse("1,1,1,1,1,Song"));
        assertSame(TrackMetadata.empty(), OnlineMetadataTask.parse("1,x,1,1,1,1,Song"));
        assertSame(TrackMetadata.empty(), OnlineMetadataTask.parse("<html>Not found</html>"));
    }

    @Test
    public void fileInfoShowsTheTagsOrSaysTheTrackIsUnreadable() {
        // Every file-descriptor source maps to the key bundled, so tags registered under that key
        // answer for the asset-backed first track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        choose(0, "Track info");
        // Artist and title are joined as Singer - Song below the row title.
        assertEquals("Track One\n\nSinger - Song", text(awaitInfoDialog(), R.id.title_text));

        // The web track's tags are keyed by its URL; 192000 bits per second is shown as 192 kbps.
        ShadowMediaMetadataRetriever.addMetadata(item(2).fileName, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        choose(2, "Track info");
        awaitInfoDialog();
        // Robolectric prepares a managed dialog only when it first makes it: read the screen's fields
        assertEquals("Track Three", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.endsWith("Bitrate: 192 kbps"));

        // A name that resolves to nothing ends the info request with a toast instead of a dialog.
        item(1).fileName = "missing.wav";
        choose(1, "Track info");
        assertTrue(host.waitFor(() -> "Unable to read this audio".equals(ShadowToast.getTextOfLatestToast()), 5_000));
    }

    @Test
    public void ringtoneAsksToWriteSettingsThenForStorage() throws Exception {
        // Without write-settings access, the positive button opens ACTION_MANAGE_WRITE_SETTINGS
        // for this package, and the flow resumes when that screen returns.
        setCanWrite(false);
        choose(0, "Set as ringtone");
        clickDialog(Dialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.intent.getDataString());
        setCanWrite(true);
        // The result code is 0, yet the flow goes on because canWrite is now true, leading to the
        // storage request.
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        answerStorageRequest(true);
        Uri uri = awaitSound(RingtoneManager.TYPE_RINGTONE);
        // The stored ringtone must hold exactly the bytes of the bundled asset.
        assertArrayEquals(ByteStreams.toByteArray(screen.getAssets().open("Audio220910/track1.wav")),
                ByteStreams.toByteArray(screen.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void notificationSoundFromTheWebAfterTheRationale() throws Exception {
        setCanWrite(true);
        // Write access is on and the rationale flag is set, so nothing is requested until the
        // rationale dialog is accepted.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(2, "Set as notification sound");
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        clickDialog(Dialog.BUTTON_POSITIVE);
        answerStorageRequest(true);
        Uri uri = awaitSound(RingtoneManager.TYPE_NOTIFICATION);
        // The stored sound is the three bytes served for the web track.
        assertArrayEquals(new byte[] { 1, 2, 3 }, ByteStreams.toByteArray(screen.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void alarmSoundOnlyOnceEveryPermissionIsGranted() {
        setCanWrite(false);
        choose(1, "Set as alarm sound");
        // Declining the write-settings dialog starts nothing.
        clickDialog(Dialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        choose(1, "Set as alarm sound");
        clickDialog(Dialog.BUTTON_POSITIVE);
        // Returning from the settings screen with canWrite still false does not go on to a storage
        // request.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 0, null);
        host.pump();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        setCanWrite(true);
        choose(1, "Set as alarm sound");
        // A denied storage request stops the flow. After that, declining the rationale starts
        // neither a request nor any service.
        answerStorageRequest(false);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(1, "Set as alarm sound");
        clickDialog(Dialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertNull(shadowOf(host.app).getNextStartedService());

        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        choose(1, "Set as alarm sound");
        answerStorageRequest(true);
        // With both permissions granted and no rationale, the request goes straight through and
        // the alarm sound is set.
        awaitSound(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void soundsThatCannotBeSetSayWhy() {
        setCanWrite(true);
        // Both permissions are in place, so each refusal below comes from the track, the device or
        // the storage.
        shadowOf(host.app).grantPermissions(STORAGE);
        choose(3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // PHONE_TYPE_NONE removes Set as ringtone from the menu. A hand-made menu item in group 1
        // still reaches onContextItemSelected and gets a toast.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(choose(0, null).contains("Set as ringtone"));
        ShadowDialog.getLatestDialog().dismiss();
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals("Only a phone can have a ringtone", ShadowToast.getTextOfLatestToast());

        // Replacing track3 in the URL gives a path the server answers with 404, so the service
        // broadcasts an error and no alarm sound is stored.
        item(2).fileName = item(2).fileName.replace("track3", "gone");
        choose(2, "Set as alarm sound");
        awaitBroadcast(SetRingtoneService.BROADCAST_ERROR);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        // With storage removed, the request is refused with a toast before anything starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, "Set as notification sound");
        assertEquals("There is no external storage to hold the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToTextOfTheTrack() {
        choose(0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is Listening to followed by the row title.
        assertEquals("Listening to Track One", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Long-presses the row and picks the entry of its context menu (none: leaves it open); returns the entries.
    private List<String> choose(int position, String entry) {
        // Scrolling and pumping ensure the row has a view before findViewByPosition is called.
        list.scrollToPosition(position);
        host.pump();
        assertTrue(list.getLayoutManager().findViewByPosition(position).performLongClick());
        // The context menu is shown as a framework AlertDialog, and its ListView holds the entry
        // titles.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            entries.add(menu.getAdapter().getItem(i).toString());
        }
        if (entry != null) {
            assertTrue("no " + entry, entries.contains(entry));
            shadowOf(menu).performItemClick(entries.indexOf(entry));
            host.pump();
        }
        return entries;
    }

    private AudioItem item(int position) {
        // Reads the adapter's live playlist, so changes to an item's fileName affect later menu
        // actions on that row.
        return ((PlaylistAdapter) list.getAdapter()).playlist.getItem(position);
    }

    private Dialog awaitInfoDialog() {
        // Info dialogs are support-library AlertDialogs, which tells them apart from the context
        // menu's framework dialog. Each one is dismissed once found, so a later check cannot
        // mistake it for a new dialog.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        Dialog info = ShadowDialog.getLatestDialog();
        info.dismiss();
        return info;
    }

    private void clickDialog(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.pump();
    }

    // Answers the screen's storage permission request as the system does: as the result of its request screen.
    private void answerStorageRequest(boolean grant) {
        host.pump();
        // The permission request arrives as an activity started for result. The answer carries 0
        // for granted and -1 for denied, the values of PERMISSION_GRANTED and PERMISSION_DENIED.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        if (grant) {
            // The grant is made before the result is delivered, so a permission check made while
            // handling the result already sees it.
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { STORAGE })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { grant ? 0 : -1 });
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, answer);
    }

    private Uri awaitSound(int type) {
        Intent set = awaitBroadcast(SetRingtoneService.BROADCAST_RINGTONE_SET);
        // The broadcast type must match, and its URI must now be the system default for that sound
        // type.
        assertEquals(type, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        Uri uri = Uri.parse(set.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        return uri;
    }

    private Intent awaitBroadcast(String action) {
        // The shadow application keeps every broadcast, so the earliest match is returned even if
        // it was sent before the wait began.
        assertTrue(host.waitFor(() -> shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction())), 10_000));
        return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    // Settings.System.canWrite answers from the WRITE_SETTINGS app op.
    private void setCanWrite(boolean allowed) {
        // MODE_ERRORED makes canWrite answer false and MODE_ALLOWED makes it answer true.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
