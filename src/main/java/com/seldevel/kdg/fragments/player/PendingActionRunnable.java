/*
 * Lets the fragment's runPendingAction be posted or scheduled wherever a Runnable is accepted; it
 * holds the fragment for as long as the runnable itself is kept.
 */
package com.seldevel.kdg.fragments.player;

/**
 * Runnable that hands control to the fragment's pending action when it is posted.
 */
public final class PendingActionRunnable implements Runnable {
    final PlayerFragment fragment;

    public PendingActionRunnable(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.runPendingAction();
    }
}
