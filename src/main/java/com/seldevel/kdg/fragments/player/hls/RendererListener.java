/*
 * Receives, keyed by the request id, either the built track renderers or the failure that
 * prevented them.
 */
package com.seldevel.kdg.fragments.player.hls;

import com.google.android.exoplayer.TrackRenderer;

public interface RendererListener {
    void onRenderersBuilt(String requestId, TrackRenderer[] renderers);

    void onError(String requestId, Exception cause);
}
