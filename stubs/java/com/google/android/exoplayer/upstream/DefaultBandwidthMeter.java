// Stand-in for ExoPlayer 1.x's DefaultBandwidthMeter: estimates the bitrate from the bytes and time of its transfers.
package com.google.android.exoplayer.upstream;

import android.os.SystemClock;

public final class DefaultBandwidthMeter implements BandwidthMeter {

   private int openTransfers;
   private long startTimeMs;
   private long bytesTransferred;
   private long bitrateEstimate = NO_ESTIMATE;

   @Override
   public synchronized long getBitrateEstimate() {
      return bitrateEstimate;
   }

   @Override
   public synchronized void onTransferStart() {
      if (openTransfers++ == 0) {
         startTimeMs = SystemClock.elapsedRealtime();
         bytesTransferred = 0;
      }
   }

   @Override
   public synchronized void onBytesTransferred(int bytes) {
      bytesTransferred += bytes;
   }

   @Override
   public synchronized void onTransferEnd() {
      if (openTransfers > 0 && --openTransfers == 0) {
         long elapsedMs = SystemClock.elapsedRealtime() - startTimeMs;
         if (elapsedMs > 0 && bytesTransferred > 0) {
            // Keeps only the last busy period's rate; ExoPlayer's meter reports a median over a
            // sliding window of samples.
            bitrateEstimate = bytesTransferred * 8000 / elapsedMs;
         }
      }
   }
}
