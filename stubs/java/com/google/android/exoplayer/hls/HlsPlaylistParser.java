// Stand-in for ExoPlayer 1.x's HlsPlaylistParser: parses M3U8 master and media playlists.
package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.upstream.NetworkLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsPlaylistParser implements NetworkLoadable.Parser<HlsPlaylist> {

   private static final String PLAYLIST_HEADER = "#EXTM3U";
   private static final String STREAM_INF_TAG = "#EXT-X-STREAM-INF";
   private static final String MEDIA_DURATION_TAG = "#EXTINF";
   private static final String TARGET_DURATION_TAG = "#EXT-X-TARGETDURATION";
   private static final String MEDIA_SEQUENCE_TAG = "#EXT-X-MEDIA-SEQUENCE";
   private static final String ENDLIST_TAG = "#EXT-X-ENDLIST";

   private static final Pattern BANDWIDTH_ATTR = Pattern.compile("(?:^|,)BANDWIDTH=(\\d+)");
   private static final Pattern MEDIA_DURATION = Pattern.compile("^#EXTINF:([\\d.]+)");
   private static final Pattern TARGET_DURATION = Pattern.compile("^#EXT-X-TARGETDURATION:(\\d+)");
   private static final Pattern MEDIA_SEQUENCE = Pattern.compile("^#EXT-X-MEDIA-SEQUENCE:(\\d+)");

   @Override
   public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws ParserException, IOException {
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
      List<String> lines = new ArrayList<>();
      String line;
      while ((line = reader.readLine()) != null) {
         line = line.trim();
         if (!line.isEmpty()) {
            lines.add(line);
         }
      }
      if (lines.isEmpty() || !lines.get(0).startsWith(PLAYLIST_HEADER)) {
         throw new ParserException("Missing " + PLAYLIST_HEADER + " header in " + connectionUrl);
      }
      for (String l : lines) {
         if (l.startsWith(STREAM_INF_TAG)) {
            return parseMaster(connectionUrl, lines);
         }
      }
      return parseMedia(connectionUrl, lines);
   }

   private static HlsMasterPlaylist parseMaster(String baseUri, List<String> lines) throws ParserException {
      List<HlsMasterPlaylist.Variant> variants = new ArrayList<>();
      int bitrate = -1;
      for (String line : lines) {
         if (line.startsWith(STREAM_INF_TAG)) {
            Matcher matcher = BANDWIDTH_ATTR.matcher(line.substring(line.indexOf(':') + 1));
            // A STREAM-INF line with no BANDWIDTH attribute gets bitrate 0 in this stub, where
            // ExoPlayer's parser throws a ParserException for the missing attribute.
            bitrate = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
         } else if (!line.startsWith("#") && bitrate >= 0) {
            variants.add(new HlsMasterPlaylist.Variant(resolve(baseUri, line), bitrate));
            bitrate = -1;
         }
      }
      if (variants.isEmpty()) {
         throw new ParserException("No variant in master playlist " + baseUri);
      }
      return new HlsMasterPlaylist(baseUri, variants);
   }

   private static HlsMediaPlaylist parseMedia(String baseUri, List<String> lines) throws ParserException {
      List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
      int mediaSequence = 0;
      int targetDuration = 0;
      boolean live = true;
      long segmentDurationUs = -1;
      try {
         for (String line : lines) {
            Matcher matcher;
            if ((matcher = TARGET_DURATION.matcher(line)).find()) {
               targetDuration = Integer.parseInt(matcher.group(1));
            } else if ((matcher = MEDIA_SEQUENCE.matcher(line)).find()) {
               mediaSequence = Integer.parseInt(matcher.group(1));
            } else if ((matcher = MEDIA_DURATION.matcher(line)).find()) {
               segmentDurationUs = (long) (Double.parseDouble(matcher.group(1)) * 1000000);
            } else if (line.equals(ENDLIST_TAG)) {
               live = false;
            } else if (!line.startsWith("#") && segmentDurationUs >= 0) {
               segments.add(new HlsMediaPlaylist.Segment(resolve(baseUri, line), segmentDurationUs));
               segmentDurationUs = -1;
            }
         }
      } catch (NumberFormatException e) {
         throw new ParserException(e);
      }
      return new HlsMediaPlaylist(baseUri, mediaSequence, targetDuration, segments, live);
   }

   static String resolve(String baseUri, String url) {
      if (Uri.parse(url).getScheme() != null || baseUri == null) {
         return url;
      }
      return URI.create(baseUri).resolve(url).toString();
   }
}
