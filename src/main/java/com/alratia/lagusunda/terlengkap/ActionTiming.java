package com.alratia.lagusunda.terlengkap;

/** When an interstitial helper runs the action it was given, relative to the ad. */
public final class ActionTiming {
    /**
     * Plain int codes from 0 to 3 rather than an enum.
     */
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_CLOSE = 2;
    public static final int ON_CLOSE_OR_FAIL = 3;

    private ActionTiming() {}
}
