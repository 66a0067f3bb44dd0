/*
 * Plays tracks from the Audio220910 screen through AudioService under Robolectric, where
 * AndroidHost makes every track decode as 90 seconds, and checks what the screen shows at each
 * step. Most tests open the screen, wait until its list holds four laid-out rows, then tap rows,
 * click buttons and pick menu items. Each helper pumps the host so the screen's intents reach the
 * service. idle() moves the main looper's clock forward so playback progress, the pause blink and
 * track ends all happen. The last test checks Playlist's next and previous rules on their own,
 * without a screen.
 */
package com.alratia.lagusunda.terlengkap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback from the audio screen through AudioService, and the play order rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    /**
     * A new host for each test, so service instances, bindings and the media length provider never
     * carry over.
     */
    private AndroidHost host;
    private ActivityController<Audio220910> controller;
    private Audio220910 screen;
    private RecyclerView list;
    private AudioService service;
    /**
     * In the rules test, at the last track with repeat off, next(ENDED) returns false while
     * next(MANUAL) wraps to 0; with ONE_TRACK, ENDED stays on the track and MANUAL moves on.
     */
    private static final Playlist.AdvanceReason ENDED = Playlist.AdvanceReason.TRACK_ENDED;
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;

    @Before
    public void setUp() {
        host = new AndroidHost();
    }

    /**
     * Plays row 0, pauses and resumes, switches tracks while paused, then stops.
     */
    @Test
    public void tapPlaysThenPauseBlinksAndResumesAndStopResets() {
        open();
        tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals("Track One", text(R.id.track_title));
        // TRACK_LENGTH_MS is 90000 ms, which is 90 s and formats as 1:30.
        assertEquals("1:30", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play) && bar.isEnabled());
        assertTrue(rowShowsState(0) && !rowShowsState(1));
        idle(3000);
        // Three seconds of device time, checked against 2000 to leave room for how often the bar
        // is updated.
        assertTrue(bar.getProgress() >= 2000);
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused() && shown(R.id.play));
        int at = service.getCurrentPosition();
        // While paused the current time blinks: hidden after 500 ms, shown again after 1000 ms,
        // with the position unchanged.
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
        assertEquals(at, service.getCurrentPosition());

        click(R.id.play);
        assertTrue(service.isPlaying() && shown(R.id.pause) && index() == 0);
        // Resuming continues from the paused point, within 500 ms of it.
        assertTrue(service.getCurrentPosition() >= at && service.getCurrentPosition() < at + 500);

        // Another track while paused starts from its beginning
        click(R.id.pause);
        tapRow(1);
        assertTrue(index() == 1 && service.getCurrentPosition() < 500);

        menu(R.id.stop);
        assertTrue(service.isStopped() && shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, bar.getProgress());
    }

    /**
     * Next and prev move through this list while it plays, and a tap on the seek bar seeks the
     * service.
     */
    @Test
    public void skipAndSeekWhileThisListPlays() {
        open();
        tapRow(0);
        click(R.id.next);
        assertTrue(service.isPlaying() && index() == 1);
        assertEquals("Track Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, index());
        assertEquals("Track One", text(R.id.track_title));

        // A drag a third of the way along the bar
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A third of 90000 ms is 30000; the accepted range of 20000 to 40000 allows for the bar's
        // padding.
        float x = bar.getWidth() / 3f, y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Delivers the seek to the service before the bar and the position are compared.
        host.pump();
        int to = bar.getProgress();
        assertTrue(to > 20_000 && to < 40_000);
        assertEquals(to, service.getCurrentPosition());
        assertEquals(TimeFormatter.format(to), text(R.id.time_current));
    }

    /**
     * Clicks next before the list has loaded, then has the service play another playlist while
     * this screen only moves its selection.
     */
    @Test
    public void prevNextMoveTheSelectionUnlessThisListPlays() {
        controller = Robolectric.buildActivity(Audio220910.class).setup();
        screen = controller.get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", toast());
        awaitList();

        // The service plays another list
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder("Audio220910/other", "Other");
        // A one-track playlist handed straight to the service and started with its play action, so
        // the service plays a list other than this screen's.
        other.addTracks(new String[] {"track2.wav"}, new String[] {"B"}, new String[] {""}, new String[] {"FILE"});
        service.setPlaylist(other.build());
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class));
        assertTrue(host.waitFor(service::isPlaying, 5000));

        click(R.id.next);
        click(R.id.next);
        // While another list plays, next and prev only move this screen's bold selection, and the
        // service keeps playing "Other".
        assertTrue(rowBold(1) && !rowBold(0));
        click(R.id.prev);
        assertTrue(rowBold(0) && !rowBold(1));
        assertEquals("Other", service.getPlaylist().title);
        assertTrue(service.isPlaying() && shown(R.id.play));

        // Play starts the selected track of this list
        click(R.id.play);
        assertTrue(service.isPlaying() && shown(R.id.pause) && index() == 0);
        assertEquals("Track One", text(R.id.track_title));
    }

    /**
     * Each track end is reached by idling 91 s, one second past the 90 s length.
     */
    @Test
    public void trackEndFollowsRepeatModeAndShuffleOrder() {
        open();
        menu(R.id.repeat_mode_single);
        tapRow(0);
        idle(91_000);
        // With single repeat, the ended track starts again at the same index, less than 2 s in.
        assertTrue(service.isPlaying() && index() == 0 && service.getCurrentPosition() < 2000);

        // All tracks: the last one wraps to the first
        menu(R.id.repeat_mode_all);
        click(R.id.prev);
        // Prev from the first row wraps to the last, index 3.
        assertEquals(3, index());
        idle(91_000);
        assertTrue(service.isPlaying() && index() == 0);

        // Shuffled, the next track is the next in the play order
        click(R.id.indicator_shuffle);
        List<Integer> order = service.getPlaylist().order;
        // The track after 0 in the play order, modulo 4, so if 0 comes last the first entry
        // follows.
        int expected = order.get((order.indexOf(0) + 1) % 4);
        idle(91_000);
        assertEquals(expected, index());

        // Off: playback stops after the last track
        click(R.id.indicator_shuffle);
        menu(R.id.repeat_mode_off);
        tapRow(0);
        click(R.id.prev);
        assertEquals(3, index());
        idle(91_000);
        // With repeat off, the end of the last track stops playback and resets the time to 0:00.
        assertTrue(service.isStopped() && shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    /**
     * Toggles shuffle and cycles repeat with the indicators, then rebuilds the screen and checks
     * that the icons, tints and menu checks still match the service.
     */
    @Test
    public void shuffleAndRepeatChoicesShowAndLastAcrossRestarts() {
        open();
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        // The shuffle tint while shuffle is off, compared with the tint after the click.
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        click(R.id.indicator_repeat);
        // Two repeat clicks step from off to one track, then to all tracks.
        assertEquals("Repeating the current song", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertMenuChecked(R.id.shuffle_mode_on, R.id.repeat_mode_all);
        menu(R.id.repeat_mode_single);

        // The activity is destroyed and a new one opened; the repeat and shuffle choices must show
        // there too.
        controller.pause().stop().destroy();
        open();
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(on, repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, image(repeat));
        assertEquals(on, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertMenuChecked(R.id.shuffle_mode_on, R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertMenuChecked(R.id.shuffle_mode_off, R.id.repeat_mode_single);
        click(R.id.indicator_repeat);
        // From one track a click moves on, and the icon goes back to the plain repeat image.
        assertEquals(R.drawable.ic_repeat_black_24dp, image(repeat));
    }

    /**
     * Shares the current track, scrolls back to it and makes the decoder fail during playback.
     */
    @Test
    public void shareNamesTheTrackAndPlayerErrorsReachTheBar() {
        open();
        menu(R.id.goto_current_track);
        assertEquals("No current track", toast());
        tapRow(1);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Track Two", share.getStringExtra(Intent.EXTRA_TEXT));

        // Scrolled away, "Go to current track" brings the playing row back into view
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        list.scrollToPosition(3);
        idle(20);
        assertTrue(rows.findFirstCompletelyVisibleItemPosition() > 1);
        menu(R.id.goto_current_track);
        idle(20);
        assertEquals(1, rows.findFirstCompletelyVisibleItemPosition());
        // Only the earlier "No current track" toast was shown, so going to a current track adds
        // none.
        assertEquals(1, ShadowToast.shownToastCount());

        // The decoder fails one second into the next track
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AndroidHost.TRACK_LENGTH_MS, 0);
            // The error comes 1000 ms into playback with codes 1 and 0; idling 1500 ms passes that
            // point.
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        tapRow(0);
        idle(1500);
        assertTrue(service.isStopped() && shown(R.id.play));
        assertEquals("Unable to play this track (error 1)", text(R.id.track_title));
    }

    /**
     * Drives Playlist directly over three tracks.
     */
    @Test
    public void repeatModeAndShuffleOrderDecideTheNextTrack() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio220910/rules", "Rules");
        String[] files = {"a.wav", "b.wav", "c.wav"};
        builder.addTracks(files, files, files, new String[] {"FILE", "FILE", "FILE"});
        Playlist p = builder.build();
        assertNext(p, ENDED, 0);
        // At the last track with repeat off, the end of the track does not advance, yet a manual
        // next wraps to 0 and previous from 0 wraps back to 2.
        p.setCurrentIndex(2);
        assertFalse(p.next(ENDED));
        assertNext(p, MANUAL, 0);
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // One track: ENDED keeps index 2, while MANUAL moves on and wraps to 0.
        assertNext(p, ENDED, 2);
        assertNext(p, MANUAL, 0);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertNext(p, ENDED, 0);

        // Shuffled, the play order is 2, 0, 1; sequential ignores it
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.order = new ArrayList<>(Arrays.asList(2, 0, 1));
        // From -1, ENDED takes the first in the order, 2, then 0. Previous steps back to 2. At 1,
        // the last in the order, ENDED fails with repeat off. Sequential then moves from 1 to 2 by
        // index.
        p.setCurrentIndex(-1);
        assertNext(p, ENDED, 2);
        assertNext(p, ENDED, 0);
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(1);
        assertFalse(p.next(ENDED));
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertNext(p, ENDED, 2);
    }

    /**
     * Asserts that the move happened and landed on index.
     */
    private static void assertNext(Playlist p, Playlist.AdvanceReason reason, int index) {
        assertTrue(p.next(reason));
        assertEquals(index, p.getCurrentIndex());
    }

    // Opens the screen and waits for the playlist manager to expand its list
    private void open() {
        controller = Robolectric.buildActivity(Audio220910.class).setup();
        screen = controller.get();
        awaitList();
    }

    /**
     * The list is ready when its adapter holds four items and at least one row is laid out; the
     * service is fetched only then.
     */
    private void awaitList() {
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && list.getChildCount() > 0, 10_000));
        service = host.service(AudioService.class);
    }

    /**
     * Waits up to 5 s, since the tap reaches the service only when the host pumps.
     */
    private void tapRow(int row) {
        list.getChildAt(row).performClick();
        assertTrue(host.waitFor(service::isPlaying, 5000));
    }

    /**
     * Pumps so the click reaches the service, then idles 20 ms so the screen can update from the
     * result.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
        idle(20);
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }

    // Runs the main thread's work for that much device time
    private void idle(long ms) {
        // idleFor runs the tasks due within that span of device time, so timers and playback
        // advance without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    // The options menu as it shows when opened
    private void assertMenuChecked(int shuffleItem, int repeatItem) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu applies the check marks, as it would when the menu opens.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(shuffleItem).isChecked());
        assertTrue(menu.findItem(repeatItem).isChecked());
    }

    private int index() {
        return service.getPlaylist().getCurrentIndex();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static int image(ImageButton button) {
        // Compares drawables by the resource they were loaded from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean rowShowsState(int row) {
        return list.getChildAt(row).findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
    }

    private boolean rowBold(int row) {
        Typeface face = ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getTypeface();
        // A null typeface counts as not bold.
        return face != null && face.getStyle() == Typeface.BOLD;
    }
}
