// Stand-in for ExoPlayer 1.x's SampleSource: a source the renderers prepare; it yields no samples here.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

   /** Loads what the source needs before playback; blocking, called off the main thread. */
   boolean prepare(long positionUs) throws IOException;

   /** The media duration, or TrackRenderer.UNKNOWN_TIME_US for live media. */
   long getDurationUs();

   void release();
}
