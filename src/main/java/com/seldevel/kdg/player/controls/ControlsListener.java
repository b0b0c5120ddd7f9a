package com.seldevel.kdg.player.controls;

/**
 * The interface for the controls visibility state listener.
 */
public interface ControlsListener {
    /**
     * Notify the current state of the player controls.
     *
     * @param panelType
     *            The panel Type.
     * @param visible
     *            - {@code true} if the controls are visible, {@code false} if they are hidden.
     */
    void onControlChanged(int panelType, boolean visible);
}
