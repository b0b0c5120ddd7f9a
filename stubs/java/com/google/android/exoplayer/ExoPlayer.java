// Stand-in for ExoPlayer 1.x's ExoPlayer interface: a renderer stand-in that decodes nothing (see ExoPlayerImpl).
package com.google.android.exoplayer;

import android.os.Looper;

public interface ExoPlayer {

   int STATE_IDLE = 1;
   int STATE_PREPARING = 2;
   int STATE_BUFFERING = 3;
   int STATE_READY = 4;
   int STATE_ENDED = 5;

   long UNKNOWN_TIME = -1;

   final class Factory {
      private Factory() {
      }

      /** Builds a player whose listener callbacks run on the calling thread's looper (or the main one). */
      public static ExoPlayer newInstance(int rendererCount) {
         return new ExoPlayerImpl(rendererCount, Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
      }
   }

   interface Listener {
      void onPlayerStateChanged(boolean playWhenReady, int playbackState);

      void onPlayerError(ExoPlaybackException error);
   }

   interface ExoPlayerComponent {
      void handleMessage(int messageType, Object message) throws ExoPlaybackException;
   }

   void addListener(Listener listener);

   int getPlaybackState();

   void prepare(TrackRenderer... renderers);

   void setPlayWhenReady(boolean playWhenReady);

   void seekTo(long positionMs);

   void stop();

   void release();

   void sendMessage(ExoPlayerComponent target, int messageType, Object message);

   long getDuration();

   long getCurrentPosition();
}
