package com.alratia.lagusunda.terlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric (used by the tests and by StartApp): it runs
 * each service the app starts, stops or binds, destroys a service that stopped itself, and stands
 * in for the device's media decoder by giving every track a length.
 */
final class AndroidHost {
    static final int TRACK_LENGTH_MS = 90_000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    private int nextStartId = 1;

    AndroidHost() {
        // Every data source reports TRACK_LENGTH_MS (90_000 ms, shown as "1:30") and a preparation
        // delay of 0, so prepare finishes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_LENGTH_MS, 0));
        AudioService audio = service(AudioService.class);
        // Binding to AudioService hands back the binder of the same instance that service()
        // returns, so the screen and the test see one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    /** The running instance of a service, created as Android would on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // There is at most one controller per class, as Android runs one instance of each service.
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Delivers what the app asked of the system so far and runs the main thread's due work. */
    void pump() {
        Intent intent;
        // Starts are delivered first, then explicit stops, then self-stops. A stop that comes in
        // the same pump as a start therefore follows it.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = serviceClass(intent);
            service(type);
            // Start ids count up across all services and are never reused, so an old stopSelf(id)
            // cannot match a later start.
            int startId = nextStartId++;
            lastStartId.put(type, startId);
            running.get(type).withIntent(intent).startCommand(0, startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            destroy(serviceClass(intent));
        }
        // This loops over a copy because destroy() removes entries from running.
        for (Class<?> type : running.keySet().toArray(new Class<?>[0])) {
            ShadowService shadow = shadowOf(running.get(type).get());
            if (shadow.isStoppedBySelf()) {
                // stopSelf() stops at once; stopSelf(id) only once the last start was handled.
                int id = shadow.getStopSelfId();
                if (id == 0 || id == lastStartId.get(type)) {
                    destroy(type);
                }
                else {
                    // The self-stop is cleared so that a later pump does not act on it again.
                    ReflectionHelpers.setField(shadow, "selfStopped", false);
                    ReflectionHelpers.setField(shadow, "stopSelfId", 0);
                }
            }
        }
        // Main-thread work posted by onStartCommand or onDestroy runs inside this same pump.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds; false when it did not within the time. */
    boolean waitFor(BooleanSupplier condition, long millis) {
        // This uses wall-clock time because the work runs on real threads. The condition is
        // checked at least once, even with a zero wait.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The sleep gives background downloads and the HTTP server time to move on.
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
    }

    private void destroy(Class<?> type) {
        ServiceController<? extends Service> controller = running.remove(type);
        if (controller != null) {
            // A type that is not running is ignored.
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The intent must name an explicit component, and its class is looked up by that name.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
