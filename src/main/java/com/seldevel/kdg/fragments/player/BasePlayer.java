/*
 * Base for the app's players that adds playback reporting on top of BasePlayerView. onEvent passes
 * each event to the superclass and mirrors play, stop, pause, load and finish to PlaybackTracker,
 * using the stopped flag so a repeated stop is reported once until first_play clears it. onError
 * reports failures to the tracker after the superclass handles them. getPlaybackUri resolves
 * filePath, sending it through IQPegasus when an instance exists.
 */
package com.seldevel.kdg.fragments.player;

import android.content.Context;
import android.net.Uri;

import com.rensarix.android.IQPegasus;
import com.seldevel.kdg.logic.PlaybackTracker;
import com.seldevel.sdk.player.BasePlayerView;
import com.seldevel.sdk.player.PlayerTypes.PlayerError;
import com.seldevel.sdk.player.PlayerTypes.PlayerEvent;

public abstract class BasePlayer extends BasePlayerView {
    /**
     * True once a stop has been passed on; only first_play clears it.
     */
    private boolean stopped;
    /** When set, the engine's video view keeps the screen on while playing. */
    protected boolean keepScreenOn;

    public BasePlayer(Context context) {
        super(context);
    }

    protected final Uri getPlaybackUri() {
        Uri parse = Uri.parse(this.filePath);
        // Without an IQPegasus instance the parsed filePath is used unchanged; otherwise its
        // getMediaUri result is returned.
        return IQPegasus.getInstance() == null ? parse : IQPegasus.getInstance().getMediaUri(parse);
    }

    @Override
    public final void onError(PlayerError error, String message) {
        super.onError(error, message);
        // For example, an unkonwn error with an empty message is reported as "Error: unkonwn, with
        // message ".
        PlaybackTracker.getInstance().onMediaPlayerPlaybackError(new Exception(String.format("Error: %s, with message %s", new Object[] {error, message})));
    }

    @Override
    public final void onEvent(PlayerEvent playerEvent) {
        // A repeated stop is swallowed until the next first_play.
        if (playerEvent != PlayerEvent.stop || !this.stopped) {
            super.onEvent(playerEvent);
        }
        // Events other than stop skip this block; a first stop sets the flag and falls through to
        // be reported below.
        if (playerEvent == PlayerEvent.stop) {
            if (!this.stopped) {
                this.stopped = true;
            } else {
                return;
            }
        }
        switch (playerEvent) {
            case first_play:
                this.stopped = false;
                return;
            case play:
                PlaybackTracker.getInstance().onMediaPlayerStart();
                return;
            case stop:
                // The position comes from the subclass's getPosition, which ExoMediaPlayer returns
                // in whole seconds.
                PlaybackTracker.getInstance().onMediaPlayerStop(getPosition(), null);
                return;
            case pause:
                PlaybackTracker.getInstance().onMediaPlayerPause(getPosition());
                return;
            case load:
                PlaybackTracker.getInstance().onMediaPlayerPrepared();
                return;
            case finish:
                PlaybackTracker.getInstance().onMediaPlayerPlaybackComplete();
                return;
            default:
                return;
        }
    }
}
