package com.alratia.lagusunda.terlengkap;

/**
 * The kinds of player the app can use. Only streaming through MediaPlayer exists.
 */
public enum PlayerType {
    /**
     * The only value, so every non-null PlayerType is STREAM.
     */
    STREAM
}
