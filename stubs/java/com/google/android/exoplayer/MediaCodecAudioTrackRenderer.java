// Stand-in for ExoPlayer 1.x's MediaCodecAudioTrackRenderer: prepares the shared source; plays no audio.
package com.google.android.exoplayer;

import android.os.Handler;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

   public MediaCodecAudioTrackRenderer(SampleSource source, Handler eventHandler) {
      super(source, eventHandler);
   }
}
