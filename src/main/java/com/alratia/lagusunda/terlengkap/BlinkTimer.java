package com.alratia.lagusunda.terlengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeating timer on the main thread. The caller posts runnable to start it and clears running
 * (and removes the callbacks) to stop it.
 */
public class BlinkTimer {
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable runnable;
    public long interval = 500;
    public boolean running = false;

    public BlinkTimer(final Runnable r) {
        // The wrapper reposts itself every interval ms while running is true. Once running is
        // cleared, r still runs one more time unless the pending callback is also removed.
        runnable = new Runnable() {

            @Override
            public void run() {
                if (r != null) {
                    r.run();
                }
                // Post again only while the timer is marked as running
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
