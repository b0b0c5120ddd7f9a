/*
 * Two no-argument callbacks: one for the overlay being hidden, one for the player being ready.
 */
package com.seldevel.kdg.player.controls;

/**
 * Told when the player's overlay has been hidden and when the player is ready.
 */
public interface OverlayHiddenListener
{
    void onOverlayHidden();

    void onPlayerReady();
}
