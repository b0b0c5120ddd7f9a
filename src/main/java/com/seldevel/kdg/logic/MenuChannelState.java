/*
 * Lazily created singleton holding two public long fields that start at zero; getInstance is
 * synchronized so only one instance is made, while the fields are plain values read and written
 * directly.
 */
package com.seldevel.kdg.logic;

/**
 * When the main menu was last loaded and how often it is reloaded, both in milliseconds. Zero
 * means not yet known; MainActivity then reads the stored values.
 */
public final class MenuChannelState {

    private static MenuChannelState instance;

    public long lastLoadTime;
    public long updateIntervalMillis;

    private MenuChannelState() {
    }

    public static synchronized MenuChannelState getInstance() {
        if (instance == null) {
            instance = new MenuChannelState();
        }
        return instance;
    }
}
