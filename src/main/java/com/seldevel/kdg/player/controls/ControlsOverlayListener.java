/*
 * Single-method callback with no arguments and no result; implementers react only to the fact that
 * an overlay was hidden.
 */
package com.seldevel.kdg.player.controls;

/**
 * Told when a player overlay has been hidden.
 */
public interface ControlsOverlayListener
{
    void onOverlayHidden();
}
