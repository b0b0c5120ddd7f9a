// Stand-in for ExoPlayer 1.x's MediaCodecTrackRenderer: prepares the sample source; decodes nothing.
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;

import java.io.IOException;

/**
 * Unlike ExoPlayer's class, which decodes samples through MediaCodec, this stub only prepares and
 * releases its source and never creates a codec.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

   public interface EventListener {
      void onDecoderInitializationError(DecoderInitializationException e);

      void onCryptoError(MediaCodec.CryptoException e);
   }

   public static class DecoderInitializationException extends Exception {
      public DecoderInitializationException(String message, Throwable cause) {
         super(message, cause);
      }
   }

   protected final SampleSource source;
   protected final Handler eventHandler;

   public MediaCodecTrackRenderer(SampleSource source, Handler eventHandler) {
      this.source = source;
      this.eventHandler = eventHandler;
   }

   @Override
   protected int doPrepare(long positionUs) throws ExoPlaybackException {
      try {
         return source.prepare(positionUs) ? STATE_PREPARED : STATE_UNPREPARED;
      } catch (IOException e) {
         throw new ExoPlaybackException(e);
      }
   }

   @Override
   protected long getDurationUs() {
      return source.getDurationUs();
   }

   @Override
   protected void onReleased() {
      source.release();
   }
}
