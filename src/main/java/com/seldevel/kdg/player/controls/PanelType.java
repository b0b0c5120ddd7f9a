/*
 * Holds the panel codes as int constants numbered 1 to 9, with no two alike and none equal to 0,
 * so a listener can switch on a single int given together with a visibility flag.
 */
package com.seldevel.kdg.player.controls;

/**
 * The player panels whose visibility is reported through {@link ControlsListener#onControlChanged(int, boolean)}.
 */
public final class PanelType
{
    /** The top and bottom control docks. */
    public static final int DOCKS = 1;
    public static final int CHANNEL_LIST = 2;
    public static final int INFO_PANEL = 3;
    /** The volume popup. */
    public static final int VOLUME_PANEL = 4;
    public static final int VOLUME_BUTTON = 5;
    /** A tutorial popup or coach mark. */
    public static final int TUTORIAL = 6;
    /** Asks the overlay controller to show the next tutorial not seen yet. */
    public static final int TUTORIAL_TRIGGER = 7;
    /** The multitask (mini) player. */
    public static final int MULTITASK_PLAYER = 8;
    public static final int ERROR_MESSAGE = 9;

    /**
     * Protected rather than private, so the constants class can still be subclassed, while code
     * outside the package that doesn't subclass it can't create one.
     */
    protected PanelType()
    {}
}
