/*
 * Tests the TV guide against the Backend's Catalog: the phone list at now, next, tonight and a
 * picked day and time; filters, favourites and recording marks; channel detail; caching and
 * pruning of programmes in the database; and on the tablet the grid geometry, date strip, reload,
 * genres, DVR switch, star and red recording mark. Expected values are always worked out from the
 * catalog through airing and programmesOf. epgCalls counts programme fetches, which tells database
 * reads apart from server requests. driver and main are set by the test body or openPhoneGuide and
 * then used by all helpers.
 */
package com.seldevel.kdg.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.fragments.epg.guide.EpgGuide;
import com.seldevel.kdg.widget.checkable.HorizontalLinkedEPGAdapterView;
import com.seldevel.kdg.widget.common.KDGSwitch;
import com.seldevel.sdk.logic.database.EpgSyncColumn;
import com.seldevel.sdk.logic.database.ProgramColumn;
import com.seldevel.sdk.logic.database.ProgramDatabase;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import stubs.backend.Catalog;

/** TV guide: tablet grid, phone list, channel detail, EPG cache. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideTest {
  /**
   * Null until the test body or openPhoneGuide starts the app; JUnit builds a new instance for
   * each test.
   */
  AppDriver driver;
  MainActivity main;

  @Test
  public void phoneListShowsProgrammeAtChosenTimeAndDay() {
    openPhoneGuide();
    // One instant serves all rows, so every row is compared to the same time.
    long now = System.currentTimeMillis();
    assertRowsShow(i -> now);
    // next: the programme after the one on now, per channel
    main.findViewById(R.id.epg_header_next).performClick();
    // One minute and one millisecond past the end of the current programme lands inside the next
    // one.
    assertRowsShow(i -> airing(channel(i), now).end + 60001);
    main.findViewById(R.id.epg_header_tonight).performClick();
    // Tonight means 20:30 today.
    assertRowsShow(i -> at(0, 20, 30));
    // Row 1 of the day wheel is tomorrow.
    pick(main.findViewById(R.id.linearLayout_day), 1);
    assertEquals("Tomorrow", text(main.findViewById(R.id.textView_title)));
    assertRowsShow(i -> at(1, 20, 30));
    // The time picker has two wheels, hour then minute.
    pick(main.findViewById(R.id.timeSpinner), 13, 45);
    assertEquals("13:45", text(main.findViewById(R.id.textView_time)));
    assertRowsShow(i -> at(1, 13, 45));
  }

  @Test
  public void phoneFilterListFavouritesBookmarkAndRecordingMarks() {
    openPhoneGuide();
    ListView filters = main.findViewById(R.id.listView_filter);
    main.findViewById(R.id.button_filter).performClick();
    assertTrue(filters.isShown());
    // row 0 is the DVR switch, no filter; logged out, a tap leaves it off and the DVR channel unlisted
    filters.performItemClick(filters.getChildAt(0), 0, 0);
    // Row 0 is not a filter, so the list stays open.
    assertTrue(filters.isShown());
    KDGSwitch dvr = filters.getChildAt(0).findViewById(R.id.show_dvr_toggle);
    AppDriver.tap(dvr);
    // Logged out, the switch flips back to off.
    assertFalse(dvr.on);
    View movies = findText(filters, "Movies");
    // The position comes from the list, so the click works wherever the row sits.
    filters.performItemClick(movies, filters.getPositionForView(movies), 0);
    ListView list = main.findViewById(R.id.listView_epg);
    assertTrue(list.isShown() && !filters.isShown());
    assertEquals("Movies", text(main.findViewById(R.id.textView_filter)));
    assertTrue(AppDriver.until(5000, () -> rowNumbers(list).equals(numbersOf("Movies"))));
    // Checked again after 500 ms, so a late update cannot change the list unseen.
    AppDriver.run(500);
    assertEquals(numbersOf("Movies"), rowNumbers(list));
    assertRowsShow(i -> System.currentTimeMillis());
    // favourites need a login first, then list the user's favourite channels
    main.findViewById(R.id.button_filter).performClick();
    View favourites = findText(filters, "Favourites");
    filters.performItemClick(favourites, filters.getPositionForView(favourites), 0);
    signIn();
    assertEquals("Favourites", text(main.findViewById(R.id.textView_filter)));
    // The signed-in user's favourite channels in the Backend are 1 and 5.
    assertTrue(AppDriver.until(5000, () -> rowNumbers(list).equals(Arrays.asList("1", "5"))));
    // dragging a channel's bookmark takes it out of the favourites, on the server too
    drag(list.getChildAt(0).findViewById(R.id.channel_layout), 150);
    // Only one favourite media id remains on the server, and only channel 5 remains in the list.
    assertTrue(AppDriver.until(5000, () -> driver.backend.ott().favorites("anna").equals(Arrays.asList("1005"))));
    assertEquals(Arrays.asList("5"), rowNumbers(list));
    // logged in, rows mark a programme being recorded: all channels at 18:30 today
    main.findViewById(R.id.button_filter).performClick();
    View all = findText(filters, "All channels");
    filters.performItemClick(all, filters.getPositionForView(all), 0);
    pick(main.findViewById(R.id.timeSpinner), 18, 30);
    assertRowsShow(i -> at(0, 18, 30));
    List<String> marked = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      // Keeps the number of each row whose recording mark shows.
      if (list.getChildAt(i).findViewById(R.id.recording_state_image).isShown()) marked.add(rowNumbers(list).get(i));
    }
    // At 18:30 today, only channel 3's programme is recorded for the user.
    assertEquals(Arrays.asList("3"), marked);
  }

  @Test
  public void channelDetailListsOneChannelsDaysWithFavouriteAndPlay() {
    openPhoneGuide();
    ListView list = main.findViewById(R.id.listView_epg);
    // The second row's channel logo opens that channel's detail.
    list.getChildAt(1).findViewById(R.id.channel_layout).performClick();
    Catalog.Channel second = channel(1);
    // Today's part runs from now to midnight, where tomorrow starts.
    assertDetailShows(second, System.currentTimeMillis(), at(1, 0, 0));
    // the favourite asks for a login first, then adds the channel on the server
    View header = main.findViewById(R.id.header);
    header.findViewById(R.id.imageView_favorite).performClick();
    signIn();
    assertTrue(AppDriver.until(5000, () -> driver.backend.ott().favorites("anna").contains(second.mediaId)));
    // tomorrow's programmes, the one recorded for the user marked
    pick(header.findViewById(R.id.linearLayout_day), 1);
    assertEquals("Tomorrow", text(header.findViewById(R.id.textView_title)));
    // Tomorrow's whole day, from its midnight to the next.
    assertDetailShows(second, at(1, 0, 0), at(2, 0, 0));
    RecyclerView rows = main.findViewById(R.id.recyclerView_view);
    // Scrolls to the last row so the evening rows get laid out.
    rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
    AppDriver.run(500);
    List<String> marked = new ArrayList<>();
    for (int i = 0; i < rows.getChildCount(); i++) {
      View row = rows.getChildAt(i);
      // The first five characters are the HH:mm start.
      if (row.findViewById(R.id.recording_state_image).isShown()) marked.add(text(row.findViewById(R.id.textView_time)).substring(0, 5));
    }
    assertEquals(Arrays.asList("20:15"), marked);
    main.findViewById(R.id.buttonPlay).performClick();
    // Play requests the channel's licensed stream, whose path contains its file id.
    assertTrue(AppDriver.until(5000, () -> requested("/licensed/" + second.fileId)));
  }

  @Test
  public void secondRequestForAChannelDayIsServedFromTheDatabase() {
    // Starts the app itself, so Home loads programmes before the guide opens.
    driver = new AppDriver();
    main = driver.startMain();
    // Home has fetched today's programmes; the guide asks for the same channel-days again
    int home = epgCalls();
    assertTrue(home > 0);
    openPhoneGuide();
    assertRowsShow(i -> System.currentTimeMillis());
    // Same count: the guide read today's programmes from the database.
    assertEquals(home, epgCalls());
    View day = main.findViewById(R.id.linearLayout_day);
    pick(day, 1);
    // The same time of day, one day on.
    assertRowsShow(i -> System.currentTimeMillis() + 86400000L);
    int tomorrow = epgCalls();
    // Tomorrow had not been fetched, so it costs new calls.
    assertTrue(tomorrow > home);
    pick(day, 0);
    // Switching away and back reads tomorrow from the database.
    pick(day, 1);
    assertRowsShow(i -> System.currentTimeMillis() + 86400000L);
    assertEquals(tomorrow, epgCalls());
    // a channel-day last synced over 8 days ago is pruned, programmes and all, and fetched again
    String first = String.valueOf(channel(0).epgId);
    // The update below must match exactly one row, so a channel-day's DAY_ID is its local midnight
    // in milliseconds.
    String[] dayOfFirst = {first, String.valueOf(at(1, 0, 0))};
    ContentValues old = new ContentValues();
    // Nine days back, past the eight days in the comment above.
    old.put(EpgSyncColumn.UPDATE_TIME.toString(), System.currentTimeMillis() - 9 * 86400000L);
    SQLiteDatabase db = ProgramDatabase.getInstance().database;
    assertEquals(1, db.update("tbl_epgsync", old, EpgSyncColumn.CHANNEL_ID + " = ? AND " + EpgSyncColumn.DAY_ID + " = ?", dayOfFirst));
    // The pruning happens in the background, so the test waits until that channel has no
    // programmes starting tomorrow.
    assertTrue(AppDriver.until(5000, () -> DatabaseUtils.queryNumEntries(db, "tbl_epgprograms", ProgramColumn.CHANNEL_ID + " = ? AND "
        + ProgramColumn.PROGRAM_START + " >= ? AND " + ProgramColumn.PROGRAM_START + " < " + at(2, 0, 0), dayOfFirst) == 0));
    assertEquals(0, DatabaseUtils.queryNumEntries(db, "tbl_epgsync", EpgSyncColumn.CHANNEL_ID + " = ? AND " + EpgSyncColumn.DAY_ID + " = ?", dayOfFirst));
    pick(day, 0);
    pick(day, 1);
    assertRowsShow(i -> System.currentTimeMillis() + 86400000L);
    // Only the pruned channel-day is fetched again: exactly one more call.
    assertEquals(tomorrow + 1, epgCalls());
  }

  @Test
  @Config(qualifiers = AppRunner.TABLET)
  public void tabletGridShowsProgrammesInTheirSlotsAndGenreFilterNarrowsChannels() {
    driver = new AppDriver();
    main = driver.startMain();
    findText(main.getWindow().getDecorView(), "TV GUIDE").performClick();
    ListView list = main.findViewById(R.id.listView_epg);
    List<Catalog.Channel> channels = driver.backend.catalog().channels;
    // Waits until the first row holds programme views.
    assertTrue(AppDriver.until(10000, () -> list.getChildCount() > 0 && row(list, 0).getChildCount() > 0));
    // the grid starts at the current hour, the now-line stands at the current time, and a tap
    // where it crosses a row opens the programme airing now
    long hour = at(0, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 0);
    // Pixels from the left edge = elapsed ms × hour width / 3600000; 25 minutes in with a 300 px
    // hour gives 1500000 × 300 / 3600000 = 125 px.
    int nowX = (int) ((System.currentTimeMillis() - hour) * EpgGuide.getHourWidth() / 3600000L);
    View timeLine = main.findViewById(R.id.timeLine);
    int[] line = new int[2], grid = new int[2];
    timeLine.findViewById(android.R.id.content).getLocationInWindow(line);
    row(list, 0).getLocationInWindow(grid);
    // Allows 3 px for rounding.
    assertEquals(nowX, line[0] - grid[0], 3);
    assertTapShows(list, 0, hour, System.currentTimeMillis(), airing(channels.get(0), System.currentTimeMillis()).title());
    // Closed so the next getLatestDialog returns the new info dialog.
    ShadowDialog.getLatestDialog().dismiss();
    // the date strip moves the grid to the same hour two days on and fetches that day's programmes
    int calls = epgCalls();
    main.findViewById(R.id.choose_date).performClick();
    // tv3 picks the day two days on, as the times below expect.
    main.findViewById(R.id.tv3).performClick();
    assertTrue(AppDriver.until(5000, () -> epgCalls() > calls));
    // Forty minutes into the same hour, two days on.
    long later = hour + 2 * 86400000L + 40 * 60000L;
    assertTapShows(list, 1, hour + 2 * 86400000L, later, airing(channels.get(1), later).title());
    ShadowDialog.getLatestDialog().dismiss();
    // Reload builds the rows afresh, their programmes read again from the database
    int loaded = settledEpgCalls();
    main.findViewById(R.id.epg_reload_button).performClick();
    assertTapShows(list, 2, hour + 2 * 86400000L, later, airing(channels.get(2), later).title());
    // Reload made no new fetch.
    assertEquals(loaded, epgCalls());

    findText(main.getWindow().getDecorView(), "News").performClick();
    assertTrue(AppDriver.until(5000, () -> rowNumbers(list).equals(numbersOf("News"))));
  }

  @Test
  @Config(qualifiers = AppRunner.TABLET)
  public void tabletStarDvrSwitchRecordingsAndLogoWhenLoggedIn() {
    driver = new AppDriver();
    main = driver.startMain();
    View screen = main.getWindow().getDecorView();
    findText(screen, "TV GUIDE").performClick();
    ListView list = main.findViewById(R.id.listView_epg);
    assertTrue(AppDriver.until(10000, () -> list.getChildCount() > 0));
    // logged out, a tap leaves the DVR switch off and the DVR channel unlisted
    KDGSwitch dvr = main.findViewById(R.id.show_dvr_toggle);
    AppDriver.tap(dvr);
    AppDriver.run(500);
    assertFalse(dvr.on);
    // Logged out, channels 1 to 7 are listed and the DVR channel 8 is not.
    assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7"), rowNumbers(list));
    // the star asks for a login first, then takes the channel out of the favourites on the server
    list.getChildAt(0).findViewById(R.id.epg_chan_fav_icon).performClick();
    signIn();
    assertTrue(AppDriver.until(5000, () -> driver.backend.ott().favorites("anna").equals(Arrays.asList("1005"))));
    // opened again logged in, the guide lists the DVR channel, marked, until the switch hides it
    findText(screen, "HOME").performClick();
    findText(screen, "TV GUIDE").performClick();
    ListView rows = main.findViewById(R.id.listView_epg);
    List<String> all = Arrays.asList("1", "2", "3", "4", "5", "6", "7");
    List<String> withDvr = new ArrayList<>(all);
    withDvr.add("8");
    assertTrue(AppDriver.until(5000, () -> rowNumbers(rows).equals(withDvr)));
    // The DVR row shows its eye icon.
    assertTrue(rows.getChildAt(7).findViewById(R.id.epg_chan_eye_icon).isShown());
    // the DVR channel's logo plays nothing
    rows.getChildAt(7).findViewById(R.id.channel_layout).performClick();
    AppDriver.tap(main.findViewById(R.id.show_dvr_toggle));
    assertTrue(AppDriver.until(5000, () -> rowNumbers(rows).equals(all)));
    findText(screen, "Favourites").performClick();
    assertTrue(AppDriver.until(5000, () -> rowNumbers(rows).equals(Arrays.asList("5"))));
    findText(screen, "All channels").performClick();
    assertTrue(AppDriver.until(5000, () -> rowNumbers(rows).equals(all)));
    // dragging the time bar to 18:00 shows News 24's programme recorded for the user in red
    View bar = main.findViewById(R.id.horizontalListView);
    // Moves the bar by (18 − current hour) hours: at 15:xx with a 300 px hour, dx is −900, a drag
    // to the left. After 18:00, dx is positive.
    drag(bar, -(18 - Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) * EpgGuide.getHourWidth());
    assertTrue(AppDriver.until(5000, () -> text(bar.findViewById(R.id.text)).equals("18:00")));
    HorizontalLinkedEPGAdapterView news = row(rows, 2);
    Bitmap drawn = Bitmap.createBitmap(news.getWidth(), news.getHeight(), Bitmap.Config.ARGB_8888);
    news.draw(new Canvas(drawn));
    List<Integer> red = new ArrayList<>();
    for (int i = 0; i < news.getChildCount(); i++) {
      View item = news.getChildAt(i);
      // Samples the pixel 20 px left of each item's right edge and 12 px down, kept inside the
      // bitmap.
      int pixel = drawn.getPixel(Math.max(0, Math.min(drawn.getWidth() - 1, item.getRight() - 20)), 12);
      // Counts as red when red beats green by more than 40. The item's left is stored divided by
      // 10 and rounded, so 0 is the item at the row's left edge.
      if (Color.red(pixel) > Color.green(pixel) + 40) red.add(Math.round(item.getLeft() / 10f));
    }
    assertEquals(Arrays.asList(0), red);
    // a tap on a logo plays the channel
    rows.getChildAt(1).findViewById(R.id.channel_layout).performClick();
    assertTrue(AppDriver.until(5000, () -> requested("/licensed/" + channel(1).fileId)));
    // The tap on the DVR logo above requested no stream.
    assertFalse(requested("/licensed/" + channel(7).fileId));
  }

  // ------------------------------------------------------------------ helpers

  /** Signs in as a user inside the home network in the login dialog the app has just opened. */
  void signIn() {
    AppDriver.signIn(main, "anna", "anna-pass");
    // Gives the app time after the welcome part closes.
    AppDriver.run(500);
  }


  /** A finger drag from near a view's left edge, dx pixels sideways. */
  static void drag(View view, int dx) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    // Starts 10 px inside the edge away from the drag direction, so the whole path stays inside
    // the view, and 10 px below the top.
    float x = at[0] + (dx < 0 ? view.getWidth() - 10 : 10), y = at[1] + 10;
    View root = view.getRootView();
    long t = SystemClock.uptimeMillis();
    root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    // Five moves 20 ms apart in equal fifths: dx 150 moves the finger by 30, 60, 90, 120 and 150
    // px.
    for (int i = 1; i <= 5; i++) root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5f, y, 0));
    // Lifted 120 ms after the press, at the end point.
    root.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
    AppDriver.run(1000);
  }

  boolean requested(String part) {
    return driver.backend.requests().toString().contains(part);
  }

  void openPhoneGuide() {
    // Starts the app only when the test has not already done so.
    if (driver == null) {
      driver = new AppDriver();
      main = driver.startMain();
    }
    main.findViewById(R.id.imageView_actionbar_menu).performClick();
    AppDriver.run(300);
    ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.listViewMenu);
    // Menu entry 1 opens the guide.
    menu.performItemClick(menu.getChildAt(1), 1, 1);
    assertTrue(AppDriver.until(5000, () -> main.findViewById(R.id.listView_epg) != null));
  }

  /** Each visible row shows the stand-in's programme of its channel airing at the row's time. */
  void assertRowsShow(java.util.function.IntToLongFunction time) {
    ListView list = main.findViewById(R.id.listView_epg);
    List<String> expected = new ArrayList<>();
    List<String> shown = new ArrayList<>();
    // Rows fill in asynchronously, so both lists are rebuilt on every pass for up to 10 s. The
    // result is ignored, and the assertEquals after the wait shows any difference.
    AppDriver.until(10000, () -> {
      expected.clear();
      shown.clear();
      for (int i = 0; i < list.getChildCount(); i++) {
        View row = list.getChildAt(i);
        // The channel comes from the row's number, not its position, so filtered lists work too.
        Catalog.Channel c = byNumber(text(row.findViewById(R.id.epg_channel_row_text)));
        // Index number − 1 is the channel's place in the catalog, the same index channel(i) takes.
        Catalog.Programme p = airing(c, time.applyAsLong(c.number - 1));
        expected.add(c.number + " " + p.title() + " " + hhmm(p.start));
        // The time text is cut at its first space, so only the start time is compared.
        shown.add(c.number + " " + text(row.findViewById(R.id.textView_title)) + " " + text(row.findViewById(R.id.textView_time)).replaceAll(" .*", ""));
      }
      // An empty list never counts as a match.
      return !shown.isEmpty() && shown.equals(expected);
    });
    assertEquals(expected, shown);
  }

  void assertDetailShows(Catalog.Channel channel, long from, long to) {
    List<String> expected = new ArrayList<>();
    List<String> shown = new ArrayList<>();
    AppDriver.until(10000, () -> {
      // Looked up again on each pass, because the detail view may be rebuilt.
      RecyclerView rows = main.findViewById(R.id.recyclerView_view);
      expected.clear();
      shown.clear();
      if (rows == null) return false;
      // Row i is matched to the i-th programme of [from, to), so this holds only while the list
      // shows its first rows.
      List<Catalog.Programme> ps = driver.backend.catalog().programmesOf(channel, from, to);
      for (int i = 0; i < rows.getChildCount(); i++) {
        View row = rows.getChildAt(i);
        expected.add(ps.get(i).title() + " " + hhmm(ps.get(i).start));
        shown.add(text(row.findViewById(R.id.textView_title)) + " " + text(row.findViewById(R.id.textView_time)).substring(0, 5));
      }
      return !shown.isEmpty() && shown.equals(expected);
    });
    assertEquals(expected, shown);
  }

  /** Opens a picker dialog, turns its wheels to the given rows and confirms. */
  static void pick(View opener, int... rows) {
    opener.performClick();
    AppDriver.run(300);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The parent of the first NumberPicker holds all the wheels.
    ViewGroup wheels = (ViewGroup) find(dialog.getWindow().getDecorView(), NumberPicker.class).getParent();
    // w counts only the pickers, so other children do not use up values from rows.
    for (int i = 0, w = 0; i < wheels.getChildCount(); i++) {
      if (wheels.getChildAt(i) instanceof NumberPicker) ((NumberPicker) wheels.getChildAt(i)).setValue(rows[w++]);
    }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppDriver.run(300);
  }

  /** Taps row i of the grid at the place of the given time (the grid's left edge being at start). */
  void assertTapShows(ListView list, int i, long start, long time, String title) {
    assertTrue(AppDriver.until(5000, () -> row(list, i).getChildCount() > 0));
    // The same offset as in the now-line check: elapsed time scaled by the hour width.
    tap(row(list, i), (int) ((time - start) * EpgGuide.getHourWidth() / 3600000L));
    // The tap must have opened the programme info, so it is the latest dialog.
    Dialog info = ShadowDialog.getLatestDialog();
    String shown = AppDriver.texts(info.getWindow().getDecorView());
    assertTrue(shown, info.isShowing() && shown.contains(title));
  }

  /** A finger tap x pixels into a view, near its top. */
  static void tap(View view, int x) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    long t = SystemClock.uptimeMillis();
    // 5 px below the view's top edge.
    view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + 5, 0));
    view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + 5, 0));
    AppDriver.run(1000);
  }

  static HorizontalLinkedEPGAdapterView row(ListView list, int i) {
    return list.getChildAt(i).findViewById(R.id.horizontalScrollViewWithListener);
  }

  Catalog.Channel channel(int i) {
    return driver.backend.catalog().channels.get(i);
  }

  Catalog.Channel byNumber(String number) {
    // The number before the row label's first space, minus one, is the index into the catalog, so
    // the catalog must list channels in number order.
    return channel(Integer.parseInt(number.replaceAll(" .*", "")) - 1);
  }

  static List<String> rowNumbers(ListView list) {
    List<String> numbers = new ArrayList<>();
    // The leading number of each visible row.
    for (int i = 0; i < list.getChildCount(); i++) numbers.add(text(list.getChildAt(i).findViewById(R.id.epg_channel_row_text)).replaceAll(" .*", ""));
    return numbers;
  }

  /** Numbers of the channels the stand-in files under a genre, except DVR-only ones (hidden when logged out). */
  List<String> numbersOf(String genre) {
    List<String> numbers = new ArrayList<>();
    for (Catalog.Channel c : driver.backend.catalog().channels) if (genre.equals(c.genre) && c.playable) numbers.add(String.valueOf(c.number));
    return numbers;
  }

  Catalog.Programme airing(Catalog.Channel channel, long time) {
    // The first programme overlapping [time, time + 1), which is the one airing at that moment.
    return driver.backend.catalog().programmesOf(channel, time, time + 1).get(0);
  }

  /** The programme calls once the stand-in has had none for half a second. */
  int settledEpgCalls() {
    int[] n = {epgCalls()};
    while (AppDriver.until(500, () -> epgCalls() != n[0])) n[0] = epgCalls();
    return n[0];
  }

  int epgCalls() {
    int n = 0;
    // Counts every programme fetch logged since the last clearRequests.
    for (String r : driver.backend.requests()) if (r.contains("m=GetEPGChannelProgrammeByDates")) n++;
    return n;
  }

  /** Local time of day on the given day from today. */
  static long at(int day, int hour, int minute) {
    Calendar c = Calendar.getInstance();
    // The day is added before the time is set, so month and year boundaries roll over; at(1, 0, 0)
    // is the midnight that starts tomorrow.
    c.add(Calendar.DATE, day);
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, minute);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  static String hhmm(long t) {
    // Formats in the default time zone, the same zone at uses.
    return new SimpleDateFormat("HH:mm").format(new Date(t));
  }

  static String text(View v) {
    // A missing view gives "", so a missing field compares as empty.
    return v == null ? "" : ((TextView) v).getText().toString();
  }

  static View findText(View v, String text) {
    // Only shown views match, unlike find.
    if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      View f = findText(((ViewGroup) v).getChildAt(i), text);
      if (f != null) return f;
    }
    return null;
  }

  static View find(View v, Class<?> type) {
    // Returns the first view of the type found depth first, hidden or not.
    if (type.isInstance(v)) return v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      View f = find(((ViewGroup) v).getChildAt(i), type);
      if (f != null) return f;
    }
    return null;
  }
}
