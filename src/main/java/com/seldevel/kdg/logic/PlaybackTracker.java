/*
 * Supplies a single MediaPlayerAdapter instance for reporting playback events to the tracking
 * library. Position, bitrate and buffer size are fixed values rather than measured ones. Each
 * event override forwards to the adapter only when the inherited _eventBus field is set, so events
 * that arrive before then are dropped.
 */
package com.seldevel.kdg.logic;

import com.rensarix.metrics.mediaplayer.MediaPlayerAdapter;

/**
 * Tracks the Playback on Rensarix.
 */
public final class PlaybackTracker extends MediaPlayerAdapter {
    private static PlaybackTracker instance = null;

    /**
     * Creation is lazy and synchronized, so concurrent first calls still share one instance.
     */
    public synchronized static PlaybackTracker getInstance() {
        if (instance == null) {
            instance = new PlaybackTracker();
        }
        return instance;
    }

    private PlaybackTracker() {
    }

    /**
     * Always reports 0 as the playback position.
     */
    @Override
    public final long getCurrentPlaybackPositionMs() {
        return 0;
    }

    /**
     * Bitrate and buffer size both report -1.
     */
    @Override
    public final long getCurrentPlaybackBitrate() {
        return -1;
    }

    @Override
    public final long getCurrentPlayerBufferSize() {
        return -1;
    }

    /**
     * The same null check guards every event override below; the superclass is called only once
     * _eventBus has been set.
     */
    @Override
    public final void onMediaPlayerStart() {
        if (_eventBus != null) {
            super.onMediaPlayerStart();
        }
    }

    @Override
    public final void onMediaPlayerRewind() {
        if (_eventBus != null) {
            super.onMediaPlayerRewind();
        }
    }

    @Override
    public final void onMediaPlayerFastForward() {
        if (_eventBus != null) {
            super.onMediaPlayerFastForward();
        }
    }

    @Override
    public final void onMediaPlayerMute() {
        if (_eventBus != null) {
            super.onMediaPlayerMute();
        }
    }

    @Override
    public final void onMediaPlayerUnmute() {
        if (_eventBus != null) {
            super.onMediaPlayerUnmute();
        }
    }

    @Override
    public final void onMediaPlayerSetVolume(double level) {
        if (_eventBus != null) {
            super.onMediaPlayerSetVolume(level);
        }
    }

    @Override
    public final void onMediaPlayerPlaybackComplete() {
        if (_eventBus != null) {
            super.onMediaPlayerPlaybackComplete();
        }
    }

    @Override
    public final void onMediaPlayerPlaybackError(Exception e) {
        if (_eventBus != null) {
            super.onMediaPlayerPlaybackError(e);
        }
    }

    @Override
    public final void onMediaPlayerPrepared() {
        if (_eventBus != null) {
            super.onMediaPlayerPrepared();
        }
    }

    @Override
    public final void onMediaPlayerFramesDropped(int count) {
        if (_eventBus != null) {
            super.onMediaPlayerFramesDropped(count);
        }
    }

    @Override
    public final void onMediaPlayerFreezeFrame(int durationInMS) {
        if (_eventBus != null) {
            super.onMediaPlayerFreezeFrame(durationInMS);
        }
    }
}
