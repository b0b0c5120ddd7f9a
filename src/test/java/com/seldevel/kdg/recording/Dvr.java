/*
 * Gathers the helpers the recording tests share: starting signed in and waiting for the action
 * bar's DVR status, reaching the Recordings screen or a guide day, finding windows, views and list
 * rows, and reading the backend's recordings tree. The navigation helpers act through taps and
 * wait with AppDriver.until or fixed AppDriver.run pauses, so each expects the previous screen to
 * be up. Row lookups scroll a RecyclerView until the wanted position is attached and fully in
 * view. titlesIn and expected parse the JSON that tree fetches by reflection, sorting entities
 * into the buckets that the Recordings tabs are checked against.
 */
package com.seldevel.kdg.recording;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.NumberPicker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.util.DeviceUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.robolectric.shadows.ShadowDialog;

/** Steps the DVR tests share: a signed-in start, the Recordings screen, windows, rows, the stand-in's tree. */
final class Dvr {
  private Dvr() {}

  /** Starts with anna's login stored by an earlier sign-in (inside the home network) and waits for her DVR. */
  static MainActivity startSignedIn(AppDriver driver) {
    return startSignedIn(driver, LIVING_ROOM);
  }

  /** The same, with another of anna's receivers active. */
  static MainActivity startSignedIn(AppDriver driver, String device) {
    MainActivity main = driver.startSignedIn();
    View status = main.actionBarController.getRootView().findViewById(R.id.kdsp_action_bar_status);
    // Waits up to ten seconds for the status view to be shown and name the device, so callers go
    // on only after the DVR state has loaded.
    assertTrue(AppDriver.until(10000, () -> status.isShown() && AppDriver.texts(status).contains(device)));
    return main;
  }

  /** anna's receivers in stubs/backend.json: a U_3_A DVR (her default) and a U_4 smart card box. */
  static final String LIVING_ROOM = "Living room receiver";
  static final String BEDROOM = "Bedroom receiver";

  /** The Recordings screen through the phone menu's row or the tablet's tab, as the user opens it. */
  static void openRecordings(MainActivity main) {
    // Tablets reach Recordings through a tab found by its RECORDINGS text; phones use the third
    // row (index 2) of the popup menu opened from the menu icon.
    if (DeviceUtils.isTablet()) {
      AppDriver.run(1000); // the tablet bar takes taps one second after it was built
      find(main.actionBarController.getRootView(), "RECORDINGS").performClick();
    } else {
      main.actionBarController.getRootView().findViewById(R.id.imageView_actionbar_menu).performClick();
      AppDriver.run(300);
      // The menu list lives in its own window, so it is looked up among the window roots rather
      // than in the activity.
      ListView rows = window(R.id.listViewMenu).findViewById(R.id.listViewMenu);
      // Position and id 2 are passed with the child at index 2, which holds only while the menu
      // shows its rows from position 0.
      rows.performItemClick(rows.getChildAt(2), 2, 2);
    }
    // Ends only once the recording list exists and has a child, so an empty list fails this
    // assertion after ten seconds.
    assertTrue(AppDriver.until(10000, () -> main.findViewById(R.id.recycler_recording) != null
        && ((RecyclerView) main.findViewById(R.id.recycler_recording)).getChildCount() > 0));
  }

  /** The phone guide's list of channels, the detail of the channel in row c, and there day d from today. */
  static void openGuideDay(MainActivity main, int c, int day) {
    // Opens the menu's second row (index 1), which must lead to the guide's channel list.
    main.actionBarController.getRootView().findViewById(R.id.imageView_actionbar_menu).performClick();
    AppDriver.run(300);
    ListView menu = window(R.id.listViewMenu).findViewById(R.id.listViewMenu);
    menu.performItemClick(menu.getChildAt(1), 1, 1);
    assertTrue(AppDriver.until(5000, () -> main.findViewById(R.id.listView_epg) != null
        && ((ListView) main.findViewById(R.id.listView_epg)).getChildCount() > 0));
    ListView channels = main.findViewById(R.id.listView_epg);
    // setSelection brings row c into view; the child index is then c minus the first visible
    // position, e.g. c = 12 with 9 first visible gives child 3.
    channels.setSelection(c);
    AppDriver.run(300);
    channels.getChildAt(c - channels.getFirstVisiblePosition()).findViewById(R.id.channel_layout).performClick();
    assertTrue(AppDriver.until(5000, () -> main.findViewById(R.id.recyclerView_view) != null));
    // The header's day field opens a dialog; its first NumberPicker gets day as its value and the
    // positive button confirms it.
    main.findViewById(R.id.header).findViewById(R.id.linearLayout_day).performClick();
    AppDriver.run(300);
    AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
    ((NumberPicker) first(days.getWindow().getDecorView(), NumberPicker.class)).setValue(day);
    days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Waits for the day's programmes to arrive, then half a second more for the rows to settle.
    assertTrue(AppDriver.until(5000, () -> ((RecyclerView) main.findViewById(R.id.recyclerView_view)).getChildCount() > 0));
    AppDriver.run(500);
  }

  /** Taps row i of the guide's channel detail; returns the programme info dialog's window. */
  static View openInfo(MainActivity main, int i) {
    RecyclerView rows = main.findViewById(R.id.recyclerView_view);
    // Scrolls so row i is attached, then taps only the child whose adapter position is i; if none
    // matches, nothing is tapped.
    rows.scrollToPosition(i);
    AppDriver.run(300);
    for (int c = 0; c < rows.getChildCount(); c++) {
      if (rows.getChildAdapterPosition(rows.getChildAt(c)) == i) AppDriver.tap(rows.getChildAt(c));
    }
    AppDriver.run(1000);
    // The info dialog is taken to be the newest shown window holding the record button.
    return window(R.id.epg_infodialog_record_button);
  }

  /** Taps a row's menu button and the item of the popup it opens that reads label. */
  static void pick(View row, String label) {
    AppDriver.tap(row.findViewById(R.id.addition_menu_btn));
    AppDriver.run(300);
    // The menu's popup is the newest window holding itemContainer; row returns null when no row
    // reads label.
    View popup = window(R.id.itemContainer);
    AppDriver.tap(row((RecyclerView) popup.findViewById(R.id.itemContainer), label));
    AppDriver.run(300);
  }

  /** The view of the screen on top of the content container (the Recordings screen, a folder's list). */
  static View top(MainActivity main) {
    // Reads whichever fragment is attached to the content container at this moment, so it reflects
    // the last navigation.
    return main.fragmentManager.findFragmentById(R.id.main_content_container).getView();
  }

  /** Titles of the recordings made (not booked) in a folder or series of the stand-in's tree. */
  static List<String> titlesIn(AppDriver driver, String serialNo, String folder) {
    List<String> out = new ArrayList<>();
    // Only entities with a RecordingFolder whose Name equals folder are searched; within them
    // every Recording with a RecordingStatus other than 0 counts as made, as 0 marks a booked one.
    for (JsonElement e : tree(driver, serialNo).getAsJsonObject("value").getAsJsonArray("RecordingEntity")) {
      JsonObject entity = e.getAsJsonObject();
      if (entity.has("RecordingFolder") && entity.getAsJsonObject("RecordingFolder").get("Name").getAsString().equals(folder)) {
        for (JsonElement r : entity.getAsJsonObject("RecordingsInFolder").getAsJsonArray("Recording")) {
          if (r.getAsJsonObject().get("RecordingStatus").getAsInt() != 0) out.add(r.getAsJsonObject().get("Title").getAsString());
        }
      }
    }
    return out;
  }

  /** The root view of the newest window (dialog, popup) that holds a view with this id. */
  static View window(int id) {
    View found = null;
    // found is overwritten on each match, so the last shown root in getWindowViews order wins;
    // null is returned when no window holds the id.
    for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
      if (v.isShown() && v.findViewById(id) != null) found = v;
    }
    return found;
  }

  /** The innermost shown view under root whose own texts contain text, or null. */
  static View find(View root, String text) {
    // Prunes subtrees that are hidden or whose texts lack text, then descends into the first child
    // that still contains it, so the result is the deepest match on the first matching path.
    if (!root.isShown() || !AppDriver.texts(root).contains(text)) return null;
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View inner = find(((ViewGroup) root).getChildAt(i), text);
        if (inner != null) return inner;
      }
    }
    return root;
  }

  /** The first shown view of a class under root, or null. */
  static View first(View root, Class<?> type) {
    // Depth-first pre-order: root is tested before its children, and children in index order.
    if (type.isInstance(root)) return root;
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View inner = first(((ViewGroup) root).getChildAt(i), type);
        if (inner != null) return inner;
      }
    }
    return null;
  }

  /** The row (a direct child of the list) that shows text, wholly in view to be tapped; null if none does. */
  static View row(RecyclerView list, String text) {
    // Runs over every adapter position, not just attached children, so rows below the fold are
    // reached by scrolling.
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      View row = laidOut(list, i);
      // A row not attached, or cut off at the top, bottom or right edge, is scrolled to the top
      // with offset 0 and fetched again after 100 ms, so a returned row lies inside the list and
      // can be tapped.
      if (row == null || row.getTop() < 0 || row.getBottom() > list.getHeight() || row.getRight() > list.getWidth()) {
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(i, 0);
        AppDriver.run(100);
        row = laidOut(list, i);
      }
      // The first position whose texts contain text wins; a row still detached after scrolling is
      // skipped.
      if (row != null && AppDriver.texts(row).contains(text)) return row;
    }
    return null;
  }

  /** All texts of a list's rows, scrolling through it. */
  static Set<String> rowTexts(RecyclerView list) {
    // A LinkedHashSet keeps first-seen order and drops lines repeated across rows.
    Set<String> out = new LinkedHashSet<>();
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      // Scrolls only when position i is not attached; a row still detached afterwards adds
      // nothing.
      if (laidOut(list, i) == null) {
        list.scrollToPosition(i);
        AppDriver.run(100);
      }
      // Each row's texts are split on newlines, so the set holds single lines such as a title
      // rather than whole rows.
      if (laidOut(list, i) != null) out.addAll(Arrays.asList(AppDriver.texts(laidOut(list, i)).split("\n")));
    }
    return out;
  }

  /**
   * Maps an adapter position to its attached child, or null while that position is scrolled out.
   */
  private static View laidOut(RecyclerView list, int position) {
    for (int c = 0; c < list.getChildCount(); c++) {
      if (list.getChildAdapterPosition(list.getChildAt(c)) == position) return list.getChildAt(c);
    }
    return null;
  }

  /** The stand-in's recordings tree of a device (its Gson lives outside the sandbox: read as text). */
  static JsonObject tree(AppDriver driver, String serialNo) {
    try {
      // recordingsTree is called by reflection and its result reparsed from toString text, so only
      // a String crosses to this side's Gson.
      Object kdsp = driver.backend.kdsp();
      String json = kdsp.getClass().getMethod("recordingsTree", String.class).invoke(kdsp, serialNo).toString();
      return com.google.gson.JsonParser.parseString(json).getAsJsonObject();
    } catch (ReflectiveOperationException e) {
      // Any reflection failure, such as a missing method, fails the test as an AssertionError.
      throw new AssertionError(e);
    }
  }

  /** The stand-in's entities of a device: [0] series and singles shown under Recorded, [1] under Scheduled, [2] folders, [3] active series, [4] ended series. */
  static List<List<String>> expected(AppDriver driver, String serialNo) {
    List<String> recorded = new ArrayList<>();
    List<String> scheduled = new ArrayList<>();
    List<String> folders = new ArrayList<>();
    List<String> active = new ArrayList<>();
    List<String> ended = new ArrayList<>();
    JsonObject tree = tree(driver, serialNo);
    for (JsonElement e : tree.getAsJsonObject("value").getAsJsonArray("RecordingEntity")) {
      JsonObject entity = e.getAsJsonObject();
      // A bare Recording is a single programme: status 0 puts its title under scheduled, any other
      // status under recorded.
      if (entity.has("Recording")) {
        JsonObject r = entity.getAsJsonObject("Recording");
        (r.get("RecordingStatus").getAsInt() == 0 ? scheduled : recorded).add(r.get("Title").getAsString());
        continue;
      }
      // Otherwise the entity is a folder; booked and done note whether it holds any status-0
      // recording and any other one.
      boolean booked = false;
      boolean done = false;
      for (JsonElement r : entity.getAsJsonObject("RecordingsInFolder").getAsJsonArray("Recording")) {
        if (r.getAsJsonObject().get("RecordingStatus").getAsInt() == 0) booked = true; else done = true;
      }
      String name = entity.getAsJsonObject("RecordingFolder").get("Name").getAsString();
      // Without a RecordingDefinition it is a plain folder, listed only when it holds a made
      // recording; an empty or booked-only folder lands in no bucket.
      if (!entity.has("RecordingDefinition")) {
        if (done) folders.add(name);
        continue;
      }
      // A series goes under recorded if it has a made episode, under ended when its definition's
      // Status is true and active otherwise, and under scheduled only if booked and not ended;
      // e.g. Status false with one booked episode gives active and scheduled but not recorded.
      if (done) recorded.add(name);
      (entity.getAsJsonObject("RecordingDefinition").get("Status").getAsBoolean() ? ended : active).add(name);
      if (booked && !entity.getAsJsonObject("RecordingDefinition").get("Status").getAsBoolean()) scheduled.add(name);
    }
    List<List<String>> out = new ArrayList<>();
    out.add(recorded);
    out.add(scheduled);
    out.add(folders);
    out.add(active);
    out.add(ended);
    return out;
  }
}
