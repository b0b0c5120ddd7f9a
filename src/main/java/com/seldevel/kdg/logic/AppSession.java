/*
 * Lazily created process-wide singleton whose only state is the public rootMenu field; getInstance
 * is synchronized so concurrent first calls share one instance, while rootMenu is a plain field
 * read and written directly.
 */
package com.seldevel.kdg.logic;

import com.seldevel.sdk.catalog.MenuItem;

/**
 * Holds the main menu loaded at start for the screens that read it.
 */
public final class AppSession {

    private static AppSession instance;

    /**
     * The root of the main menu (MainMenuID); null until MainMenuLoader has loaded it.
     */
    public MenuItem rootMenu;

    private AppSession() {
    }

    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }
}
