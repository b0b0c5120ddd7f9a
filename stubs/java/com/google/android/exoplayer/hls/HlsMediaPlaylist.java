// Stand-in for ExoPlayer 1.x's HlsMediaPlaylist: the segments of a media playlist and whether it is live.
package com.google.android.exoplayer.hls;

import java.util.Collections;
import java.util.List;

public final class HlsMediaPlaylist extends HlsPlaylist {

   public static final class Segment {
      public final String url;
      public final long durationUs;

      public Segment(String url, long durationUs) {
         this.url = url;
         this.durationUs = durationUs;
      }
   }

   public final int mediaSequence;
   public final int targetDurationSecs;
   public final List<Segment> segments;
   /** True until the playlist carries an end tag. */
   public final boolean live;
   public final long durationUs;

   public HlsMediaPlaylist(String baseUri, int mediaSequence, int targetDurationSecs, List<Segment> segments, boolean live) {
      super(baseUri, TYPE_MEDIA);
      this.mediaSequence = mediaSequence;
      this.targetDurationSecs = targetDurationSecs;
      this.segments = Collections.unmodifiableList(segments);
      this.live = live;
      long total = 0;
      for (Segment segment : segments) {
         total += segment.durationUs;
      }
      this.durationUs = total;
   }
}
