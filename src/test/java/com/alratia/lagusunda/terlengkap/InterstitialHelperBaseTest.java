/*
 * Tests InterstitialHelperBase in two ways. A stub subclass drives show, onClosed and onFailed to
 * check when the caller's action runs under each ActionTiming mode. A full screen run checks the
 * static receiver that keeps the item playing at the first pause after awaitingItem is set. The
 * helper's state is static, so the second test sets awaitingItem and currentItem itself and
 * unregisters the receiver when it ends.
 */
package com.alratia.lagusunda.terlengkap;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /** What an ad network's helper would be: a mode and whether its ad loads. */
    static class Interstitial extends InterstitialHelperBase {
        final int mode;
        final boolean loads;
        /**
         * Shared with the show helper below, so the stub's load attempts and the test's callbacks
         * land in one ordered log.
         */
        final List<String> events;

        Interstitial(int mode, boolean loads, List<String> events) {
            this.mode = mode;
            this.loads = loads;
            this.events = events;
        }

        @Override protected int getMode() { return mode; }
        /**
         * canShow allows every show, so the loads flag alone decides both readiness and load
         * success.
         */
        @Override protected boolean canShow(Activity activity) { return true; }
        @Override protected boolean isReady() { return loads; }
        @Override protected boolean tryLoad(Activity activity) {
            events.add("load");
            return loads;
        }
    }

    /**
     * Runs one show with a logging action, then replays each name in after as an ad callback. The
     * name is logged before the callback, so the log shows whether the action ran before or after
     * it. Any name other than closed counts as a failure.
     */
    private static List<String> show(int mode, boolean loads, String... after) {
        List<String> events = new ArrayList<>();
        Interstitial ad = new Interstitial(mode, loads, events);
        // show returns whether the ad loaded; a null activity is enough because the stub never
        // uses it.
        assertEquals(loads, ad.show(null, () -> events.add("action")));
        for (String event : after) {
            events.add(event);
            if (event.equals("closed")) ad.onClosed(); else ad.onFailed();
        }
        return events;
    }

    @Test
    public void theActionRunsOnceAtTheTimeTheModeSays() {
        assertEquals(List.of("action", "load", "closed"), show(ActionTiming.BEFORE_SHOW, true, "closed"));
        assertEquals(List.of("load", "action", "closed"), show(ActionTiming.AFTER_SHOW, true, "closed"));
        // With ON_CLOSE and two closes, the action follows only the first close and the second
        // adds nothing, so the action runs once.
        assertEquals(List.of("load", "closed", "action", "closed"), show(ActionTiming.ON_CLOSE, true, "closed", "closed"));
        // ON_CLOSE does not treat a failure as a close: the action does not run at all here.
        assertEquals(List.of("load", "failed"), show(ActionTiming.ON_CLOSE, true, "failed"));
        // ON_CLOSE_OR_FAIL runs the action on the failure, and the later close does not run it
        // again.
        assertEquals(List.of("load", "failed", "action", "closed"), show(ActionTiming.ON_CLOSE_OR_FAIL, true, "failed", "closed"));
        // An ad that does not load never holds the caller up, whatever the mode.
        assertEquals(List.of("load", "action", "closed"), show(ActionTiming.ON_CLOSE, false, "closed"));
        // BEFORE_SHOW runs the action before the load is tried, even when that load fails.
        assertEquals(List.of("action", "load"), show(ActionTiming.BEFORE_SHOW, false));
    }

    @Test
    public void theReceiverKeepsTheItemOfTheFirstPauseAfterItIsAskedFor() {
        AndroidHost host = new AndroidHost();
        ActivityController<Audio220910> controller = Robolectric.buildActivity(Audio220910.class).setup();
        Audio220910 screen = controller.get();
        InterstitialHelperBase.registerReceiver(host.app);
        // the screen's receivers and this one hear this app's broadcasts alone
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            // Masking with RECEIVER_NOT_EXPORTED keeps the check true when a receiver also has
            // other flags set.
            assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
        }
        // Arms the receiver to capture the next pause and clears any item left over from an
        // earlier test.
        InterstitialHelperBase.awaitingItem = true;
        InterstitialHelperBase.currentItem = null;
        AudioService service = host.service(AudioService.class);
        // The test waits for the service to hold the four-item playlist before it selects a row.
        assertTrue(host.waitFor(() -> service.getPlaylist() != null && service.getPlaylist().size() == 4, 10_000));

        screen.onItemSelected(1);
        assertTrue(host.waitFor(service::isPlaying, 5_000));
        screen.findViewById(R.id.pause).performClick();
        assertTrue(host.waitFor(service::isPaused, 5_000));
        // Position 1 is the second track, so the receiver kept track2.wav and disarmed itself by
        // clearing awaitingItem.
        assertEquals("track2.wav", InterstitialHelperBase.currentItem.fileName);
        assertFalse(InterstitialHelperBase.awaitingItem);

        // A later pause, of another track, leaves the kept item alone.
        screen.onItemSelected(0);
        assertTrue(host.waitFor(service::isPlaying, 5_000));
        screen.findViewById(R.id.pause).performClick();
        assertTrue(host.waitFor(service::isPaused, 5_000));
        assertEquals("track2.wav", InterstitialHelperBase.currentItem.fileName);
        InterstitialHelperBase.unregisterReceiver(host.app);
    }
}
