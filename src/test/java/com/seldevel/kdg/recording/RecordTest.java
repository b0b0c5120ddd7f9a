/*
 * Checks recording and removal against the stub backend's DVR for device 40001. Each test signs in
 * and opens a screen through Dvr helpers, acts through its rows and popups, then waits until both
 * the backend's lists and the screen show the change. Dvr.expected returns the device's lists by
 * index, and the steps read index 0 as recorded, 1 as scheduled, 3 as series and 4 as ended
 * series. Cases are picked from the backend's catalog data, not from fixed titles.
 */
package com.seldevel.kdg.recording;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import stubs.backend.Catalog;

/** Job 27: record and remove. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordTest {
  @Test
  public void deleteAfterConfirmationAndCancelSeriesFromRecordings() {
    AppDriver driver = new AppDriver();
    MainActivity main = Dvr.startSignedIn(driver);
    Dvr.openRecordings(main);
    RecyclerView list = main.findViewById(R.id.recycler_recording);
    // a recording: Delete episode, then Delete in the confirmation
    String recorded = Dvr.expected(driver, "40001").get(0).get(0);
    Dvr.pick(Dvr.row(list, recorded), main.getString(R.string.recording_delete_episode));
    // Delete episode only opens a confirmation: no DELETE request exists until its Delete button
    // is clicked.
    assertFalse(driver.backend.requests().toString().contains("DELETE"));
    Dvr.window(R.id.delete).findViewById(R.id.delete).performClick();
    // Each removal is checked twice, in the backend's list and on screen, since either can change
    // without the other.
    assertTrue(AppDriver.until(5000, () -> !Dvr.expected(driver, "40001").get(0).contains(recorded)));
    assertTrue(AppDriver.until(5000, () -> !Dvr.rowTexts(list).contains(recorded)));
    // a series that has ended: Delete series, confirmed, removes it with its recordings
    String ended = Dvr.expected(driver, "40001").get(4).get(0);
    Dvr.pick(Dvr.row(list, ended), main.getString(R.string.recording_delete_series));
    Dvr.window(R.id.delete).findViewById(R.id.delete).performClick();
    assertTrue(AppDriver.until(5000, () -> !Dvr.expected(driver, "40001").get(4).contains(ended)));
    assertTrue(AppDriver.until(5000, () -> !Dvr.rowTexts(list).contains(ended)));
    // a running series: Cancel series (no confirmation) takes its scheduled episodes off
    main.findViewById(R.id.recording_scheduled_btn).performClick();
    AppDriver.run(300);
    String series = Dvr.expected(driver, "40001").get(3).get(0);
    Dvr.pick(Dvr.row(list, series), main.getString(R.string.recording_cancel_series));
    assertTrue(AppDriver.until(5000, () -> !Dvr.expected(driver, "40001").get(1).contains(series)));
    assertTrue(AppDriver.until(5000, () -> !Dvr.rowTexts(list).contains(series)));
    // Cancel series runs from the Scheduled tab with no confirmation; the log must then hold a
    // DELETE on /SeriesRecording/.
    assertTrue(driver.backend.requests().stream().anyMatch(r -> r.startsWith("DELETE ") && r.contains("/SeriesRecording/")));
  }

  @Test
  public void recordProgrammeAndSeriesFromTheGuidesProgrammeInfo() {
    AppDriver driver = new AppDriver();
    MainActivity main = Dvr.startSignedIn(driver);
    Dvr.openGuideDay(main, 0, 1); // tomorrow's programmes: all still to come
    Catalog catalog = driver.backend.catalog();
    // The guide day shows channel 0's programmes from the start of day 1 to the start of day 2,
    // and Dvr.openInfo takes an index into this list.
    List<Catalog.Programme> shown = catalog.programmesOf(catalog.channels.get(0), catalog.dayStart(1), catalog.dayStart(2));
    String tree = Dvr.tree(driver, "40001").toString();
    String ended = "7003"; // anna's series that has ended (stubs/backend.json)
    Catalog.Programme single = null;
    Catalog.Programme episode = null;
    // Picks the first programme with no season and the first episode whose season is not yet in
    // the device's tree, so Record series makes a new series booking. Tomorrow on channel 0 must
    // hold both.
    for (Catalog.Programme p : shown) {
      if (p.seasonId() == null && single == null) single = p;
      if (p.seasonId() != null && episode == null && !tree.contains("tvtv:" + p.seasonId())) episode = p;
    }
    // a programme: Record in its info
    String singleId = single.eventId();
    Dvr.openInfo(main, shown.indexOf(single)).findViewById(R.id.epg_infodialog_record_button).performClick();
    assertTrue(AppDriver.until(5000, () -> driver.backend.kdsp().recordedEventIds("40001").contains(singleId)));
    ShadowDialog.getLatestDialog().dismiss();
    // an episode of a series: Record offers episode or series
    String season = "tvtv:" + episode.seasonId();
    Dvr.openInfo(main, shown.indexOf(episode)).findViewById(R.id.epg_infodialog_record_button).performClick();
    AppDriver.run(300);
    View popup = Dvr.window(R.id.itemContainer);
    AppDriver.tap(Dvr.row((RecyclerView) popup.findViewById(R.id.itemContainer), "Record series"));
    assertTrue(AppDriver.until(5000, () -> Dvr.tree(driver, "40001").toString().contains(season)));
    ShadowDialog.getLatestDialog().dismiss();
    // an episode of a series that has ended: Record series takes up the series again
    Catalog.Channel channel = null;
    // The ended series' channel is the one its episodes are on, and the last of its programmes
    // found there tomorrow is used.
    for (Catalog.Programme p : catalog.episodesOf(ended)) channel = p.channel;
    List<Catalog.Programme> other = catalog.programmesOf(channel, catalog.dayStart(1), catalog.dayStart(2));
    Catalog.Programme found = null;
    for (Catalog.Programme p : other) if (ended.equals(p.seasonId())) found = p;
    // again copies found because a lambda can capture only an effectively final local.
    Catalog.Programme again = found;
    Dvr.openGuideDay(main, catalog.channels.indexOf(channel), 1);
    Dvr.openInfo(main, other.indexOf(again)).findViewById(R.id.epg_infodialog_record_button).performClick();
    AppDriver.run(300);
    AppDriver.tap(Dvr.row((RecyclerView) Dvr.window(R.id.itemContainer).findViewById(R.id.itemContainer), "Record series"));
    // Record series on an episode of an ended series puts the series back in list 3 by sending a
    // PUT to /SeriesRecording/.
    assertTrue(AppDriver.until(5000, () -> Dvr.expected(driver, "40001").get(3).contains(again.title())));
    assertTrue(driver.backend.requests().stream().anyMatch(r -> r.startsWith("PUT ") && r.contains("/SeriesRecording/")));
    ShadowDialog.getLatestDialog().dismiss();
    AppDriver.run(300);
    // all three are scheduled now
    Dvr.openRecordings(main);
    main.findViewById(R.id.recording_scheduled_btn).performClick();
    AppDriver.run(300);
    // The Scheduled tab must now show all three titles.
    Set<String> scheduled = Dvr.rowTexts(main.findViewById(R.id.recycler_recording));
    assertTrue(scheduled.toString(), scheduled.containsAll(Arrays.asList(single.title(), episode.title(), again.title())));
  }

  @Test
  public void recordTheProgrammeOnNowFromThePlayer() {
    AppDriver driver = new AppDriver();
    MainActivity main = Dvr.startSignedIn(driver);
    // a channel of Home on screen whose programme on now is no series episode (and no other channel's); its picture plays it
    RecyclerView home = main.findViewById(R.id.recycler_home);
    // programmesOf(c, now, now + 1) keeps the programmes on at this moment; grouping them by title
    // shows which titles run on only one channel.
    long now = System.currentTimeMillis();
    Map<String, List<Catalog.Programme>> onNow = new HashMap<>();
    for (Catalog.Channel c : driver.backend.catalog().channels) {
      for (Catalog.Programme p : driver.backend.catalog().programmesOf(c, now, now + 1)) onNow.computeIfAbsent(p.title(), t -> new ArrayList<>()).add(p);
    }
    View tile = null;
    Catalog.Programme programme = null;
    for (int i = 0; tile == null && i < home.getChildCount(); i++) {
      List<Catalog.Programme> on = onNow.get(AppDriver.texts(home.getChildAt(i).findViewById(R.id.textView_header)).trim());
      // A tile qualifies only if its header names exactly one programme on now and that programme
      // has no season, so its Record books a single event.
      if (on != null && on.size() == 1 && on.get(0).seasonId() == null) {
        tile = home.getChildAt(i);
        programme = on.get(0);
      }
    }
    String eventId = programme.eventId();
    AppDriver.tap(tile.findViewById(R.id.imageView_big));
    View rec = main.findViewById(R.id.player_rec_button);
    assertTrue(AppDriver.until(10000, () -> rec.isShown() && rec.isEnabled()));
    // the player shows the times of what is on before the user records it
    String starts = new SimpleDateFormat("HH:mm").format(new Date(programme.start));
    // The start time is formatted HH:mm in the default time zone and must appear in the player
    // before Record is clicked.
    assertTrue(AppDriver.until(10000, () -> AppDriver.texts(main.findViewById(R.id.player_start_time)).contains(starts)));
    rec.performClick();
    assertTrue(AppDriver.until(5000, () -> driver.backend.kdsp().recordedEventIds("40001").contains(eventId)));
  }
}
