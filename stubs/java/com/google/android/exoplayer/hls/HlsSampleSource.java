// Stand-in for ExoPlayer 1.x's HlsSampleSource: shared by the renderers; preparing loads the media playlist.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

import java.io.IOException;

public class HlsSampleSource implements SampleSource {

   private final HlsChunkSource chunkSource;
   private HlsMediaPlaylist mediaPlaylist;

   public HlsSampleSource(HlsChunkSource chunkSource) {
      this.chunkSource = chunkSource;
   }

   @Override
   public synchronized boolean prepare(long positionUs) throws IOException {
      if (mediaPlaylist == null) {
         mediaPlaylist = chunkSource.getMediaPlaylist();
      }
      // Reports ready at once; ExoPlayer's prepare returns false until a loaded chunk has made the
      // tracks known.
      return true;
   }

   @Override
   public synchronized long getDurationUs() {
      if (mediaPlaylist == null || mediaPlaylist.live) {
         return TrackRenderer.UNKNOWN_TIME_US;
      }
      return mediaPlaylist.durationUs;
   }

   @Override
   public synchronized void release() {
      mediaPlaylist = null;
   }
}
