/*
 * Connects an Android MediaPlayer to the metrics MediaPlayerAdapter base class. Each listener set
 * through this class is wrapped in an inner class. The wrapper first reports the event to the
 * adapter's callbacks, then forwards it to the caller's listener, if there is one. setMediaPlayer
 * installs completion and error wrappers with no caller listener, so those two events are reported
 * even if the caller never sets one. start and stop notify the adapter before they drive the
 * player. start, stop and the listener setters throw MediaPlayerNotSetException while no player is
 * set.
 */
package com.rensarix.android;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;

import com.rensarix.metrics.mediaplayer.MediaPlayerAdapter;
import com.rensarix.metrics.mediaplayer.StopReason;

public class AndroidMediaPlayerAdapter extends MediaPlayerAdapter {
   private MediaPlayer mediaPlayer;

   @Override
   public long getCurrentPlaybackPositionMs() {
      // Returns -1 when there is no player or it is not playing, so a paused player reports no
      // position rather than where it paused.
      return this.mediaPlayer != null && this.mediaPlayer.isPlaying()?this.mediaPlayer.getCurrentPosition():-1L;
   }

   public void setMediaPlayer(MediaPlayer mediaPlayer) {
      this.mediaPlayer = mediaPlayer;
      if(this.mediaPlayer != null) {
         // Setting a listener on the player replaces any completion listener attached to it
         // directly before it was handed in.
         this.mediaPlayer.setOnCompletionListener(new ExtendedOnCompletionListener(null));
      }

      if(this.mediaPlayer != null) {
         this.mediaPlayer.setOnErrorListener(new ExtendedOnErrorListener(null));
      }

   }

   public MediaPlayer getMediaPlayer() {
      return this.mediaPlayer;
   }

   public void start() throws MediaPlayerNotSetException {
      if(this.mediaPlayer == null) {
         throw new MediaPlayerNotSetException();
      } else {
         this.onMediaPlayerStart();
         this.mediaPlayer.start();
      }
   }

   public void stop() throws MediaPlayerNotSetException {
      if(this.mediaPlayer == null) {
         throw new MediaPlayerNotSetException();
      } else {
         // Stop is always reported with position 0 and reason INTERRUPTED, and it is reported
         // before the player itself stops.
         this.onMediaPlayerStop(0, StopReason.INTERRUPTED);
         this.mediaPlayer.stop();
      }
   }

   public void setOnCompletionListener(OnCompletionListener onCompletionListenerer) throws MediaPlayerNotSetException {
      if(this.mediaPlayer == null) {
         throw new MediaPlayerNotSetException();
      } else {
         // Replaces the default wrapper with one that still reports completion to the adapter
         // before calling the caller's listener.
         this.mediaPlayer.setOnCompletionListener(new ExtendedOnCompletionListener(onCompletionListenerer));
      }
   }

   public void setOnErrorListener(OnErrorListener onErrorListenerere) throws MediaPlayerNotSetException {
      if(this.mediaPlayer == null) {
         throw new MediaPlayerNotSetException();
      } else {
         this.mediaPlayer.setOnErrorListener(new ExtendedOnErrorListener(onErrorListenerere));
      }
   }

   public void setOnPreparedListener(OnPreparedListener onPreparedListenerer) throws MediaPlayerNotSetException {
      if(this.mediaPlayer == null) {
         throw new MediaPlayerNotSetException();
      } else {
         this.mediaPlayer.setOnPreparedListener(new ExtendedOnPreparedListener(onPreparedListenerer));
      }
   }

   public void setOnBufferingUpdateListener(OnBufferingUpdateListener onBufferingUpdateListenerer) throws MediaPlayerNotSetException {
      if(this.mediaPlayer == null) {
         throw new MediaPlayerNotSetException();
      } else {
         this.mediaPlayer.setOnBufferingUpdateListener(new ExtendedOnBufferingUpdateListener(onBufferingUpdateListenerer));
      }
   }

   /**
    * Unlike the other wrappers, the info wrapper reports nothing to the adapter; it only forwards
    * the event.
    */
   @SuppressLint("NewApi")
   public void setOnInfoListenerListener(OnInfoListener onInfoListenererer) throws MediaPlayerNotSetException {
      if(this.mediaPlayer == null) {
         throw new MediaPlayerNotSetException();
      } else {
         this.mediaPlayer.setOnInfoListener(new ExtendedOnInfoListener(onInfoListenererer));
      }
   }

   @Override
   public long getCurrentPlaybackBitrate() {
      // Bitrate and buffer size are not measured here, so both report -1.
      return -1L;
   }

   @Override
   public long getCurrentPlayerBufferSize() {
      return -1L;
   }

   public class ExtendedOnErrorListener implements OnErrorListener {
      private final OnErrorListener listener;
      /**
       * Holds the enclosing adapter, so the wrapper can report errors after the player calls back.
       */
      private AndroidMediaPlayerAdapter adapter = AndroidMediaPlayerAdapter.this;

      protected ExtendedOnErrorListener(OnErrorListener listener) {
         this.listener = listener;
      }

      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
         // what picks the base text: 1 or 100 have their own text, and any other value gives
         // "Unknown Error". Three known extra codes then append a detail. For example, what 100
         // with extra -1004 gives "Media Error Server Died| File or network related operation
         // error".
         String errMeg = "Unknown Error";
         switch(what) {
         case 1:
            errMeg = "Media Error Unknown";
            break;
         case 100:
            errMeg = "Media Error Server Died";
            break;
         default:
            errMeg = "Unknown Error";
         }

         switch(extra) {
         case -1007:
            errMeg = errMeg + "| Bitstream is not conforming to the related coding standard or file spec";
            break;
         case -1004:
            errMeg = errMeg + "| File or network related operation error";
            break;
         case -110:
            errMeg = errMeg + "| Some operation takes too long to complete, usually more than 3-5 seconds.";
            break;
         }

         this.adapter.onMediaPlayerPlaybackError(new Exception(errMeg));
         // Returning true tells MediaPlayer the error was handled, so it does not then call the
         // completion listener. When a caller listener is set, its answer decides instead.
         return this.listener != null?this.listener.onError(mp, what, extra):true;
      }
   }

   @SuppressLint("NewApi")
   public class ExtendedOnInfoListener implements OnInfoListener {
      private final OnInfoListener listener;

      public ExtendedOnInfoListener(OnInfoListener listener) {
         this.listener = listener;
      }

      @Override
      public boolean onInfo(MediaPlayer mp, int what, int extra) {
         // With no caller listener, returning true marks the info event as handled.
         return this.listener != null?this.listener.onInfo(mp, what, extra):true;
      }
   }

   public class ExtendedOnBufferingUpdateListener implements OnBufferingUpdateListener {
      private final OnBufferingUpdateListener listener;
      private AndroidMediaPlayerAdapter adapter = AndroidMediaPlayerAdapter.this;

      public ExtendedOnBufferingUpdateListener(OnBufferingUpdateListener l) {
         this.listener = l;
      }

      @Override
      public void onBufferingUpdate(MediaPlayer mp, int percent) {
         // The percent becomes one of three states: 0 is empty, 100 is full, and anything between
         // is partial (45 gives PARTIAL). The size argument is always passed as 0.
         if(percent == 0) {
            this.adapter.onMediaPlayerBufferStatusUpdate(0, MediaPlayerAdapter.BufferingStatus.BUFFERING_STATUS_EMPTY);
         } else if(percent == 100) {
            this.adapter.onMediaPlayerBufferStatusUpdate(0, MediaPlayerAdapter.BufferingStatus.BUFFERING_STATUS_FULL);
         } else {
            this.adapter.onMediaPlayerBufferStatusUpdate(0, MediaPlayerAdapter.BufferingStatus.BUFFERING_STATUS_PARTIAL);
         }

         if(this.listener != null) {
            this.listener.onBufferingUpdate(mp, percent);
         }

      }
   }

   public class ExtendedOnCompletionListener implements OnCompletionListener {
      private final OnCompletionListener listener;
      private AndroidMediaPlayerAdapter adapter = AndroidMediaPlayerAdapter.this;

      public ExtendedOnCompletionListener(OnCompletionListener listener) {
         this.listener = listener;
      }

      @Override
      public void onCompletion(MediaPlayer mp) {
         // The adapter is told before the caller's listener runs.
         this.adapter.onMediaPlayerPlaybackComplete();
         if(this.listener != null) {
            this.listener.onCompletion(mp);
         }

      }
   }

   public class ExtendedOnPreparedListener implements OnPreparedListener {
      private final OnPreparedListener listener;
      private AndroidMediaPlayerAdapter adapter = AndroidMediaPlayerAdapter.this;

      public ExtendedOnPreparedListener(OnPreparedListener listener) {
         this.listener = listener;
      }

      @Override
      public void onPrepared(MediaPlayer mp) {
         this.adapter.onMediaPlayerPrepared();
         if(this.listener != null) {
            this.listener.onPrepared(mp);
         }

      }
   }

   /**
    * Checked exception thrown by the player-driving methods while no MediaPlayer is set.
    */
   public class MediaPlayerNotSetException extends Exception {
   }
}
