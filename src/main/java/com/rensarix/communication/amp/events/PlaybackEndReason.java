/*
 * Reasons for playback ending. The constructor discards the int passed to each constant, so
 * nothing stores it.
 */
package com.rensarix.communication.amp.events;

public enum PlaybackEndReason {
    PLAYBACK_ENDED(1),
    PLAYBACK_ERROR(2),
    SDK_USER_EXIT(3),
    MEDIA_PLAYER_STOP(4);

    public static PlaybackEndReason[] copyValues() {
        return values().clone();
    }

    private PlaybackEndReason(int i) {
    }
}
