/*
 * Checks the Home grid against driver.backend's catalog. Signed out, the tiles show the programme
 * on air with no stars, and the info dialog opened from a tile matches that programme's slot in
 * backend.json. Signed in, recording from the info dialog marks the tile. An empty channel list
 * shows the error box until a reload. Tiles are mapped back to programmes through HomeSteps, while
 * info and slot build the expected dialog text from the JSON file, to be compared with all the
 * texts the dialog shows.
 */
package com.seldevel.kdg.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.seldevel.kdg.home.HomeSteps.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.fragments.home.HomeAdapter;
import com.seldevel.sdk.catalog.Media;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import stubs.backend.Backend;
import stubs.backend.Catalog;

/** Home grid (job 11) and the programme info dialog opened from it (job 12). */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the info dialog draws a blurred screenshot of the screen
public class HomeTest {

  @Test
  public void tilesShowTheProgrammeOnNowAndOpenItsInfo() {
    AppDriver driver = new AppDriver();
    // Taken before start, so the programme on air when the tiles are bound falls inside the window
    // shownProgramme searches.
    long started = System.currentTimeMillis();
    MainActivity main = driver.startMain();
    RecyclerView list = main.findViewById(R.id.recycler_home);
    List<Catalog.Channel> channels = liveChannels(driver);
    // The adapter holds every playable channel, while only the laid-out tiles are compared, as a
    // prefix of the catalog order.
    assertEquals(channels.size(), list.getAdapter().getItemCount());
    assertTrue(AppDriver.until(10000, () -> allTilesBound(list)));
    assertEquals(ids(channels).subList(0, list.getChildCount()), shownMediaIds(list));
    for (int i = 0; i < list.getChildCount(); i++) {
      View tile = list.getChildAt(i);
      Catalog.Programme p = shownProgramme(driver, tile, started);
      assertNotNull(text(tile, R.id.textView_time_details), p);
      assertEquals(p.title(), text(tile, R.id.textView_header));
      // Signed out, no tile shows a favourite star.
      assertFalse(tile.findViewById(R.id.home_favorite_icon).isShown());
    }

    // a tap on a tile's picture plays its channel, which asks a signed-out user to log in first
    AppDriver.tap(list.getChildAt(0).findViewById(R.id.imageView_big));
    View login = dialog(main, "login");
    // The tap on the picture opened only the login, not the programme info looked up below.
    assertNull(main.getFragmentManager().findFragmentByTag(""));
    login.findViewById(R.id.imageview_close).performClick();
    assertTrue(AppDriver.until(3000, () -> main.getFragmentManager().findFragmentByTag("login") == null));

    // of the tiles fully on screen, the one whose programme has the most metadata
    View tile = list.getChildAt(0);
    Catalog.Programme richest = shownProgramme(driver, tile, started);
    // Only tiles whose bottom is inside the list count. Slot size is the number of JSON keys, and
    // a strictly greater count is needed, so on a tie the earlier tile stays.
    for (int i = 1; i < list.getChildCount() && list.getChildAt(i).getBottom() <= list.getHeight(); i++) {
      Catalog.Programme p = shownProgramme(driver, list.getChildAt(i), started);
      if (slot(p).size() > slot(richest).size()) {
        tile = list.getChildAt(i);
        richest = p;
      }
    }
    // Effectively final copy for the lambdas below.
    Catalog.Programme now = richest;
    AppDriver.tap(tile.findViewById(R.id.textView_header));
    View info = dialog(main, "");
    ImageView image = info.findViewById(R.id.epg_infodialog_image);
    assertTrue(AppDriver.until(5000, () -> image.getDrawable() != null));
    // The whole dialog text must equal info's expectation, so any missing or extra section fails.
    assertEquals(info(now), AppDriver.texts(info));
    // The dialog fetched the programme's details by its id.
    assertTrue(driver.backend.requests().toString().contains("/epg/" + now.id + "_"));

    // signed out: Play asks for the login first and closes the info; signed in, the channel plays
    info.findViewById(R.id.epg_infodialog_play_button).performClick();
    AppDriver.signIn(main, "anna", "anna-pass");
    // Pressing Play while signed out closed the info dialog; after sign-in the channel's licensed
    // stream is requested by its fileId.
    assertNull(main.getFragmentManager().findFragmentByTag(""));
    assertTrue(AppDriver.until(10000, () -> driver.backend.requests().toString()
        .contains("GET cdn1.iptv.example/licensed/" + now.channel.fileId + "?")));

    // the user's favourites come first, with their star
    assertFavouritesFirst(driver, main, "anna");
  }

  @Test
  public void recordingTheProgrammeOnNowFromItsInfoMarksItsTile() {
    AppDriver driver = new AppDriver();
    long started = System.currentTimeMillis();
    MainActivity main = driver.startSignedIn();
    assertFavouritesFirst(driver, main, "anna");
    View status = main.actionBarController.getRootView().findViewById(R.id.kdsp_action_bar_status);
    assertTrue(AppDriver.until(10000, status::isShown));
    RecyclerView list = grid(main);
    // a tile fully on screen whose programme is neither recorded yet nor a series episode (that gets the series popup)
    int i = 0;
    while (!recordable(driver, shownProgramme(driver, list.getChildAt(i), started))) i++;
    assertTrue(list.getChildAt(i).getBottom() <= list.getHeight());
    String mediaId = shownMediaIds(list).get(i);
    Catalog.Programme programme = shownProgramme(driver, list.getChildAt(i), started);
    // The tile shows no recording dot before the recording.
    assertFalse(recordingDot(main, mediaId).isShown());
    AppDriver.tap(tile(main, mediaId).findViewById(R.id.textView_header));
    View info = dialog(main, "");
    TextView record = info.findViewById(R.id.epg_infodialog_record_button_text);
    assertEquals("Record", record.getText().toString());

    info.findViewById(R.id.epg_infodialog_record_button).performClick();
    // Recorded event ids are read for the same account that recordable uses, and the programme's
    // eventId must appear among them.
    assertTrue(AppDriver.until(5000, () -> driver.backend.kdsp().recordedEventIds("40001").contains(programme.eventId())));
    // the info and the tile follow the recordings
    assertTrue(AppDriver.until(5000, () -> record.getText().toString().equals("Cancel recording")));
    info.findViewById(R.id.imageview_close).performClick();
    // The tile is found again by media id rather than by index.
    assertTrue(AppDriver.until(5000, () -> recordingDot(main, mediaId).isShown()));
  }

  static boolean recordable(AppDriver driver, Catalog.Programme p) {
    // A series episode (non-null seasonId) is left out, and so is a programme whose eventId that
    // account has already recorded.
    return p.seasonId() == null && !driver.backend.kdsp().recordedEventIds("40001").contains(p.eventId());
  }

  /** The tile of the channel on screen. */
  static View tile(MainActivity main, String mediaId) {
    RecyclerView list = grid(main);
    // The channel must be on screen, since only laid-out children are searched.
    return list.getChildAt(shownMediaIds(list).indexOf(mediaId));
  }

  static View recordingDot(MainActivity main, String mediaId) {
    return tile(main, mediaId).findViewById(R.id.recorgind_indicator);
  }

  @Test
  public void anEmptyChannelListShowsTheErrorBoxAndReloadFillsTheGrid() {
    AppDriver driver = new AppDriver();
    // Copy taken before clearing, so the same channels can be put back for the reload.
    List<Catalog.Channel> all = new ArrayList<>(driver.backend.catalog().channels);
    driver.backend.catalog().channels.clear();
    MainActivity main = driver.startMain();
    assertTrue(main.findViewById(R.id.home_error_container).isShown());
    assertFalse(main.findViewById(R.id.recycler_home).isShown());

    driver.backend.catalog().channels.addAll(all);
    main.findViewById(R.id.home_error_reload_button).performClick();
    // the reload builds Home anew
    assertTrue(AppDriver.until(10000, () -> main.findViewById(R.id.recycler_home).isShown()
        && allTilesBound(main.findViewById(R.id.recycler_home))));
    assertFalse(main.findViewById(R.id.home_error_container).isShown());
    assertEquals(liveChannels(driver).size(), ((RecyclerView) main.findViewById(R.id.recycler_home)).getAdapter().getItemCount());
  }

  /** What the info dialog shows of a programme on air, from the stand-in's data. */
  static String info(Catalog.Programme p) {
    // Builds the dialog text line by line: the channel's "number name", time range, title,
    // optional subtitle, Play, description and Genre. Country, Year and Season follow only when
    // present, then Director and Actors with one name per line and a blank line after each. E.g. a
    // slot with director [X] and no actors ends in "Director\nX\n\n".
    JsonObject s = slot(p);
    StringBuilder sb = new StringBuilder(p.channel.number + " " + p.channel.name + "\n" + range(p) + "\n" + p.title() + "\n");
    if (!p.subtitle().isEmpty()) sb.append(p.subtitle()).append("\n");
    sb.append("Play\n").append(s.get("description").getAsString()).append("\nGenre\n").append(p.genre()).append("\n");
    if (s.has("country")) sb.append("Country\n").append(s.get("country").getAsString()).append("\n");
    if (s.has("year")) sb.append("Year\n").append(s.get("year").getAsString()).append("\n");
    if (p.seasonId() != null) sb.append("Season\n").append(p.season()).append("\n");
    for (String key : new String[] {"director", "actors"}) {
      if (!s.has(key)) continue;
      sb.append(key.equals("director") ? "Director\n" : "Actors\n");
      for (JsonElement e : s.getAsJsonArray(key)) sb.append(e.getAsString()).append("\n");
      sb.append("\n");
    }
    return sb.toString();
  }

  /** The programme's slot in stubs/backend.json. */
  static JsonObject slot(Catalog.Programme p) {
    try {
      // The file is read and parsed anew on every call.
      JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(Backend.DIR, "backend.json")),
          StandardCharsets.UTF_8)).getAsJsonObject();
      // Channels are taken by number minus one, so channel numbers must start at 1 and follow
      // their order in the file.
      JsonObject channel = data.getAsJsonArray("channels").get(p.channel.number - 1).getAsJsonObject();
      for (JsonElement e : channel.getAsJsonArray("slots")) {
        JsonObject s = e.getAsJsonObject();
        // A slot is matched by its "at" value and its title together; no match ends in an
        // AssertionError naming the title.
        if (s.get("at").getAsString().equals(p.at) && s.get("title").getAsString().equals(p.title())) return s;
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    throw new AssertionError("no slot for " + p.title());
  }
}
