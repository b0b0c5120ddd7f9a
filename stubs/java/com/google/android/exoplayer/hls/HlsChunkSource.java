// Stand-in for ExoPlayer 1.x's HlsChunkSource: picks a variant and loads its media playlist through the given DataSource; it fetches no media chunks.
package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSourceInputStream;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

public class HlsChunkSource {

   private final DataSource dataSource;
   private final String playlistUrl;
   private final HlsPlaylist playlist;
   private final BandwidthMeter bandwidthMeter;
   private final HlsPlaylistParser playlistParser = new HlsPlaylistParser();
   private HlsMediaPlaylist mediaPlaylist;

   public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist, BandwidthMeter bandwidthMeter) {
      this.dataSource = dataSource;
      this.playlistUrl = playlistUrl;
      this.playlist = playlist;
      this.bandwidthMeter = bandwidthMeter;
   }

   /** Returns the media playlist, loading the chosen variant's playlist the first time. Blocking. */
   synchronized HlsMediaPlaylist getMediaPlaylist() throws IOException {
      // The first loaded media playlist is kept for good and never reloaded, even when live,
      // unlike ExoPlayer, which reloads a live media playlist to pick up new segments.
      if (mediaPlaylist != null) {
         return mediaPlaylist;
      }
      if (playlist.type == HlsPlaylist.TYPE_MEDIA) {
         mediaPlaylist = (HlsMediaPlaylist) playlist;
         return mediaPlaylist;
      }
      HlsMasterPlaylist.Variant variant = selectVariant(((HlsMasterPlaylist) playlist));
      String url = HlsPlaylistParser.resolve(playlist.baseUri != null ? playlist.baseUri : playlistUrl, variant.url);
      DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, new DataSpec(Uri.parse(url)));
      HlsPlaylist loaded;
      try {
         loaded = playlistParser.parse(url, inputStream);
      } finally {
         inputStream.close();
      }
      if (loaded.type != HlsPlaylist.TYPE_MEDIA) {
         throw new ParserException("Variant " + url + " is not a media playlist");
      }
      mediaPlaylist = (HlsMediaPlaylist) loaded;
      return mediaPlaylist;
   }

   /** The best variant the measured bitrate allows; the first listed one while there is no estimate. */
   private HlsMasterPlaylist.Variant selectVariant(HlsMasterPlaylist master) {
      long estimate = bandwidthMeter.getBitrateEstimate();
      if (estimate == BandwidthMeter.NO_ESTIMATE) {
         return master.variants.get(0);
      }
      HlsMasterPlaylist.Variant best = null;
      HlsMasterPlaylist.Variant lowest = null;
      for (HlsMasterPlaylist.Variant variant : master.variants) {
         if (lowest == null || variant.bitrate < lowest.bitrate) {
            lowest = variant;
         }
         if (variant.bitrate <= estimate && (best == null || variant.bitrate > best.bitrate)) {
            best = variant;
         }
      }
      return best != null ? best : lowest;
   }
}
