/*
 * Four constants naming the app's top-level navigation sections.
 */
package com.seldevel.kdg.navigation;

public enum NavigationSection {
    HOME,
    TV_GUIDE,
    SETTINGS,
    RECORDING
}
