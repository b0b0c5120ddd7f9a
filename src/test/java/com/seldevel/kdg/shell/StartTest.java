/*
 * Covers the app's start against the test backend. The normal path loads the config, the menu, the
 * channels and the programme data before Home shows, and each error path stops somewhere else.
 * With no connection or a backend answering 503, the splash keeps an error panel with a reload
 * button; a certificate that fails the pin ends the app through a dialog; and a forced update
 * holds the splash on a dialog that cannot be cancelled. The backend state is set on
 * driver.backend before the activity starts, and the last test moves MenuChannelState's
 * lastLoadTime back so that a resume counts as late.
 */
package com.seldevel.kdg.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.fragments.home.HomeFragment;
import com.seldevel.kdg.logic.MenuChannelState;
import io.fabric.sdk.android.Fabric;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 4: the start, its errors, the forced update and the backend message. */
@RunWith(AppRunner.class)
public class StartTest {

  @Test
  public void startOpensHomeWithTheStandInsChannels() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    assertTrue(main.fragmentManager.findFragmentById(R.id.main_content_container) instanceof HomeFragment);
    String texts = AppDriver.texts(main);
    assertTrue(texts, texts.contains("HOME"));
    // The titles airing now on channels 1 and 2 must be on Home, which shows that both channels
    // and their current programmes arrived.
    assertTrue(texts, texts.contains(Shell.airing(driver, 1).title()) && texts.contains(Shell.airing(driver, 2).title()));
    String requests = String.join("\n", driver.backend.requests());
    // Each call stands for one start-up stage: the config, the menu, the channel list and the
    // programme data. contains on the joined log only checks that each was made at least once.
    for (String call : new String[] {"/dms/api.svc/getconfig", "m=GetMenu", "m=GetChannelMultiFilter", "m=GetEPGChannelProgrammeByDates"}) {
      assertTrue(call, requests.contains(call));
    }
    assertFalse("crash reporting is off in the config", Fabric.isInitialized());
    // the task gone and the process still alive, the launcher's splash goes straight to Home
    driver.mainController.pause().stop().destroy();
    // waitForIntent gives the intent the splash started, or null; the guard turns a missing start
    // into an assert failure instead of a NullPointerException.
    Intent again = driver.waitForIntent(driver.startSplash());
    assertEquals(MainActivity.class.getName(), again == null ? null : again.getComponent().getClassName());
  }

  @Test
  @Config(qualifiers = AppRunner.TABLET)
  public void startOpensHomeOnTheTablet() {
    AppDriver driver = new AppDriver();
    // Set before the start, because the config is read during start-up; Fabric.isInitialized then
    // shows that the app followed it.
    driver.backend.ott().setParam("Crashlytics", "true");
    MainActivity main = driver.startMain();
    assertTrue(main.fragmentManager.findFragmentById(R.id.main_content_container) instanceof HomeFragment);
    String texts = AppDriver.texts(main);
    assertTrue(texts, texts.contains("HOME\nTV GUIDE") && texts.contains(Shell.airing(driver, 3).title()));
    assertTrue(driver.backend.requests().toString().contains("m=GetMenu"));
    assertTrue("crash reporting as the config says", Fabric.isInitialized());
  }

  @Test
  public void backendDownShowsTheErrorPanelAndReloadRetries() {
    AppDriver driver = new AppDriver();
    driver.backend.setDown(true);
    // Both the backend and the device are down, so the splash finds no connection at all; the long
    // wait covers however long start-up takes to give up.
    Shell.setOnline(false);
    Activity splash = driver.startSplash();
    View panel = splash.findViewById(R.id.home_no_internet_container);
    assertTrue(AppDriver.until(20000, panel::isShown));
    assertTrue(AppDriver.texts(splash).contains(splash.getString(R.string.no_internet_connection) + "\n"
        + splash.getString(R.string.system_no_internet_pleasecheck_connection)));

    // offline, the reload button does nothing
    int before = driver.backend.requests().size();
    splash.findViewById(R.id.home_no_internet_reload_button).performClick();
    AppDriver.run(1000);
    // An unchanged request count shows the reload was refused in the app rather than sent and
    // failed.
    assertEquals(before, driver.backend.requests().size());

    // online, it retries; the backend still answers 503
    Shell.setOnline(true);
    splash.findViewById(R.id.home_no_internet_reload_button).performClick();
    // The panel now shows the backend-down texts in place of the no-connection ones, which tells
    // the 503 apart from a missing network.
    assertTrue(AppDriver.until(10000, () -> driver.backend.requests().size() > before && panel.isShown()
        && AppDriver.texts(splash).contains(splash.getString(R.string.be_down_title))));
    assertTrue(AppDriver.texts(splash).contains(splash.getString(R.string.be_down_subtitle)));

    // With the backend back, one more reload must take the splash on to MainActivity.
    driver.backend.setDown(false);
    splash.findViewById(R.id.home_no_internet_reload_button).performClick();
    Intent next = driver.waitForIntent(splash);
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void aCertificateThatDoesNotMatchThePinShowsTheDialogWhoseCloseEndsTheApp() {
    AppDriver driver = new AppDriver();
    driver.backend.setWrongCertificate(true);
    Activity splash = driver.startSplash();
    AlertDialog dialog = Shell.alert(10000);
    assertEquals(splash.getString(R.string.certificate_error_title), shadowOf(dialog).getTitle().toString());
    assertEquals(splash.getString(R.string.certificate_error_description), shadowOf(dialog).getMessage().toString());
    // Because the dialog cannot be cancelled, back or a tap outside cannot skip it; the positive
    // button is the only way out, and it finishes the splash.
    assertFalse(shadowOf(dialog).isCancelable());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppDriver.run(200);
    assertTrue(splash.isFinishing());
    // With no getconfig in the log, the failed pin stopped the start before any config request.
    assertFalse(driver.backend.requests().toString().contains("getconfig"));
  }

  @Test
  public void aForcedUpdateShowsItsDialogWhoseButtonOpensTheAndroidUrl() {
    AppDriver driver = new AppDriver();
    driver.backend.ott().setForceUpdate(true);
    Activity splash = driver.startSplash();
    AlertDialog dialog = Shell.alert(20000);
    assertEquals(splash.getString(R.string.force_update_title), shadowOf(dialog).getTitle().toString());
    assertFalse(shadowOf(dialog).isCancelable());
    // started again while the process lives on, the splash asks for the update again and opens nothing
    Activity again = driver.startSplash();
    // A second splash in the same process must show a dialog of its own, not rely on the first
    // one, and must start no activity.
    assertTrue(AppDriver.until(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
    assertEquals(splash.getString(R.string.force_update_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    assertNull(shadowOf(again).getNextStartedActivity());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The button sends an ACTION_VIEW intent for the update page at the backend's api address, and
    // the dialog stays open so the user cannot go on.
    Intent view = shadowOf(splash).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(driver.backend.url("api") + "/pages/update.html", view.getDataString());
    assertTrue("the dialog stays", dialog.isShowing());
    AppDriver.run(2000);
    // Two more seconds with nothing started and no menu request show that the splash is still
    // held.
    assertNull(shadowOf(splash).getNextStartedActivity());
    assertFalse(driver.backend.requests().toString().contains("m=GetMenu"));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // the welcome dialog draws the screen behind it
  public void theBackendMessageIsShownOnceInTheWelcomeDialogAndAgainAfterAMenuRefresh() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    String message = "Welcome! This is the test backend's message of the day.";
    View dialog = Shell.dialogView(main, Shell.WELCOME);
    assertNotNull(dialog);
    // The dialog's whole text in order: the fixed title, the message and the OK button, each
    // followed by a newline from AppDriver.texts.
    assertEquals(main.getString(R.string.on_screen_message_title) + "\n" + message + "\n" + main.getString(R.string.ok) + "\n", AppDriver.texts(dialog));
    dialog.findViewById(R.id.ok).performClick();
    AppDriver.run(500);
    assertNull(Shell.dialogView(main, Shell.WELCOME));

    // a resume before the refresh interval ends loads nothing
    int menus = Shell.count(driver, "m=GetMenu");
    Shell.pauseResume(driver);
    assertEquals(menus, Shell.count(driver, "m=GetMenu"));
    assertNull(Shell.dialogView(main, Shell.WELCOME));

    // the config's app_refresh_frequency is 6 hours: a resume after them reloads the menu and its message
    MenuChannelState.getInstance().lastLoadTime -= 6 * 3600000L + 60000L;
    Shell.pauseResume(driver);
    assertTrue(AppDriver.until(10000, () -> Shell.dialogView(main, Shell.WELCOME) != null));
    assertEquals(menus + 1, Shell.count(driver, "m=GetMenu"));
    assertTrue(AppDriver.texts(Shell.dialogView(main, Shell.WELCOME)).contains(message));
  }
}
