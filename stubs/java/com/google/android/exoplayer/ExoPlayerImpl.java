// Stand-in for ExoPlayer 1.x's ExoPlayerImpl: prepares renderers (the HLS playlist load) on its own thread, reports buffering then ready, moves its position on with the clock, seeks, stops and releases.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {

   private static final long TICK_MS = 500;

   private final Handler eventHandler;
   private final HandlerThread internalThread;
   private final Handler internalHandler;
   private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
   private final MediaClock clock = new MediaClock();
   private final int rendererCount;

   private TrackRenderer[] renderers;
   private int playbackState = STATE_IDLE;
   private boolean playWhenReady;
   private long durationUs = TrackRenderer.UNKNOWN_TIME_US;
   /** Bumped by every prepare, seek, stop and release, so results of older work are dropped. */
   private int generation;
   private boolean released;

   private final Runnable tick = new Runnable() {
      @Override
      public void run() {
         if (playbackState != STATE_READY || !playWhenReady) {
            return;
         }
         if (durationUs != TrackRenderer.UNKNOWN_TIME_US && clock.getPositionUs() >= durationUs) {
            clock.stop();
            clock.setPositionUs(durationUs);
            setState(STATE_ENDED);
            return;
         }
         eventHandler.postDelayed(this, TICK_MS);
      }
   };

   ExoPlayerImpl(int rendererCount, Looper eventLooper) {
      this.rendererCount = rendererCount;
      eventHandler = new Handler(eventLooper);
      internalThread = new HandlerThread("ExoPlayerImplInternal");
      internalThread.start();
      internalHandler = new Handler(internalThread.getLooper());
   }

   @Override
   public void addListener(Listener listener) {
      listeners.add(listener);
   }

   @Override
   public int getPlaybackState() {
      return playbackState;
   }

   @Override
   public void prepare(TrackRenderer... renderers) {
      if (released) {
         return;
      }
      if (renderers.length != rendererCount) {
         throw new IllegalArgumentException("Expected " + rendererCount + " renderers, got " + renderers.length);
      }
      this.renderers = renderers.clone();
      final TrackRenderer[] toPrepare = this.renderers;
      final int token = ++generation;
      final long positionUs = clock.getPositionUs();
      durationUs = TrackRenderer.UNKNOWN_TIME_US;
      setState(STATE_PREPARING);
      internalHandler.post(new Runnable() {
         @Override
         public void run() {
            long duration = 0;
            try {
               for (TrackRenderer renderer : toPrepare) {
                  renderer.prepare(positionUs);
                  long rendererDuration = renderer.getDurationUs();
                  if (duration != TrackRenderer.UNKNOWN_TIME_US) {
                     duration = rendererDuration == TrackRenderer.UNKNOWN_TIME_US ? TrackRenderer.UNKNOWN_TIME_US : Math.max(duration, rendererDuration);
                  }
               }
            } catch (final ExoPlaybackException e) {
               eventHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     if (token == generation) {
                        reportError(e);
                     }
                  }
               });
               return;
            }
            final long preparedDurationUs = duration;
            eventHandler.post(new Runnable() {
               @Override
               public void run() {
                  if (token == generation) {
                     durationUs = preparedDurationUs;
                     bufferThenReady(token);
                  }
               }
            });
         }
      });
   }

   /** Reports buffering now and ready on the next turn of the event looper. */
   private void bufferThenReady(final int token) {
      setState(STATE_BUFFERING);
      eventHandler.post(new Runnable() {
         @Override
         public void run() {
            if (token == generation && playbackState == STATE_BUFFERING) {
               setState(STATE_READY);
            }
         }
      });
   }

   @Override
   public void setPlayWhenReady(boolean playWhenReady) {
      if (this.playWhenReady != playWhenReady) {
         this.playWhenReady = playWhenReady;
         updateClock();
         notifyState();
      }
   }

   @Override
   public void seekTo(long positionMs) {
      clock.setPositionUs(positionMs * 1000);
      if (playbackState == STATE_READY || playbackState == STATE_ENDED || playbackState == STATE_BUFFERING) {
         bufferThenReady(++generation);
      }
   }

   @Override
   public void stop() {
      generation++;
      setState(STATE_IDLE);
   }

   @Override
   public void release() {
      if (released) {
         return;
      }
      released = true;
      generation++;
      playbackState = STATE_IDLE;
      updateClock();
      eventHandler.removeCallbacksAndMessages(null);
      listeners.clear();
      final TrackRenderer[] toRelease = renderers;
      renderers = null;
      // This stub's release returns without waiting: renderers are released later on the internal
      // thread, whereas ExoPlayer's release blocks until its internal thread has released them.
      internalHandler.post(new Runnable() {
         @Override
         public void run() {
            if (toRelease != null) {
               for (TrackRenderer renderer : toRelease) {
                  renderer.release();
               }
            }
            internalThread.quit();
         }
      });
   }

   @Override
   public void sendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
      if (released) {
         return;
      }
      final int token = generation;
      internalHandler.post(new Runnable() {
         @Override
         public void run() {
            try {
               target.handleMessage(messageType, message);
            } catch (final ExoPlaybackException e) {
               eventHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     if (token == generation) {
                        reportError(e);
                     }
                  }
               });
            }
         }
      });
   }

   @Override
   public long getDuration() {
      return durationUs == TrackRenderer.UNKNOWN_TIME_US ? UNKNOWN_TIME : durationUs / 1000;
   }

   @Override
   public long getCurrentPosition() {
      return clock.getPositionUs() / 1000;
   }

   private void reportError(ExoPlaybackException e) {
      for (Listener listener : listeners) {
         listener.onPlayerError(e);
      }
      generation++;
      setState(STATE_IDLE);
   }

   private void setState(int state) {
      if (playbackState != state) {
         playbackState = state;
         updateClock();
         notifyState();
      }
   }

   private void notifyState() {
      for (Listener listener : listeners) {
         listener.onPlayerStateChanged(playWhenReady, playbackState);
      }
   }

   private void updateClock() {
      eventHandler.removeCallbacks(tick);
      if (playbackState == STATE_READY && playWhenReady) {
         clock.start();
         eventHandler.postDelayed(tick, TICK_MS);
      } else {
         clock.stop();
      }
   }
}
