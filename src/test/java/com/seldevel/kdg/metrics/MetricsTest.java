/*
 * Drives the app against the backend stub and checks the entries the metrics collector records.
 * One test plays a channel through the UI and waits for the playlist and stop entries. The other
 * asks the IQPegasus instance for a proxied master URL, then fetches the playlists and a segment
 * itself over HTTP. Both tests read the collector through tags, which renders each entry in its
 * string form, such as "EVNT[0]". Both end with assertAllDecrypted, which needs the session's
 * first EVNT 0 entry before it can tell this session's packets apart.
 */
package com.seldevel.kdg.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import com.kabeldeutschland.tvapp.R;
import com.rensarix.android.IQPegasus;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.fragments.player.PlayerFragment;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import stubs.backend.Metrics;

@RunWith(AppRunner.class)
public class MetricsTest {

  /**
   * Plain blocking GET that stands in for the player fetching through the proxy. The whole body is
   * read as UTF-8 text, which suits playlists; for a segment the caller drops the result. A status
   * of 400 or above makes getInputStream throw, which fails the test. Only the 5 s read timeout is
   * set.
   */
  static String get(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setReadTimeout(5000);
    try (InputStream in = c.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Takes a fresh snapshot on every call, so polling it inside AppDriver.until sees entries that
   * arrive later. Assertions compare against these strings, for example "SURL[" + url + "]".
   */
  static List<String> tags(AppDriver driver) {
    return driver.backend.metrics().entries().stream().map(e -> e.toString()).collect(Collectors.toList());
  }

  /**
   * Anna, signed in inside the home network, plays the first channel: the session's packets reach the
   * collector decrypted (start, the master and media playlists the player loaded through the local
   * proxy), and closing the player sends the stop and the end.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void playingAChannelSendsItsSession() throws Exception {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    RecyclerView home = main.findViewById(R.id.recycler_home);
    // A tap from a user who is not signed in opens the login dialog, so signIn has to come after
    // the tap.
    AppDriver.tap(home.getChildAt(0).findViewById(R.id.imageView_big));
    AppDriver.signIn(main, "anna", "anna-pass");

    // the host creates the video surface once the player's view is on screen
    PlayerFragment player = (PlayerFragment) main.getFragmentManager().findFragmentById(R.id.main_player_container);
    AppDriver.createSurface(player);
    assertTrue(AppDriver.until(8000, () -> player.playerController.isPlaying()));

    // the player's requests for the master and the media playlist went through the local proxy
    String live = driver.backend.url("cdn1") + "/live/2001/";
    // Waits for the media playlist, which the player loads after the master, before taking the
    // snapshot checked below.
    assertTrue(AppDriver.until(5000, () -> tags(driver).contains("SURL[" + live + "chunklist.m3u8]")));
    List<String> entries = tags(driver);
    // The list's string form is the failure message, so a failure shows every entry that did
    // arrive.
    assertTrue(entries.toString(), entries.containsAll(Arrays.asList("EVNT[0]", "EVNT[1]", "SURL[" + live + "index.m3u8]")));
    // At least one AGNT entry must carry a user agent naming the player library.
    assertTrue(entries.toString(), entries.stream().anyMatch(e -> e.startsWith("AGNT[") && e.contains("ExoPlayerLib")));

    // closing the mini player stops playback: STOP, then the session's end
    player.getView().findViewById(R.id.player_minimize_button_top).performClick();
    // Close is pressed on the mini player, after minimising, in the order a user would.
    player.getView().findViewById(R.id.player_multtask_close).performClick();
    assertTrue(AppDriver.until(5000, () -> tags(driver).contains("EVNT[3]")));
    entries = tags(driver);
    // indexOf returns -1 when an entry is absent. The first check therefore requires SEV2[11, 0,
    // 0] to be present, and the second requires it to come before EVNT[3]. EVNT[3] was waited for
    // above, so its index is never -1 here.
    assertTrue(entries.toString(), entries.indexOf("SEV2[11, 0, 0]") >= 0 && entries.indexOf("SEV2[11, 0, 0]") < entries.indexOf("EVNT[3]"));
    assertAllDecrypted(driver);
  }

  /** Every datagram under this session's cookie decrypted and matched its CRC (older app processes of the run may still send under theirs). */
  static void assertAllDecrypted(AppDriver driver) throws Exception {
    // The session's cookie comes from its first EVNT entry with value 0, which scopes the loop to
    // that session. awaitEntry waits for that entry.
    long cookie = driver.backend.metrics().awaitEntry("EVNT", 0).cookie;
    for (Metrics.Packet p : driver.backend.metrics().packets()) {
      // Packets under other cookies are skipped. Every packet of this session must report exactly
      // this cipher label.
      if (p.cookie == cookie) assertEquals("AES/CBC/PKCS5Padding|raw", p.cipher);
    }
  }

  /**
   * Channel 2's variant carries attributes the rewrite does not know (AVERAGE-BANDWIDTH, FRAME-RATE):
   * its playlists are still rewritten to the proxy, down to the segments, and the manifest and chunk
   * entries (with their durations and VeriStream values) reach the collector and decrypt.
   */
  @Test
  public void proxyRewritesPlaylistsWithUnknownAttributes() throws Exception {
    AppDriver driver = new AppDriver();
    driver.startMain();
    // Waits for the IQPegasus singleton and for exactly one collector session, so that getMediaUri
    // has an instance to call and later entries belong to that one session.
    assertTrue(AppDriver.until(10000, () -> IQPegasus.getInstance() != null && driver.backend.metrics().sessionCount() == 1));
    String origin = driver.backend.url("cdn1") + "/live/2002/index.m3u8";
    // getMediaUri turns the origin master URL into one served by the local proxy. The test then
    // fetches it the way the player would.
    String master = IQPegasus.getInstance().getMediaUri(Uri.parse(origin)).toString();
    String proxy = master.substring(0, master.indexOf('/', "http://".length()) + 1);
    assertTrue(master, proxy.startsWith("http://127.0.0.1:"));

    String[] lines = get(master).split("\r?\n");
    // The attributes the rewrite does not know must pass through unchanged.
    assertTrue(lines[1], lines[1].contains("AVERAGE-BANDWIDTH=720000,FRAME-RATE=25.000"));
    // The variant URI must point at the proxy but keep the origin's path.
    assertTrue(lines[2], lines[2].startsWith(proxy) && lines[2].endsWith("/live/2002/chunklist.m3u8"));
    String[] chunks = get(lines[2]).split("\r?\n");
    // split drops trailing empty strings, so a final newline does no harm. The last line must be a
    // segment URI rather than a tag.
    String segment = chunks[chunks.length - 1];
    assertTrue(segment, segment.startsWith(proxy) && segment.endsWith(".ts"));
    get(segment);

    // The checks below read a snapshot, so they run only after EVNT[2] has arrived.
    assertTrue(AppDriver.until(5000, () -> tags(driver).contains("EVNT[2]")));
    assertAllDecrypted(driver);
    List<String> entries = tags(driver);
    // SURL holds the origin URL, not the proxy URL.
    assertTrue(entries.toString(), entries.contains("SURL[" + origin + "]") && entries.contains("EVNT[0]")
        && entries.contains("EVNT[1]") && entries.stream().anyMatch(e -> e.startsWith("VSX[")));
    for (Metrics.Entry e : driver.backend.metrics().entries()) {
      // The first value of every DURA entry must be below 10000. The cast assumes the stub stores
      // it as an Integer; any other type fails with ClassCastException.
      if (e.tag.equals("DURA")) assertTrue(e.toString(), (Integer) e.values.get(0) < 10000);
    }
  }
}
