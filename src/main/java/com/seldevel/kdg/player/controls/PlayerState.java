/*
 * Int codes for the overlay state; NONE is 0, so a state field left at its default value means no
 * overlay holds the screen.
 */
package com.seldevel.kdg.player.controls;

/**
 * The state of the {@link PlayerOverlay}: which of its overlays holds the screen.
 */
public final class PlayerState
{
    public static final int NONE = 0;
    public static final int LOADING = 1;
    public static final int RESUME = 2;
    public static final int NO_INTERNET = 3;

    protected PlayerState()
    {}
}
