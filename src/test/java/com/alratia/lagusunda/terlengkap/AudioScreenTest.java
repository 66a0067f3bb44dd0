/*
 * Launches the Audio220910 screen under Robolectric and checks that its list fills with the four
 * shipped tracks, the first titled Track One.
 */
package com.alratia.lagusunda.terlengkap;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    @Test
    public void startShowsTheShippedTracks() {
        AndroidHost host = new AndroidHost();
        Audio220910 screen = Robolectric.buildActivity(Audio220910.class).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list fills asynchronously, so waitFor polls for up to ten seconds, and the wait
        // needs a laid-out child before getChildAt(0) is read.
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4 && list.getChildCount() > 0, 10_000));
        TextView first = (TextView) list.getChildAt(0).findViewById(R.id.row_title);
        assertEquals("Track One", first.getText().toString());
    }
}
