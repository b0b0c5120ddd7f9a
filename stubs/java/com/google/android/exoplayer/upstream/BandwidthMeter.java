// Stand-in for ExoPlayer 1.x's BandwidthMeter: a TransferListener that estimates the bitrate.
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter extends TransferListener {

   long NO_ESTIMATE = -1;

   /** Bits per second, or NO_ESTIMATE. */
   long getBitrateEstimate();
}
