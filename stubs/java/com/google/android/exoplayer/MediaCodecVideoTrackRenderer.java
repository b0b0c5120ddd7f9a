// Stand-in for ExoPlayer 1.x's MediaCodecVideoTrackRenderer: keeps the surface it is given; draws nothing.
package com.google.android.exoplayer;

import android.os.Handler;
import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

   public interface EventListener extends MediaCodecTrackRenderer.EventListener {
      void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
   }

   public static final int MSG_SET_SURFACE = 1;

   /**
    * This stub never calls this listener, so onVideoSizeChanged never arrives; ExoPlayer's video
    * renderer reports the size once the decoder output format is known.
    */
   private final EventListener eventListener;
   private volatile Surface surface;

   public MediaCodecVideoTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener) {
      super(source, eventHandler);
      this.eventListener = eventListener;
   }

   @Override
   public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
      if (messageType == MSG_SET_SURFACE) {
         surface = (Surface) message;
      } else {
         super.handleMessage(messageType, message);
      }
   }

   @Override
   protected void onReleased() {
      surface = null;
      super.onReleased();
   }
}
