/*
 * Plays media through Android's MediaPlayer onto a TextureView and turns its callbacks into this
 * player's states and events. prepare creates the TextureView. When its surface texture becomes
 * available, a Surface is made and prepareMediaPlayer sets up the MediaPlayer and calls
 * prepareAsync; onPrepared then marks PREPARED and either starts playback, if play came first, or
 * fires load. isReady gates calls into the MediaPlayer by the tracked state. While playing, a
 * ProgressPoller thread reads the position each second and posts buffering events to the main
 * handler; release and surface destruction tear these pieces down.
 */
package com.seldevel.kdg.fragments.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.seldevel.kdg.logic.KdgApplication;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.player.PlayerTypes;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class MediaPlayerVideoPlayer extends BasePlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

    TextureView textureView;
    private Surface surface;
    private MediaPlayer mediaPlayer;
    private ProgressPoller progressPoller;
    /**
     * When true, onPrepared releases the player instead of using it.
     */
    private boolean released2 = false;
    /**
     * Set by play while the MediaPlayer is not ready; onPrepared then starts playback instead of
     * firing load.
     */
    boolean startWhenPrepared = false;

    public MediaPlayerVideoPlayer(Context context) {
        super(context);
    }

    @Override
    public void setMedia(Media media, String token) {
        // Records that a load was asked for, so onPrepared without auto-start fires the load
        // event; state goes back to INIT after BasePlayer has stored the media.
        loadRequested = true;
        super.setMedia(media, token);
        state = PlayerTypes.PlayerState.INIT;
    }

    @Override
    public void prepare() {
        // A stopped or failed player builds no new view, so no new surface can trigger a fresh
        // MediaPlayer.
        if (context != null && state != PlayerTypes.PlayerState.STOPPED && state != PlayerTypes.PlayerState.STATE_ERROR) {
            textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(surfaceListener);
            notifyViewCreated(textureView);
        }
    }

    @Override
    public boolean isPlaying() {
        // Based on the tracked state, not on the MediaPlayer.
        return state.equals(PlayerTypes.PlayerState.IS_PLAYING);
    }

    @Override
    public void play() {
        super.play();
        // Before onPrepared the request is remembered rather than dropped.
        if (mediaPlayer != null && isReady()) {
            startPlayback();
        } else {
            startWhenPrepared = true;
        }
    }

    /**
     * Starting also turns on the poller that watches for stalls.
     */
    private void startPlayback() {
        if (mediaPlayer != null && isReady()) {
            if (lastPosition > 0) {
                // seek to the saved position before starting
                mediaPlayer.seekTo(lastPosition * 1000);
                lastPosition = 0;
            }
            mediaPlayer.start();
            if (keepScreenOn) {
                textureView.setKeepScreenOn(true);
            }

            setProgressPolling(true);
            state = PlayerTypes.PlayerState.IS_PLAYING;
        }
    }

    /**
     * The states in which the MediaPlayer may be started and asked for position and duration;
     * INIT, STOPPED and STATE_ERROR are excluded.
     */
    private boolean isReady() {
        return state.equals(PlayerTypes.PlayerState.PREPARED) ||
                state.equals(PlayerTypes.PlayerState.PAUSED) ||
                state.equals(PlayerTypes.PlayerState.IS_PLAYING);

    }

    @Override
    public void stop() {
        super.stop();
        // Only a playing MediaPlayer is stopped. Polling is switched off in every case, so no
        // buffering events follow.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (textureView != null)
            textureView.setKeepScreenOn(false);

        setProgressPolling(false);
    }

    @Override
    public void pause() {
        super.pause();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (textureView != null)
            textureView.setKeepScreenOn(false);

        setProgressPolling(false);
    }

    /**
     * A Thread can be started only once, so switching polling off interrupts the poller and drops
     * it, and the next switch-on builds a new one. A poller that was created but never started is
     * kept.
     */
    private void setProgressPolling(boolean progressPolling) {
        if (progressPoller == null) {
            progressPoller = new ProgressPoller(this);
        }
        if (progressPolling) {
            if (!progressPoller.isAlive()) {
                progressPoller.start();
            }
        } else {
            if (progressPoller.isAlive()) {
                progressPoller.interrupt();
                progressPoller = null;
            }
        }
    }

    @Override
    public synchronized void release() {
        // null TextureView references
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
            textureView = null;
        }
        if (progressPoller != null) {
            setProgressPolling(false);
        }
        if (mediaPlayer != null) {
            // MediaPlayer.stop is called only in the prepared, paused or playing states, where the
            // MediaPlayer allows it; reset and release follow in every case.
            if (isReady()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        onEvent(PlayerTypes.PlayerEvent.playerDestroyed);
        state = PlayerTypes.PlayerState.STOPPED;
    }

    @Override
    public void onPosition(int position) {
    }

    @Override
    public void onView(View v) {

    }

    @Override
    public synchronized int getPosition() {
        if (mediaPlayer != null && isReady()) {
            // Milliseconds become whole seconds, e.g. 65400 becomes 65; the result is 0 while not
            // ready.
            return mediaPlayer.getCurrentPosition() / 1000;
        }
        return 0;
    }

    @Override
    public int getDuration() {
        if (mediaPlayer != null && isReady()) {
            return mediaPlayer.getDuration() / 1000;
        }
        return 0;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Errors after a stop or an earlier error, or while the current activity is not flagged,
        // are not reported. Returning false lets MediaPlayer go on to call onCompletion, which
        // checks STATE_ERROR so that no finish event follows a reported error.
        if ((state == PlayerTypes.PlayerState.STATE_ERROR)
                || state == PlayerTypes.PlayerState.STOPPED
                || !KdgApplication.isCurrentActivityFlagged()) {
            return false;
        }
        String extraInfo = "message recived " + what + " with extra " + extra;

        onError(PlayerTypes.PlayerError.unkonwn, extraInfo);
        state = PlayerTypes.PlayerState.STATE_ERROR;
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            onEvent(PlayerTypes.PlayerEvent.buffering_start);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            onEvent(PlayerTypes.PlayerEvent.buffering_end);
            // When buffering ends, the duration in seconds is also passed to onProgress.
            onProgress(getDuration());
        }
        // True only for the two buffering codes, marking them as handled.
        return MediaPlayer.MEDIA_INFO_BUFFERING_START == what || MediaPlayer.MEDIA_INFO_BUFFERING_END == what;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // If the player was released, stopped or failed while prepareAsync ran, the late
        // MediaPlayer is released instead of used.
        if (released2 || state == PlayerTypes.PlayerState.STOPPED || state == PlayerTypes.PlayerState.STATE_ERROR) {
            release();
            return;
        }
        state = PlayerTypes.PlayerState.PREPARED;
        if (startWhenPrepared) {
            startWhenPrepared = false;
            startPlayback();
        } else {
            if (loadRequested) {
                onEvent(PlayerTypes.PlayerEvent.load);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (state != PlayerTypes.PlayerState.STATE_ERROR) {
            onEvent(PlayerTypes.PlayerEvent.finish);
        }
    }

    private void prepareMediaPlayer() {
        state = PlayerTypes.PlayerState.INIT;
        // Needs both media and a surface; without them the state stays INIT and no MediaPlayer is
        // created.
        if (media == null || surface == null) {
            SeldevelSDK.getLogger();
            Logger.error(this.getClass().getName(), "Trying to start without a media file or with null surface");
            return;
        }
        // Indicate to other media playing classes to pause because we are about to play a video
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        context.sendBroadcast(i);
        try {
            // Listeners are set before prepareAsync so that onPrepared and early errors reach this
            // object; video size changes refit the view.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    updateVideoTransform(mp.getVideoWidth(), mp.getVideoHeight());
                }
            });
            mediaPlayer.setDataSource(context, getPlaybackUri());
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // Both failures are reported as player_not_loaded with the exception message, which
            // reads "null" when there is none.
            state = PlayerTypes.PlayerState.STATE_ERROR;
            onError(PlayerTypes.PlayerError.player_not_loaded, "" + e.getMessage());
        } catch (Exception e) {
            state = PlayerTypes.PlayerState.STATE_ERROR;
            onError(PlayerTypes.PlayerError.player_not_loaded, "" + e.getMessage());
        }
    }

    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // Playback setup waits for this callback, so the MediaPlayer exists only once the view
            // has a surface to draw on.
            surface = new Surface(surfaceTexture);
            prepareMediaPlayer();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            if (mediaPlayer != null) {
                updateVideoTransform(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets the TextureView release its SurfaceTexture. The Surface made
            // from it is released first, and the player is stopped because it has nothing left to
            // draw on.
            if (surface != null) {
                surface.release();
                surface = null;
            }
            if (textureView != null) {
                textureView.setSurfaceTextureListener(null);
                textureView = null;
            }
            stop();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    /**
     * The same aspect fit as ExoVideoPlayer.ensureSurface. For a 1920x1080 view and a 1080x1920
     * video, fit is about 1.778 and sy would be 3413, which is more than 1080, so sx is 607, sy is
     * 1080, left is 656 and top is 0, centring the picture horizontally.
     */
    private void updateVideoTransform(int videoWidthParam, int videoHeightParam) {
        int w = textureView.getWidth();
        int h = textureView.getHeight();

        int videoWidth = videoWidthParam;
        int videoHeight = videoHeightParam;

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

    /**
     * Once a second, reads the position in seconds from the weakly held player and posts
     * buffering_start or buffering_end on the main handler when the position stops or resumes
     * advancing. Its lastPosition is its own and separate from the player's resume point.
     */
    final class ProgressPoller extends Thread {

        boolean buffering;
        boolean stalled;
        WeakReference<MediaPlayerVideoPlayer> player;
        protected long lastPosition;
        protected long position;
        private Runnable bufferingStartTask = new Runnable() {
            @Override
            public void run() {
                player.get().onEvent(PlayerTypes.PlayerEvent.buffering_start);
            }
        };
        private Runnable bufferingEndTask = new Runnable() {
            @Override
            public void run() {
                player.get().onEvent(PlayerTypes.PlayerEvent.buffering_end);
            }
        };

        public ProgressPoller(MediaPlayerVideoPlayer player) {
            this.player = new WeakReference<MediaPlayerVideoPlayer>(player);
        }

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                MediaPlayerVideoPlayer mediaPlayerVideoPlayer = player.get();

                if (mediaPlayerVideoPlayer != null) {
                    position = mediaPlayerVideoPlayer.getPosition();
                    // the position did not advance since the last poll
                    stalled = position == 0 || position <= lastPosition;
                    lastPosition = (int) position;
                    // E.g. readings 5, 6, 6 set buffering on the third and post buffering_start; a
                    // next reading of 7 while IS_PLAYING clears it and posts buffering_end. A
                    // first reading of 0 counts as stalled.
                    if (buffering) {
                        if (!stalled && mediaPlayerVideoPlayer.state.equals(PlayerTypes.PlayerState.IS_PLAYING)) {
                            buffering = stalled;
                            SeldevelSDK.getMainHandler().post(bufferingEndTask);
                        }
                    } else if (stalled) {
                        buffering = stalled;
                        SeldevelSDK.getMainHandler().post(bufferingStartTask);
                    }
                }
                try {
                    // An interrupt during the sleep ends the thread; an interrupt between sleeps
                    // ends it at the loop check.
                    sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

}
