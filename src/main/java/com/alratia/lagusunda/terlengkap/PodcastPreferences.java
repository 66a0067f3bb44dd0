package com.alratia.lagusunda.terlengkap;

import android.content.Context;

/**
 * Player preferences. There is a single player type, so nothing is stored.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Always STREAM, and the context is not read.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
