/*
 * Plays media with ExoPlayer onto a TextureView and keeps this player's state in step with
 * ExoPlayer callbacks. prepare creates the TextureView and passes it to notifyViewCreated. Once
 * renderers are built, onRenderersBuilt creates the ExoPlayer, registers a listener that turns its
 * state changes into PREPARED, buffering and load events, and sends the surface to the first
 * renderer. play, pause and stop drive setPlayWhenReady and stop on that ExoPlayer, and
 * lastPosition carries a resume point in seconds across a pause. release cancels the forwarding
 * listener and tears down the ExoPlayer.
 */
package com.seldevel.kdg.fragments.player;

import android.graphics.Matrix;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.seldevel.kdg.fragments.player.hls.RendererListener;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.player.PlayerTypes;

import java.lang.ref.WeakReference;

public final class ExoVideoPlayer extends BasePlayer implements RendererListener, PlayerHost {

    private TextureView textureView;
    /**
     * When true, the next state-4 report starts playback instead of firing load; it is cleared
     * before use, so this happens once.
     */
    boolean startOnPrepared;
    private Handler handler;
    /**
     * Forwards renderer callbacks; release marks it cancelled so that callbacks arriving
     * afterwards are dropped.
     */
    private WeakListener listener;
    private ExoPlayer exoPlayer;
    private int videoWidth;
    private int videoHeight;

    private Surface surface;
    private TextureView.SurfaceTextureListener surfaceListener;
    private MediaCodecVideoTrackRenderer.EventListener eventListener = new MediaCodecVideoTrackRenderer.EventListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
            // Kept for ensureSurface's fit.
            videoWidth = width;
            videoHeight = height;
        }

        // Both errors also reach the player's listener as onPlayerError.
        @Override
        public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        }

        @Override
        public void onCryptoError(MediaCodec.CryptoException e) {
        }
    };

    @Override
    public void setMedia(Media media, String token) {
        // Records that a load was asked for, so a readiness report without auto-start fires the
        // load event; state goes back to INIT after BasePlayer has stored the media and token.
        loadRequested = true;
        super.setMedia(media, token);
        state = PlayerTypes.PlayerState.INIT;
    }

    @Override
    public void prepare() {
        // Without a context no view is made and nothing is passed to notifyViewCreated.
        if (context != null) {
            textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(surfaceListener);
            notifyViewCreated(textureView);
        }
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void play() {
        super.play();
        startPlayback();
    }

    /**
     * Does nothing until onRenderersBuilt has created the ExoPlayer. lastPosition is in seconds
     * and the seek is in milliseconds, so 12 becomes 12000; it is cleared so a later play does not
     * jump back again.
     */
    private void startPlayback() {
        if (exoPlayer != null) {
            if (lastPosition > 0) {
                exoPlayer.seekTo(lastPosition * 1000L);
                lastPosition = 0;
            }
            exoPlayer.setPlayWhenReady(true);
            if (keepScreenOn) {
                textureView.setKeepScreenOn(true);
            }
            state = PlayerTypes.PlayerState.IS_PLAYING;
        }
    }

    @Override
    public void stop() {
        super.stop();
        // Skipped while the playback state is 1.
        if (exoPlayer != null && exoPlayer.getPlaybackState() != 1) {
            exoPlayer.stop();
        }
        if (textureView != null)
            textureView.setKeepScreenOn(false);
    }

    @Override
    public void pause() {
        super.pause();

        if (exoPlayer != null && exoPlayer.getPlaybackState() != 1) {
            exoPlayer.setPlayWhenReady(false);
            // Saves the resume point in whole seconds before stopping, e.g. 12750 ms becomes 12;
            // startPlayback seeks back to it.
            lastPosition = (int) (exoPlayer.getCurrentPosition() / 1000);
            exoPlayer.stop();
        }
        if (textureView != null)
            textureView.setKeepScreenOn(false);
    }

    @Override
    public void onPosition(int position) {

    }

    @Override
    public void onView(View v) {

    }

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public void release() {
        // Tear-down order: the surface, then the forwarding listener so late renderer callbacks no
        // longer reach this object, then the ExoPlayer; the playerDestroyed event comes before the
        // STOPPED state.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (listener != null) {
            listener.cancelled = true;
            listener = null;
        }

        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.release();
        }
        exoPlayer = null;
        onEvent(PlayerTypes.PlayerEvent.playerDestroyed);
        state = PlayerTypes.PlayerState.STOPPED;

    }

    /**
     * Passes a null context to BasePlayer; prepare builds a view only when context is non-null.
     */
    protected ExoVideoPlayer() {
        super(null);
    }

    @Override
    public void ensureSurface() {

        // Fits the video into the view at its aspect ratio and centres it, using the size from
        // onVideoSizeChanged. For a 1080x1920 view and 1920x1080 video, fit is 0.5625 and sy is
        // 607, so sx is 1080, left is 0 and top is 656; y is scaled to 607/1920 and shifted down
        // by 656.
        int w = textureView.getWidth();
        int h = textureView.getHeight();


        double fit = videoHeight / (double) videoWidth;
        int sx;
        int sy;

        sy = (int) (w * fit);
        if (h > sy) {
            sx = w;
        } else {
            sx = (int) (h / fit);
            sy = h;
        }

        int left = (w - sx) / 2;
        int top = (h - sy) / 2;

        Matrix m = new Matrix();
        textureView.getTransform(m);
        m.setScale(sx / (float) w + 0.00001f, sy / (float) h);
        m.postTranslate(left, top);
        textureView.setTransform(m);

    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public MediaCodecVideoTrackRenderer.EventListener getEventListener() {
        return eventListener;
    }

    @Override
    public void onRenderersBuilt(String token, TrackRenderer[] renderers) {

        // One renderer slot per built renderer. The surface message later goes to renderers[0], so
        // the builder must put the video renderer first.
        exoPlayer = ExoPlayer.Factory.newInstance(renderers.length);
        // saving reference to the player and adding a listener

        exoPlayer.addListener(new ExoPlayer.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int i) {
                // State 3 only fires buffering_start. State 4 marks PREPARED, then either starts
                // playback or fires load if setMedia asked for one, and then fires buffering_end.
                if (i == 3) {
                    onEvent(PlayerTypes.PlayerEvent.buffering_start);
                    return;
                }
                if (i == 4) {
                    state = PlayerTypes.PlayerState.PREPARED;
                    if (startOnPrepared) {
                        startOnPrepared = false;
                        startPlayback();
                    } else {
                        if (loadRequested) {
                            onEvent(PlayerTypes.PlayerEvent.load);
                        }
                    }
                    onEvent(PlayerTypes.PlayerEvent.buffering_end);

                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                state = PlayerTypes.PlayerState.STATE_ERROR;
                onError(PlayerTypes.PlayerError.unkonwn, "");
            }

        });
        // The renderers are handed over first, then the surface is sent so the video renderer has
        // somewhere to draw.
        exoPlayer.prepare(renderers);
        exoPlayer.sendMessage(renderers[0], MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
    }

    @Override
    public void onError(String token, Exception e) {
        state = PlayerTypes.PlayerState.STATE_ERROR;
        onError(PlayerTypes.PlayerError.unkonwn, "");
    }

    /**
     * Holds the player weakly and forwards renderer results only while the target is still
     * reachable and not cancelled, so a pending build neither keeps a released player alive nor
     * calls into it.
     */
    static final class WeakListener implements RendererListener {
        private WeakReference<ExoVideoPlayer> target;
        boolean cancelled;

        @Override
        public void onRenderersBuilt(String token, TrackRenderer[] renderers) {
            if (target != null && target.get() != null && !cancelled)
                target.get().onRenderersBuilt(token, renderers);
        }

        @Override
        public void onError(String token, Exception e) {
            if (target != null && target.get() != null && !cancelled)
                target.get().onError(token, e);
        }
    }
}
