/*
 * Declares one callback for any control interaction, plus int codes, starting at 1, for the
 * channel list and info buttons.
 */
package com.seldevel.kdg.player.controls;

/**
 * Told when the user works a player control.
 */
public interface PlayerCallback
{
    final class ControlType
    {
        public static final int CHANNEL_LIST_BUTTON = 1;
        public static final int INFO_BUTTON = 2;

        private ControlType()
        {}
    }

    void onControlsInteraction();
}
