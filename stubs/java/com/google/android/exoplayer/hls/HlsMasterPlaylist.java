// Stand-in for ExoPlayer 1.x's HlsMasterPlaylist: the variant streams of a master playlist.
package com.google.android.exoplayer.hls;

import java.util.Collections;
import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {

   public static final class Variant {
      public final String url;
      public final int bitrate;

      public Variant(String url, int bitrate) {
         this.url = url;
         this.bitrate = bitrate;
      }
   }

   public final List<Variant> variants;

   public HlsMasterPlaylist(String baseUri, List<Variant> variants) {
      super(baseUri, TYPE_MASTER);
      this.variants = Collections.unmodifiableList(variants);
   }
}
