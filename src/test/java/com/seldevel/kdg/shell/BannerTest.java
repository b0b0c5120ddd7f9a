/*
 * Checks the status banner shown in the programme info dialog after a record tap: red with a
 * "could not be recorded" prefix while the backend is down, green with the title once it is up,
 * yellow when the recorder's connection state is 0. openInfo opens the dialog from a home tile and
 * assertBanner compares the banner's background colour and the start of its text. Each test sets
 * the backend's state before the tap it checks.
 */
package com.seldevel.kdg.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import stubs.backend.Catalog;

/** Job 6: actions report through the status banner, in ToastStyle's colours; a tap or the style's time closes it. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the programme info dialog draws the screen behind it
public class BannerTest {

  @Test
  public void recordingShowsAnErrorBannerThatTimesOutAndASuccessBannerThatATapCloses() {
    AppDriver driver = new AppDriver();
    MainActivity main = Shell.startSignedIn(driver);
    Catalog.Programme programme = Shell.airing(driver, 5);
    String title = programme.title();
    View info = openInfo(main, title);

    // With the backend down the record request fails, which must give the error banner.
    driver.backend.setDown(true);
    info.findViewById(R.id.epg_infodialog_record_button).performClick();
    // The banner view may not exist before the first message, so its absence is tested before
    // isShown.
    assertTrue(AppDriver.until(10000, () -> info.findViewById(R.id.popup_layout) != null && info.findViewById(R.id.popup_layout).isShown()));
    View banner = info.findViewById(R.id.popup_layout);
    assertBanner(banner, R.color.toast_callback_message_red, title + " could not be recorded: ");
    // No tap: the banner must hide by itself within 20 s.
    assertTrue("closes after its time", AppDriver.until(20000, () -> !banner.isShown()));

    driver.backend.setDown(false);
    info.findViewById(R.id.epg_infodialog_record_button).performClick();
    // The same banner view is reused for the next message.
    assertTrue(AppDriver.until(10000, banner::isShown));
    assertBanner(banner, R.color.toast_callback_message_green, title);
    // The recording reached the backend under id "40001".
    assertTrue(driver.backend.kdsp().recordedEventIds("40001").contains(programme.eventId()));
    info.findViewById(R.id.popup_close).performClick();
    // A tap on close hides the banner at once, without waiting.
    assertFalse(banner.isShown());
  }

  @Test
  public void recordingWhileTheRecorderIsOffShowsAWarningBanner() {
    AppDriver driver = new AppDriver();
    // Set before sign-in so the recorder already reports state 0 when the app starts.
    driver.backend.kdsp().setConnectionState("40001", 0);
    MainActivity main = Shell.startSignedIn(driver);
    View info = openInfo(main, Shell.airing(driver, 5).title());
    info.findViewById(R.id.epg_infodialog_record_button).performClick();
    assertTrue(AppDriver.until(5000, () -> info.findViewById(R.id.popup_layout) != null && info.findViewById(R.id.popup_layout).isShown()));
    assertBanner(info.findViewById(R.id.popup_layout), R.color.toast_callback_message_yellow, "");
  }

  /** Taps the home tile that shows the programme; returns the programme info dialog's window. */
  private static View openInfo(MainActivity main, String title) {
    AppDriver.tap(Shell.viewWithText(main.findViewById(R.id.recycler_home), title));
    AppDriver.run(500);
    View info = Shell.dialogView(main, "");
    // Fails here with a clear message rather than with a null view in a later step.
    if (info == null) throw new AssertionError("no programme info");
    return info;
  }

  private static void assertBanner(View banner, int colour, String text) {
    // Compares resolved colour values: the banner's background must be a ColorDrawable of the
    // style's colour.
    assertEquals(banner.getContext().getColor(colour), ((ColorDrawable) banner.getBackground()).getColor());
    String shown = AppDriver.texts(banner);
    // The shown text is the failure message, so a mismatch reports what the banner said.
    assertTrue(shown, shown.startsWith(text));
  }
}
