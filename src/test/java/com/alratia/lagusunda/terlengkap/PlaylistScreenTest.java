/*
 * Runs the Audio220910 screen through one long lifecycle and logs the bare names of the playlist
 * manager's replies. A first start must expand, show and save the list. A refresh must show a
 * spinning action view until a new expansion arrives. A refresh during playback must hand the new
 * list to AudioService with the playing row still current. Leaving saves the list, and coming back
 * reloads it at the row the service has moved to. find walks the view tree to reach the toolbar.
 */
package com.alratia.lagusunda.terlengkap;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private static final String BROADCAST = "com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.broadcast.";

    /**
     * Bare reply names in arrival order, cleared before each step so contains only sees that
     * step's replies.
     */
    private final List<String> received = new ArrayList<>();

    @Test
    public void refreshLeaveAndComeBack() {
        AndroidHost host = new AndroidHost();
        // The loaded playlist is static, so a list left by another test is cleared to force the
        // first start to expand.
        Audio220910_PlaylistManager.setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
        filter.addAction(BROADCAST + "PLAYLIST_SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);

        // First start: no saved file yet, so the list is expanded, shown and saved.
        ActivityController<Audio220910> controller = Robolectric.buildActivity(Audio220910.class).setup();
        Audio220910 screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits for the save, the last step of a first start, and for at least two laid-out rows,
        // because row 1 is clicked later.
        assertTrue(host.waitFor(() -> received.contains("PLAYLIST_SAVED")
                && list.getAdapter().getItemCount() == 4 && list.getChildCount() > 1, 10_000));
        // The first reply is an expansion and not a load, because no saved file existed yet.
        assertEquals("PLAYLIST_EXPANDED", received.get(0));

        // Refresh (the menu calls onOptionsItemSelected): the spinner turns until the list is back.
        Toolbar toolbar = find(screen.getWindow().getDecorView(), Toolbar.class);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isVisible());
        received.clear();
        // Calls the handler directly; the action view must expand at once and collapse after
        // PLAYLIST_EXPANDED arrives.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView().isShown());
        assertTrue(host.waitFor(() -> received.contains("PLAYLIST_EXPANDED"), 10_000));
        assertFalse(refresh.isActionViewExpanded());

        // Play the second track.
        list.getChildAt(1).performClick();
        AudioService service = host.service(AudioService.class);
        assertTrue(host.waitFor(() -> service.isPlaying(), 10_000));
        // Kept to prove that the next refresh replaces the adapter's playlist object.
        Playlist playing = ((PlaylistAdapter) list.getAdapter()).playlist;

        // Refresh while it plays: the rebuilt list keeps that row current and marked, and Next
        // plays the row after it.
        received.clear();
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(host.waitFor(() -> received.contains("PLAYLIST_EXPANDED"), 10_000));
        Playlist before = ((PlaylistAdapter) list.getAdapter()).playlist;
        // The refresh yields a new object, which is also the service's playlist, with index 1, the
        // playing row, as current.
        assertNotSame(playing, before);
        assertSame(before, service.getPlaylist());
        assertEquals(1, before.getCurrentIndex());
        // A visible row_state marks row 1 as the playing row.
        View state = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        screen.findViewById(R.id.next).performClick();
        // Next takes effect once the looper is pumped, moving the index from 1 to 2, which is
        // Track Three.
        host.pump();
        assertEquals(2, before.getCurrentIndex());
        assertEquals("Track Three", service.getCurrentItem().title);

        // Leave: the list is saved; the service moves on a row meanwhile; come back: the list is
        // reloaded with the row that plays now as current.
        received.clear();
        // Pausing and stopping the screen saves the list at index 2. The service is then advanced
        // through its next action while the screen is away.
        controller.pause().stop();
        assertTrue(host.waitFor(() -> received.contains("PLAYLIST_SAVED"), 10_000));
        host.app.startService(new Intent(service.getNextAction(), null, host.app, AudioService.class));
        host.pump();
        received.clear();
        // The saved file held index 2, so the index 3 asserted below can only come from the
        // service's current position.
        controller.restart().start().resume();
        assertTrue(host.waitFor(() -> received.contains("PLAYLIST_LOADED"), 10_000));
        Playlist after = ((PlaylistAdapter) list.getAdapter()).playlist;
        assertNotSame(before, after);
        assertSame(after, service.getPlaylist());
        assertEquals(3, after.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Live Radio", service.getCurrentItem().title);

        // A new start finds the fresh file and loads it instead of expanding.
        controller.pause().stop().destroy();
        received.clear();
        // A brand new activity finds the file saved moments ago and must load it without
        // expanding.
        Audio220910 next = Robolectric.buildActivity(Audio220910.class).setup().get();
        RecyclerView nextList = (RecyclerView) next.findViewById(R.id.recycler);
        assertTrue(host.waitFor(() -> received.contains("PLAYLIST_LOADED")
                && nextList.getAdapter().getItemCount() == 4, 10_000));
        assertFalse(received.contains("PLAYLIST_EXPANDED"));
    }

    /**
     * Depth-first search that returns the first view of the given type, the starting view
     * included, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
