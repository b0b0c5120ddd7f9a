/*
 * Tracks a playback position in microseconds that moves with the system's elapsed real time while
 * started and stays fixed while stopped. start and stop switch between storing a position and
 * storing a reference time, and getPositionUs reads whichever one applies.
 */
package com.google.android.exoplayer;

import android.os.SystemClock;

class MediaClock {

   private boolean started;
   private long positionUs;
   private long referenceTimeUs;

   /**
    * Works both ways: now minus a position gives a reference time, and now minus a reference time
    * gives the position.
    */
   private static long elapsedSince(long referenceTimeUs) {
      return (SystemClock.elapsedRealtime() * 1000L) - referenceTimeUs;
   }

   public final void start() {
      if(!started) {
         started = true;
         referenceTimeUs = elapsedSince(positionUs);
      }
   }

   public final void stop() {
      if(started) {
         positionUs = elapsedSince(referenceTimeUs);
         started = false;
      }
   }

   public final void setPositionUs(long positionUs) {
      this.positionUs = positionUs;
      referenceTimeUs = elapsedSince(positionUs);
   }

   public final long getPositionUs() {
      return started? elapsedSince(referenceTimeUs) : positionUs;
   }
}
