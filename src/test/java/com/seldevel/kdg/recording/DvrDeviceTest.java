package com.seldevel.kdg.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.backend.Kdsp;

/** Job 25: the DVR status in the action bar, the device picker, the empty-default-profile tooltip. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DvrDeviceTest {
  @Test
  public void statusShowsTheActiveDeviceAndThePickerSwitchesIt() {
    AppDriver driver = new AppDriver();
    MainActivity main = Dvr.startSignedIn(driver);
    // the state poller's pass: queue state, then conflicts, then the recordings tree
    String polled = String.join("\n", driver.backend.requests());
    assertTrue(polled, polled.matches("(?s).*/QueueState[^\n]*200.*/Conflicts[^\n]*200.*/RecordingsTree[^\n]*200.*"));
    pickDevice(main, Dvr.BEDROOM);
    Kdsp.Account anna = driver.backend.kdsp().account("anna");
    assertTrue(AppDriver.until(5000, () -> anna.activeDevice == 40002 && anna.defaultDevice == 40002));
    // the app left and started again: the new bar follows the picker, the gone one is no longer told
    View gone = main.actionBarController.getRootView().findViewById(R.id.kdsp_action_bar_status);
    driver.mainController.pause().stop().destroy();
    MainActivity again = Dvr.startSignedIn(driver, Dvr.BEDROOM);
    pickDevice(again, Dvr.LIVING_ROOM);
    assertTrue(AppDriver.texts(gone).contains(Dvr.BEDROOM));
  }

  @Test
  @Config(qualifiers = AppRunner.TABLET)
  public void tabletPickerSwitchesToTheSmartCardBoxWhoseRecordingsAreScheduledOnly() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    View bar = main.actionBarController.getRootView();
    AppDriver.run(1000); // the tablet bar takes taps one second after it was built
    bar.findViewById(R.id.button_login).performClick();
    AppDriver.signIn(main, "anna", "anna-pass");
    View status = bar.findViewById(R.id.kdsp_action_bar_status);
    assertTrue(AppDriver.until(10000, () -> AppDriver.texts(status).contains(Dvr.LIVING_ROOM)));
    // the device name shows whole beside the search block, and a finger on it opens the picker
    TextView name = status.findViewById(R.id.kdsp_action_bar_text);
    assertTrue(name.getRight() <= status.getWidth() && name.getLayout().getEllipsisCount(0) == 0);
    AppDriver.run(1000); // the bar takes a tap one second after the last (the login button)
    AppDriver.tap(status);
    PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(picker != null && picker.isShowing());
    picker.dismiss();
    Dvr.openRecordings(main);
    pickDevice(main, Dvr.BEDROOM);
    // the open list follows the box: its scheduled recordings, no Recorded tab
    RecyclerView list = main.findViewById(R.id.recycler_recording);
    AppDriver.until(5000, () -> Dvr.rowTexts(list).containsAll(Dvr.expected(driver, "40002").get(1)));
    assertFalse(main.findViewById(R.id.recording_recorded_btn).isShown());
    Set<String> shown = Dvr.rowTexts(list);
    assertTrue(shown.toString(), shown.containsAll(Dvr.expected(driver, "40002").get(1)));
    for (String recorded : Dvr.expected(driver, "40002").get(0)) assertFalse(shown.contains(recorded));
    // cancelling a scheduled episode takes it off the box and off the list
    String booked = Dvr.expected(driver, "40002").get(1).get(0);
    Dvr.pick(Dvr.row(list, booked), main.getString(R.string.recording_cancel_episode_popup));
    assertTrue(AppDriver.until(5000, () -> !Dvr.expected(driver, "40002").get(1).contains(booked)));
    assertTrue(AppDriver.until(5000, () -> !Dvr.rowTexts(list).contains(booked)));
  }

  @Test
  public void emptyDefaultProfileShowsThePickerWithItsTooltip() {
    AppDriver driver = new AppDriver();
    driver.backend.kdsp().account("anna").defaultDevice = 0;
    driver.backend.kdsp().account("anna").defaultCard = 0;
    MainActivity main = driver.startSignedIn();
    View status = main.actionBarController.getRootView().findViewById(R.id.kdsp_action_bar_status);
    assertTrue(AppDriver.until(10000, () -> Dvr.window(R.id.itemContainer) != null));
    assertEquals(main.getString(R.string.kdsp_action_bar_state_no_default_profile), AppDriver.texts(status).trim());
    // the tooltip sits on the device picker, which lists the devices to choose the default from
    String tooltip = main.getString(R.string.tooltip_on_empty_default_profile);
    assertTrue(AppDriver.texts(Dvr.window(R.id.itemContainer)).contains(tooltip));
    RecyclerView devices = Dvr.window(R.id.kdsp_device_name).findViewById(R.id.itemContainer);
    AppDriver.tap(Dvr.row(devices, Dvr.LIVING_ROOM));
    assertTrue(AppDriver.until(10000, () -> AppDriver.texts(status).contains(Dvr.LIVING_ROOM)));
    assertTrue(AppDriver.until(5000, () -> driver.backend.kdsp().account("anna").defaultDevice == 40001));
  }

  /** Taps the action bar's device status and the picker's row of the device. */
  static void pickDevice(MainActivity main, String name) {
    View status = main.actionBarController.getRootView().findViewById(R.id.kdsp_action_bar_status);
    AppDriver.run(1000); // the tablet bar takes taps one second after it was built
    AppDriver.tap(status);
    AppDriver.run(300);
    RecyclerView list = Dvr.window(R.id.itemContainer).findViewById(R.id.itemContainer);
    AppDriver.tap(Dvr.row(list, name));
    assertTrue(AppDriver.until(10000, () -> AppDriver.texts(status).contains(name)));
  }
}
