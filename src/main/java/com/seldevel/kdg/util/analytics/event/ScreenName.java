package com.seldevel.kdg.util.analytics.event;

/** Analytics "screen" - used for screen-changes */
public final class ScreenName {

    /** The name of the screen */
    public String name;

    /**
     * Class Constructor.
     * @param name The screen's name
     */
    public ScreenName(String name) {
        // Stored as given, including null. The field is public and can be changed later.
        this.name = name;
    }
}
