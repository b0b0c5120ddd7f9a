/*
 * Checks what signing in and the user's home-network flag do to the shell. After Shell.signIn the
 * action bar shows the device status, the menu and the tablet tabs gain a recordings entry, and
 * the login button goes away. The flag is set in the backend, but the app only notices it when a
 * connectivity change makes it fetch the user data again, which changeNetwork forces. Outside the
 * home network a channel tap brings the outofhome dialog and no link request, and the tablet bar
 * returns to its signed-out look.
 */
package com.seldevel.kdg.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.fragments.recording.RecordingFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 7: signing in and the home network (the user's ext_status) switch the action bar and gate playback and recordings. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the menu and login dialogs draw the screen behind them
public class NetworkStateTest {

  @Test
  public void signingInShowsTheDeviceStatusAndTheHomeNetworkGatesPlayback() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    Shell.closeWelcome(main);
    View status = main.actionBarController.getRootView().findViewById(R.id.kdsp_action_bar_status);
    assertFalse(status.isShown());

    // The device name appears only after the user data has loaded following the login, so this
    // waits instead of checking at once.
    Shell.signIn(main, "anna", "anna-pass");
    assertTrue(AppDriver.until(5000, () -> AppDriver.texts(status).contains("Living room receiver")));
    View menu = Shell.openPhoneMenu(main);
    // Signed in, the login text replaces the login button and a third row appears, which
    // pickRow(2) opens.
    assertTrue(menu.findViewById(R.id.textLogin).isShown() && !menu.findViewById(R.id.buttonLogin).isShown());
    assertEquals("HOME\nTV GUIDE\nRECORDINGS\n", AppDriver.texts(menu.findViewById(R.id.listViewMenu)).toUpperCase());
    Shell.pickRow(menu, 2);
    assertTrue(AppDriver.until(5000, () -> main.fragmentManager.findFragmentById(R.id.main_content_container) instanceof RecordingFragment));
    Shell.openPhoneMenu(main);
    // Row 0 returns to Home, where tapFirstChannel finds the channel grid.
    Shell.pickRow(Shell.dialogView(main, com.seldevel.kdg.dialogs.PhoneMenuDialogFragment.TAG), 0);

    // she leaves the home network: the next network change reads her ext_status, and playback is refused
    changeNetwork(driver, false);
    tapFirstChannel(main);
    assertTrue(AppDriver.until(3000, () -> Shell.dialogView(main, "outofhome") != null));
    // There is no GetLicensedLinks request at all, so the app refuses before it asks for a stream.
    assertEquals(0, Shell.count(driver, "m=GetLicensedLinks"));
    Shell.dialogView(main, "outofhome").findViewById(R.id.dismiss).performClick();
    AppDriver.run(500);

    // back home, a tap on a channel's image plays it
    changeNetwork(driver, true);
    tapFirstChannel(main);
    assertTrue(AppDriver.until(5000, () -> Shell.count(driver, "m=GetLicensedLinks") == 1));
    assertNull(Shell.dialogView(main, "outofhome"));
  }

  @Test
  @Config(qualifiers = AppRunner.TABLET)
  public void onTheTabletSigningInSwapsTheLoginButtonForTheDeviceStatusAndTheRecordingsTab() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    Shell.closeWelcome(main);
    View bar = main.actionBarController.getRootView();
    assertTrue(bar.findViewById(R.id.button_login).isShown());
    assertFalse(bar.findViewById(R.id.kdsp_action_bar_status).isShown());
    assertEquals("HOME\nTV GUIDE\n", AppDriver.texts(bar.findViewById(R.id.linearLayout_actionbar_tabs)));

    Shell.signIn(main, "anna", "anna-pass");
    assertTrue(AppDriver.until(5000, () -> AppDriver.texts(bar.findViewById(R.id.kdsp_action_bar_status)).contains("Living room receiver")));
    assertFalse(bar.findViewById(R.id.button_login).isShown());
    Shell.tab(main, "RECORDINGS").performClick();
    assertTrue(AppDriver.until(5000, () -> main.fragmentManager.findFragmentById(R.id.main_content_container) instanceof RecordingFragment));

    // outside the home network the bar offers the login and no recordings, before and after a page
    changeNetwork(driver, false);
    // Checked right after the network change, so the bar must switch back without any change of
    // page.
    assertTrue(bar.findViewById(R.id.button_login).isShown());
    assertEquals("HOME\nTV GUIDE\n", AppDriver.texts(bar.findViewById(R.id.linearLayout_actionbar_tabs)));
    bar.findViewById(R.id.imageView_actionbar_gear).performClick();
    AppDriver.run(300);
    // The gear opens a PopupWindow, not a dialog, so its content is reached through Robolectric's
    // latest popup window and searched by its visible text.
    AppDriver.tap(Shell.viewWithText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Imprint"));
    AppDriver.run(300);
    // Opening a page and coming back must not restore the recordings tab or hide the login button.
    main.onBackPressed();
    AppDriver.run(500);
    assertTrue(bar.findViewById(R.id.button_login).isShown());
    assertEquals("HOME\nTV GUIDE\n", AppDriver.texts(bar.findViewById(R.id.linearLayout_actionbar_tabs)));
  }

  /**
   * Sets the user's flag in the backend, then announces the device as online so that the app reads
   * the user data again. The loop waits for a GetUserData request beyond those counted before, and
   * the extra half second lets the app apply the answer before the caller looks at the screen.
   */
  private static void changeNetwork(AppDriver driver, boolean inside) {
    driver.backend.ott().setInsideHomeNetwork("anna", inside);
    int userData = Shell.count(driver, "m=GetUserData");
    Shell.setOnline(true);
    assertTrue(AppDriver.until(5000, () -> Shell.count(driver, "m=GetUserData") > userData));
    AppDriver.run(500);
  }

  /**
   * The first child of the Home grid is the first channel tile. Tapping its big image starts
   * either playback or the refusal, and the half second lets either one begin.
   */
  private static void tapFirstChannel(MainActivity main) {
    RecyclerView grid = main.findViewById(R.id.recycler_home);
    AppDriver.tap(grid.getChildAt(0).findViewById(R.id.imageView_big));
    AppDriver.run(500);
  }
}
