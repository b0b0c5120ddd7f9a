/*
 * Tests the phone login dialog end to end against the Backend. A good sign-in records this device
 * in the user's domain and stores the login, though never as plain text. A full domain rejects the
 * device, while a deactivated entry for it is turned back on. Empty fields never reach the server,
 * a wrong password shows the error, and the dialog's links open web pages. Each test checks both
 * the screen and the Backend's recorded requests and state.
 */
package com.seldevel.kdg.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.AppDriver;
import com.seldevel.kdg.AppRunner;
import com.seldevel.kdg.activities.MainActivity;
import com.seldevel.kdg.logic.AppPreferences;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.sdk.logic.SeldevelSDK;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

  @Test
  public void phoneLogin() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    // While the app is logged out, the action bar status is hidden.
    View status = main.actionBarController.getRootView().findViewById(R.id.kdsp_action_bar_status);
    assertFalse(status.isShown());
    Ui.phoneMenu(main, R.id.buttonLogin);
    View login = Ui.dialog(main, "login");
    Ui.signIn(login, "anna", "anna-pass");
    assertTrue(AppDriver.until(10000, () -> login.findViewById(R.id.welcome_container).isShown()));
    assertFalse(login.findViewById(R.id.login_container).isShown());
    assertTrue(InsideNetworkManager.isConnected());
    String udid = SeldevelSDK.getApiClient().deviceId.toString();
    // The Backend's domain entry for this device's id holds 4 after the sign-in, the same value
    // the activation test below expects.
    assertEquals(Integer.valueOf(4), driver.backend.ott().domainDevices("anna").get(udid));
    // stored for the next start, and not as plain text
    assertEquals("anna", AppPreferences.getUser());
    assertEquals("anna-pass", AppPreferences.getToken());
    String stored = PreferenceManager.getDefaultSharedPreferences(main).getAll().toString();
    // The preferences dump must hold neither the password nor the user name as a whole value (the
    // "=" and "," come from the map's toString), so getUser and getToken decode what is stored.
    assertFalse(stored, stored.contains("anna-pass") || stored.contains("=anna,"));

    login.findViewById(R.id.continue_btn).performClick();
    // After Continue, the dialog is gone and the status bar shows a device name supplied by the
    // Backend.
    assertTrue(AppDriver.until(5000, () -> Ui.dialog(main, "login") == null && status.isShown()
        && AppDriver.texts(status).contains("Living room receiver")));
  }

  @Test
  public void phoneLoginDomainRules() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    String udid = SeldevelSDK.getApiClient().deviceId.toString();
    // ben's domain is full (limit 2)
    driver.backend.ott().addDomainDevice("ben", "other-1", "Tablet", true);
    driver.backend.ott().addDomainDevice("ben", "other-2", "Tablet", true);
    Ui.phoneMenu(main, R.id.buttonLogin);
    View login = Ui.dialog(main, "login");
    Ui.signIn(login, "ben", "ben-pass");
    // The rejection comes as an alert dialog, not inside the login dialog.
    assertTrue(AppDriver.until(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
    assertTrue(AppDriver.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
        .contains("The maximum number of devices has been reached."));
    assertFalse(driver.backend.ott().domainDevices("ben").containsKey(udid));
    assertFalse(InsideNetworkManager.isConnected());
    // A rejected sign-in stores nothing, connects nothing and registers nothing.
    assertNull(AppPreferences.getUser());

    // Only the alert is closed; the login dialog stays open and is used again below.
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    // anna's domain holds this device, deactivated: the sign-in activates it
    driver.backend.ott().addDomainDevice("anna", udid, "Smart Phone", false);
    Ui.signIn(login, "anna", "anna-pass");
    assertTrue(AppDriver.until(10000, () -> login.findViewById(R.id.welcome_container).isShown()));
    // The activation goes out as its own ChangeDeviceDomainStatus request.
    assertTrue(driver.backend.requests().toString().contains("m=ChangeDeviceDomainStatus"));
    assertEquals(Integer.valueOf(4), driver.backend.ott().domainDevices("anna").get(udid));
  }

  @Test
  public void phoneLoginErrorsAndPages() {
    AppDriver driver = new AppDriver();
    MainActivity main = driver.startMain();
    Ui.phoneMenu(main, R.id.buttonLogin);
    View login = Ui.dialog(main, "login");
    View error = login.findViewById(R.id.login_wrong_username_or_password);
    // Cleared so the check below sees only requests from these attempts.
    driver.backend.clearRequests();
    // An empty password is refused before any request, so the error shows at once.
    Ui.signIn(login, "anna", "");
    assertTrue(error.isShown());
    Ui.signIn(login, "", "anna-pass");
    // Gives any request time to go out before the check that none did.
    AppDriver.run(500);
    assertTrue(error.isShown());
    assertFalse(driver.backend.requests().toString().contains("m=SSOSignIn"));

    Ui.signIn(login, "anna", "wrong");
    // A new attempt hides the old error while the request is running.
    assertFalse(error.isShown());
    assertTrue(AppDriver.until(10000, () -> error.isShown() && login.findViewById(R.id.login_container).isShown()));
    assertTrue(driver.backend.requests().toString().contains("m=SSOSignIn"));
    assertFalse(InsideNetworkManager.isConnected());
    assertNull(AppPreferences.getUser());

    login.findViewById(R.id.login_forgot_pass).performClick();
    AppDriver.run(300);
    // Following a link closes the login dialog before the page opens.
    assertNull(Ui.dialog(main, "login"));
    Ui.assertPage(main, driver.backend.url("api") + "/pages/forgot-password.html");
    // Back returns from the page to a new login dialog.
    main.onBackPressed();
    AppDriver.run(300);
    View again = Ui.dialog(main, "login");
    again.findViewById(R.id.need_help).performClick();
    AppDriver.run(300);
    Ui.assertPage(main, driver.backend.url("api") + "/pages/help.html");
  }
}
