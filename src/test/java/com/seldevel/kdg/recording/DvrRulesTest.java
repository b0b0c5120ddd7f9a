/*
 * Covers rule and error paths of the recording features: an expired KDSP token that leads to a
 * fresh login and a retry, a booking refused for overlapping one already on a one-tuner box, and
 * the empty state when no device can record. Each test sets backend account or device fields
 * before or after start, drives the UI through Dvr's helpers, and checks the request log, the
 * recordings tree or the shown texts.
 */
package com.seldevel.kdg.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import stubs.backend.Catalog;
import stubs.backend.Kdsp;

/** The rules and error paths the DVR jobs rest on: KDSP tokens, recording conflicts, no usable device. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DvrRulesTest {
  @Test
  public void expiredAuthTokenLogsInAgainWithTheStoredLoginAndRetries() {
    AppDriver driver = new AppDriver();
    MainActivity main = Dvr.startSignedIn(driver);
    // Tokens expire after start and the log is cleared, so it then holds only what opening
    // Recordings causes.
    driver.backend.kdsp().expireAuthTokens("anna");
    driver.backend.clearRequests();
    Dvr.openRecordings(main);
    // The wait's result is not asserted; the assertions below check the order.
    AppDriver.until(10000, () -> String.join("\n", driver.backend.requests()).matches("(?s).*Login.*RecordingsTree.*"));
    String requests = String.join("\n", driver.backend.requests());
    int relogin = requests.indexOf("POST kdsp.iptv.example/auth-service/Login");
    // The first RecordingsTree request and the first 401 must both come before the new login, and
    // a RecordingsTree answered with 200 must follow it.
    assertTrue(requests, requests.indexOf("RecordingsTree") < relogin && requests.indexOf("-> 401") < relogin);
    assertTrue(requests, requests.substring(relogin).matches("(?s).*RecordingsTree[^\n]*-> 200.*"));
  }

  @Test
  public void conflictingRecordingShowsTheBoxsReason() {
    AppDriver driver = new AppDriver();
    // anna uses her one-tuner box, which has a programme booked the day after tomorrow
    Kdsp.Account anna = driver.backend.kdsp().account("anna");
    // Makes the bedroom box (device 40002, card 1002) both active and default before start.
    anna.activeDevice = anna.defaultDevice = 40002;
    anna.activeCard = anna.defaultCard = 1002;
    MainActivity main = Dvr.startSignedIn(driver, Dvr.BEDROOM);
    JsonObject booked = null;
    // Keeps the last recording with status 0 as the booked one.
    for (JsonElement e : Dvr.tree(driver, "40002").getAsJsonObject("value").getAsJsonArray("RecordingEntity")) {
      JsonObject r = e.getAsJsonObject().getAsJsonObject("Recording");
      if (r.get("RecordingStatus").getAsInt() == 0) booked = r;
    }
    long from = booked.get("PlannedDate").getAsLong();
    long to = from + booked.get("PlannedDuration").getAsLong();
    String bookedTitle = booked.get("Title").getAsString();
    // a programme of another channel that overlaps it
    Catalog catalog = driver.backend.catalog();
    // Uses channel 1 when the booking is on channel 0 and channel 0 otherwise, so the overlapping
    // programme is on another channel.
    int c = booked.getAsJsonObject("ProgramInfo").get("ChannelId").getAsString().equals(catalog.channels.get(0).kdspId) ? 1 : 0;
    // Whole days from the start of day 0 to the booking, e.g. a booking 2.5 days on gives d = 2.
    int d = (int) ((from - catalog.dayStart(0)) / 86400000L);
    List<Catalog.Programme> day = catalog.programmesOf(catalog.channels.get(c), catalog.dayStart(d), catalog.dayStart(d + 1));
    Catalog.Programme overlapping = null;
    // The last programme of that day starting before the booking ends and ending after it starts
    // overlaps it; a null seasonId keeps it a single, so Record books it without the
    // episode-or-series popup.
    for (Catalog.Programme p : day) if (p.start < to && p.end > from && p.seasonId() == null) overlapping = p;
    String expected = "Recording conflict. \"" + overlapping.title() + "\" overlaps with " + bookedTitle;
    Dvr.openGuideDay(main, c, d);
    Dvr.openInfo(main, day.indexOf(overlapping)).findViewById(R.id.epg_infodialog_record_button).performClick();
    // the banner on the info dialog gives the box's reason
    assertTrue(AppDriver.until(5000, () -> Dvr.window(R.id.popup_text) != null
        && AppDriver.texts(Dvr.window(R.id.popup_text)).contains(expected)));
    // The refused booking leaves the box's scheduled bucket as it was: only the original title.
    assertEquals(Arrays.asList(bookedTitle), Dvr.expected(driver, "40002").get(1));
  }

  @Test
  public void withoutAUsableDeviceRecordingsShowTheEmptyState() {
    AppDriver driver = new AppDriver();
    // With both devices at U_2 there is no device the app can record on.
    driver.backend.kdsp().device("40001").uState = "U_2";
    driver.backend.kdsp().device("40002").uState = "U_2";
    MainActivity main = driver.startSignedIn();
    // the Recordings row opens the screen straight away; it says no recorder was found
    main.actionBarController.getRootView().findViewById(R.id.imageView_actionbar_menu).performClick();
    AppDriver.run(300);
    ListView rows = Dvr.window(R.id.listViewMenu).findViewById(R.id.listViewMenu);
    // Taps the menu's third row directly because Dvr.openRecordings waits for list rows that never
    // appear here.
    rows.performItemClick(rows.getChildAt(2), 2, 2);
    String empty = main.getString(R.string.recording_empty_no_device);
    assertTrue(AppDriver.until(5000, () -> main.findViewById(R.id.recycler_recording) != null && AppDriver.texts(main).contains(empty)));
    // The empty text is shown while the recording list itself is hidden.
    assertFalse(main.findViewById(R.id.recycler_recording).isShown());
  }
}
