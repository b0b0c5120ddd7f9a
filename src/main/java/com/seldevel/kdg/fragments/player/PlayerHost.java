/*
 * Lets loading code reach a player's handler, video renderer listener and surface check.
 */
package com.seldevel.kdg.fragments.player;

import android.os.Handler;

import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;

public interface PlayerHost {
    Handler getHandler();

    MediaCodecVideoTrackRenderer.EventListener getEventListener();

    void ensureSurface();
}
