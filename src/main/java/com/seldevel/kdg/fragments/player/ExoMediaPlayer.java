/*
 * Plays an HLS stream with ExoPlayer on a VideoSurfaceView. prepare creates the view and registers
 * surfaceCallback. Once the surface exists, surfaceCreated releases any previous engine and
 * fetches the playlist once on the handler's looper through HlsManifestCallback, which is handed a
 * cancellable WeakListener that forwards onRenderersBuilt and onError here. onRenderersBuilt
 * builds the ExoPlayer, gives the surface to the first renderer and maps engine state changes to
 * PlayerState and PlayerEvent values, which BasePlayer mirrors to PlaybackTracker. pause stops the
 * engine and keeps the position in seconds, so play rebuilds the pipeline on the same surface and
 * seeks back once ready.
 */
package com.seldevel.kdg.fragments.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.VideoSurfaceView;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.NetworkLoadable;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.seldevel.kdg.fragments.player.hls.HlsManifestCallback;
import com.seldevel.kdg.fragments.player.hls.RendererListener;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.player.PlayerTypes.PlayerError;
import com.seldevel.sdk.player.PlayerTypes.PlayerEvent;
import com.seldevel.sdk.player.PlayerTypes.PlayerState;

import java.lang.ref.WeakReference;
import java.util.Locale;

public final class ExoMediaPlayer extends BasePlayer implements RendererListener, PlayerHost {
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; play rebuilds on it only while it is
     * non-null.
     */
    SurfaceHolder surfaceHolder;
    VideoSurfaceView surfaceView;
    private int stateA = 0;
    private int stateB = 0;
    /**
     * Set by play when it has to rebuild the engine; the first state 4 after INIT clears it and
     * starts playback instead of sending load.
     */
    boolean startWhenPrepared = false;
    private ExoPlayer player;
    /**
     * The WeakListener of the newest playlist load; it is cancelled before being replaced or
     * released, so a late callback from a superseded load cannot build a second engine.
     */
    private WeakListener listener;
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Unregisters this callback and drops the holder before stopping, because the surface
            // the engine draws to is gone.
            if (ExoMediaPlayer.this.surfaceHolder != null) {
                ExoMediaPlayer.this.surfaceHolder.removeCallback(this);
            }
            ExoMediaPlayer.this.surfaceHolder = null;
            ExoMediaPlayer.this.stop();
        }

        @Override
        public final void surfaceCreated(SurfaceHolder surfaceHolder) {
            ExoMediaPlayer.this.surfaceHolder = surfaceHolder;
            ExoMediaPlayer.this.state = PlayerState.INIT;
            if (ExoMediaPlayer.this.media == null || ExoMediaPlayer.this.surfaceView == null) {
                SeldevelSDK.getInstance();
                Logger.error(ExoMediaPlayer.this.getClass().getName(), "Trying to start without a media file or with null surface");
                return;
            }
            // Broadcasts a pause command on the music service command action before the stream is
            // loaded.
            ExoMediaPlayer.this.context.sendBroadcast(new Intent("com.android.music.musicservicecommand").putExtra("command", "pause"));
            // Cancelling the previous load and releasing the previous engine first means only this
            // load can build renderers.
            if (ExoMediaPlayer.this.listener != null) {
                ExoMediaPlayer.this.listener.cancelled = true;
            }
            if (ExoMediaPlayer.this.player != null) {
                ExoMediaPlayer.this.player.release();
                ExoMediaPlayer.this.player = null;
            }
            String uri = ExoMediaPlayer.this.getPlaybackUri().toString();
            String replaceAll = uri.toLowerCase(Locale.US).replaceAll("\\s", "");
            HlsManifestCallback hlsManifestCallback = new HlsManifestCallback(buildUserAgent(ExoMediaPlayer.this.context), uri, replaceAll);
            ExoMediaPlayer.this.listener = new WeakListener(ExoMediaPlayer.this);
            hlsManifestCallback.eventHandlers = ExoMediaPlayer.this;
            hlsManifestCallback.listener = ExoMediaPlayer.this.listener;
            HlsPlaylistParser hlsPlaylistParser = new HlsPlaylistParser();
            ManifestFetcher manifestFetcher = new ManifestFetcher<>(hlsManifestCallback.url, new DefaultHttpDataSource(hlsManifestCallback.userAgent), hlsPlaylistParser);
            // Fetch the playlist once on the looper of the player's handler.
            Looper looper = hlsManifestCallback.eventHandlers.getHandler().getLooper();
            manifestFetcher.singleLoad(looper, hlsManifestCallback);
        }

        @Override
        public final void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
        }
    };
    private MediaCodecVideoTrackRenderer.EventListener eventListener = new MediaCodecVideoTrackRenderer.EventListener() {
        @Override
        public final void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
            // Turns the pixel aspect into the display aspect: 720x576 with ratio 1.0 gives 720 *
            // 1.0 / 576 = 1.25. A zero height falls back to 1.0 instead of dividing by zero.
            if (height != 0) {
                pixelWidthHeightRatio = (((float) width) * pixelWidthHeightRatio) / ((float) height);
            } else {
                pixelWidthHeightRatio = 1.0f;
            }
            ExoMediaPlayer.this.surfaceView.setVideoWidthHeightRatio(pixelWidthHeightRatio);
        }

        @Override
        public final void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
            // Both of these callbacks are fatal: the state becomes STATE_ERROR before onError
            // reports it with an empty message.
            ExoMediaPlayer.this.state = PlayerState.STATE_ERROR;
            ExoMediaPlayer.this.onError(PlayerError.unkonwn, "");
        }

        @Override
        public final void onCryptoError(MediaCodec.CryptoException e) {
            ExoMediaPlayer.this.state = PlayerState.STATE_ERROR;
            ExoMediaPlayer.this.onError(PlayerError.unkonwn, "");
        }
    };
    /**
     * new Handler() binds to the looper of the thread that constructs the player; the playlist
     * fetch in surfaceCreated runs on that looper.
     */
    private Handler handler = new Handler();

    public ExoMediaPlayer(Context context) {
        super(context);
    }

    @Override
    public final void setMedia(Media media, String mediaFormat) {
        // loadRequested is set before the superclass call; on the first ready state it decides whether
        // load is sent. The state is reset to INIT after the call.
        this.loadRequested = true;
        super.setMedia(media, mediaFormat);
        this.state = PlayerState.INIT;
    }

    private static String buildUserAgent(Context context) {
        // Stays "?" when the package info cannot be found.
        String str = "?";
        try {
            String packageName = context.getPackageName();
            str = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "ExampleTV/" + str + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/1.3.0";
    }

    @Override
    public final void prepare() {
        // Media must be set first, since its name becomes the view's content description. Loading
        // begins only when the surface is created.
        this.surfaceView = new VideoSurfaceView(this.context);
        this.surfaceView.setContentDescription(this.media.getName());
        this.surfaceView.getHolder().addCallback(this.surfaceCallback);
        this.surfaceView.getHolder().setType(3);
        this.surfaceView.setBackgroundColor(0);
        notifyViewCreated(this.surfaceView);
    }

    @Override
    public final boolean isPlaying() {
        return this.state.equals(PlayerState.IS_PLAYING);
    }

    @Override
    public final void release() {
        // The listener is cancelled before the engine is released, so a load still in flight
        // cannot build a new engine after release.
        if (this.listener != null) {
            this.listener.cancelled = true;
            this.listener = null;
        }
        if (this.player != null) {
            this.player.setPlayWhenReady(false);
            this.player.release();
        }
        this.player = null;
        // playerDestroyed goes through BasePlayer.onEvent before the state becomes STOPPED.
        onEvent(PlayerEvent.playerDestroyed);
        this.state = PlayerState.STOPPED;
    }

    @Override
    public final void stop() {
        super.stop();
        // The engine is stopped only when its playback state is not 1, the idle state pause leaves
        // behind.
        if (this.player != null && this.player.getPlaybackState() != 1) {
            this.player.stop();
        }
    }

    @Override
    public final void pause() {
        super.pause();
        if (this.player != null && this.player.getPlaybackState() != 1) {
            // Stopping rather than only pausing drops the loaded stream, which is why play reloads
            // it.
            this.player.setPlayWhenReady(false);
            // Kept in seconds, like getPosition and BasePlayerView.stop.
            this.lastPosition = (int) (this.player.getCurrentPosition() / 1000);
            this.player.stop();
        }
    }

    @Override
    public final void play() {
        super.play();
        // pause leaves the player stopped and idle: the stream is loaded again on the same
        // surface and starts once ready, at the position pause kept.
        if (this.player != null && this.player.getPlaybackState() == 1 && this.surfaceHolder != null) {
            this.startWhenPrepared = true;
            this.surfaceCallback.surfaceCreated(this.surfaceHolder);
            return;
        }
        // Otherwise the existing engine resumes directly; with no engine yet, startPlayback does
        // nothing and the state is left as is.
        startPlayback();
    }

    private void startPlayback() {
        if (this.player != null) {
            // A kept position is applied once and then cleared, so a later play does not seek back
            // again.
            if (this.lastPosition > 0) {
                this.player.seekTo(this.lastPosition * 1000L);
                this.lastPosition = 0;
            }
            this.player.setPlayWhenReady(true);
            this.state = PlayerState.IS_PLAYING;
        }
    }

    @Override
    public final int getPosition() {
        // Returns 0 until an engine exists and the state is PREPARED, PAUSED or IS_PLAYING;
        // milliseconds are truncated to whole seconds, so 1,999 ms gives 1.
        if (this.player == null || !isPlayable()) {
            return 0;
        }
        return (int) (this.player.getCurrentPosition() / 1000);
    }

    @Override
    public final int getDuration() {
        // Same guard as getPosition, so the duration reads 0 before the first state 4 after INIT
        // and after an error.
        if (this.player == null || !isPlayable()) {
            return 0;
        }
        return (int) (this.player.getDuration() / 1000);
    }

    private boolean isPlayable() {
        return this.state.equals(PlayerState.PREPARED) || this.state.equals(PlayerState.PAUSED) || this.state.equals(PlayerState.IS_PLAYING);
    }

    @Override
    public final void ensureSurface() {
        if (this.surfaceView != null && this.surfaceView.getParent() != null) {
            return;
        }
    }

    @Override
    public final Handler getHandler() {
        return this.handler;
    }

    @Override
    public final MediaCodecVideoTrackRenderer.EventListener getEventListener() {
        return this.eventListener;
    }

    @Override
    public final void onRenderersBuilt(String id, TrackRenderer[] renderers) {
        // One engine per renderer set, sized by the renderer count; any earlier engine was
        // released in surfaceCreated before this load began.
        this.player = ExoPlayer.Factory.newInstance(renderers.length);
        this.player.addListener(new ExoPlayer.Listener() {
            // Starts at 0, so the first state the engine reports always passes the change check;
            // repeats of the same state are ignored.
            int lastState;

            @Override
            public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (this.lastState != playbackState) {
                    this.lastState = playbackState;
                    // State 3 maps to buffering_start; state 4 maps to buffering_end after the
                    // one-time prepare handling below.
                    if (playbackState == 3) {
                        ExoMediaPlayer.this.onEvent(PlayerEvent.buffering_start);
                        return;
                    }
                    if (playbackState == 4) {
                        // Only the first 4 after INIT marks PREPARED: playback starts if
                        // startWhenPrepared is set, and otherwise load is sent only when loadRequested.
                        if (ExoMediaPlayer.this.state == PlayerState.INIT) {
                            ExoMediaPlayer.this.state = PlayerState.PREPARED;
                            if (ExoMediaPlayer.this.startWhenPrepared) {
                                ExoMediaPlayer.this.startWhenPrepared = false;
                                ExoMediaPlayer.this.startPlayback();
                            } else if (ExoMediaPlayer.this.loadRequested) {
                                ExoMediaPlayer.this.onEvent(PlayerEvent.load);
                            }
                        }
                        ExoMediaPlayer.this.onEvent(PlayerEvent.buffering_end);
                    }
                }
            }

            @Override
            public final void onPlayerError(ExoPlaybackException error) {
                // Engine errors end playback in STATE_ERROR and are reported through onError with
                // an empty message.
                ExoMediaPlayer.this.state = PlayerState.STATE_ERROR;
                ExoMediaPlayer.this.onError(PlayerError.unkonwn, "");
            }
        });
        this.player.prepare(renderers);
        // The surface is sent only to renderers[0], so the array must not be empty and that
        // renderer has to accept MSG_SET_SURFACE; surfaceView must still exist.
        this.player.sendMessage(renderers[0], MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, this.surfaceView.getHolder().getSurface());
    }

    @Override
    public final void onError(String id, Exception exception) {
        // Failures reported during renderer building end in STATE_ERROR, the same way engine and
        // decoder errors do.
        this.state = PlayerState.STATE_ERROR;
        onError(PlayerError.unkonwn, "");
    }

    @Override
    public final void onPosition(int pos) {
    }

    @Override
    public final void onView(View view) {
    }

    // Forwards callbacks to a weakly held target unless cancelled.
    static final class WeakListener implements RendererListener {
        /**
         * Set by the player when this load is superseded or released; callbacks that arrive
         * afterwards are dropped.
         */
        boolean cancelled;
        /**
         * A weak reference lets the target be garbage collected; once it is cleared, callbacks are
         * dropped without notice.
         */
        private WeakReference<RendererListener> targetRef;

        public WeakListener(RendererListener target) {
            targetRef = new WeakReference<>(target);
        }

        @Override
        public final void onRenderersBuilt(String id, TrackRenderer[] renderers) {
            WeakReference<RendererListener> ref = targetRef;
            if (ref != null && ref.get() != null && !cancelled) {
                targetRef.get().onRenderersBuilt(id, renderers);
            }
        }

        @Override
        public final void onError(String id, Exception exception) {
            WeakReference<RendererListener> ref = targetRef;
            if (ref != null && ref.get() != null && !cancelled) {
                targetRef.get().onError(id, exception);
            }
        }
    }
}
