/*
 * Base class for interstitial ad helpers: subclasses supply the timing mode, readiness check and
 * load, while show() and the onClosed/onFailed callbacks decide when the caller's pending action
 * runs. Every exit path reports to AdManager. A single static receiver, added by registerReceiver
 * and removed by unregisterReceiver, listens for playback state broadcasts. On a Paused broadcast
 * it copies the current audio item when awaitingItem is set.
 */
package com.alratia.lagusunda.terlengkap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * The static fields are shared by every helper instance and by the receiver.
     */
    static boolean interstitialShown;
    /**
     * The receiver clears this after storing the item from a Paused broadcast, so only the first
     * such broadcast fills currentItem.
     */
    static boolean awaitingItem;
    static AudioItem currentItem;
    static Context appContext;
    boolean adsEnabled = true;
    /**
     * Cleared after it runs, so later steps in the same show cycle skip it.
     */
    private Runnable pendingAction;

    private static AudioServiceReceiver stateReceiver;

    /**
     * Repeat calls do nothing while a receiver is held. The filter matches the STATE_CHANGED
     * action in the default category.
     */
    static void registerReceiver(Context context) {
        if (stateReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.alratia.lagusunda.terlengkap.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            AudioCacheService.registerAppReceiver(context, stateReceiver, filter);
        }
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that isn't
     * registered. The field is nulled either way so registerReceiver can register again.
     */
    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if ("com.alratia.lagusunda.terlengkap.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                final String stateStr = intent.getStringExtra("com.alratia.lagusunda.terlengkap.extra.STATE");
                // valueOf throws if the extra is missing or is not a constant name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                // Only Paused is handled; other states have no effect.
                switch (state) {
                    case Paused:
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.alratia.lagusunda.terlengkap.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                }
            }
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getMode();

    protected abstract boolean canShow(Activity activity);

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        // In BEFORE_SHOW mode the action runs before loading; the later calls find pendingAction
        // null and skip it. AdManager hears that the interstitial is done once the load fails or
        // the ad closes.
        if (getMode() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
        }

        // A failed load runs the action here in every mode, and AFTER_SHOW also runs it after a
        // successful load. For example, ON_CLOSE with a failed load runs it now, but with a
        // successful load it waits for onClosed.
        boolean loaded = tryLoad(activity);
        if (!loaded || getMode() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }

        return loaded;
    }

    protected abstract boolean isReady();

    protected abstract boolean tryLoad(Activity activity);

    /**
     * Runs the action only in the two close modes, then notifies AdManager.
     */
    protected final void onClosed() {
        if (getMode() == ActionTiming.ON_CLOSE || getMode() == ActionTiming.ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }

    protected void onPrepare(Activity activity) {}

    /**
     * Only ON_CLOSE_OR_FAIL runs the action here, but AdManager is notified in every mode.
     */
    protected final void onFailed() {
        if (getMode() == ActionTiming.ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }
}
